/*
 * Configures the intro flow: a parallax page followed by three step pages that share one
 * background colour and font pair, with swipe-to-dismiss off and a fade-out on exit. Leaving by
 * back marks the intro as not loaded through AppConstance. Every destruction of the activity opens
 * the browser, so the user lands there whether the pages were completed or skipped.
 */
package com.lorbenex;

import android.content.Intent;

import browser.activity.BrowserActivity;

import com.stephentuso.welcome.WelcomeScreenBuilder;
import com.stephentuso.welcome.ui.WelcomeActivity;
import com.stephentuso.welcome.util.WelcomeScreenConfiguration;
import com.lorbenex.utils.AppConstance;

public class WelcomeScreen extends WelcomeActivity {

    /**
     * Created in configuration(); onBackPressed depends on it, so configuration() must have run
     * first.
     */
    AppConstance appConstance;


    @Override
    protected WelcomeScreenConfiguration configuration() {
        appConstance = new AppConstance(WelcomeScreen.this);
        return new WelcomeScreenBuilder(this).theme(R.style.CustomWelcomeScreenTheme)

                .defaultDescriptionTypefacePath("Ubuntu-R.ttf")
                .parallaxPage(R.layout.parallax_intro_screen1, R.drawable.intro1_netcast_logo_text,
                        getResources().getString(R.string.welcomescreen_message1), R.color.intro_screen_bg,
                        0.2f, 2f)

                .basicPage(R.drawable.intro_step_one_same_net,
                        "Play On TV",
                        "Step 1  \n\nConnect TV and Phone on same network",
                        R.color.intro_screen_bg, true, "Ubuntu-L.ttf", "Ubuntu-R.ttf")
                .basicPage(R.drawable.intro2_stepone_cast_icon,
                        "Play On TV",
                        "Step 2  \n\nClick on the TV selection button  at the top of the screen",
                        R.color.intro_screen_bg, true, "Ubuntu-L.ttf", "Ubuntu-R.ttf")
                .basicPage(R.drawable.intro_3steptwo_tv_selection,
                        "Play On TV",
                        "Step 3  \n\nSelect the TV from the list and enjoy videos on your TV",
                        R.color.intro_screen_bg, true, "Ubuntu-L.ttf", "Ubuntu-R.ttf")

                .swipeToDismiss(false)
                .exitAnimation(android.R.anim.fade_out)
                .build();
    }

    public static String welcomeKey() {
        return "WelcomeScreen";
    }

    @Override
    public void onBackPressed() {
        // Recorded before the default back handling closes the screen.
        appConstance.setIntroPageNotLoaded();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Runs on each destroy, whether the pages were completed or back was pressed.
        Intent intent = new Intent(this, BrowserActivity.class);
        startActivity(intent);
        super.onDestroy();

    }
}
