/*
 * Shows the splash screen, running a frame animation on the wifi image and a fade-in on the TV
 * image together. When the fade ends, the TV image is made visible. After SPLASH_DISPLAY_LENGTH
 * milliseconds the browser activity starts and this one finishes. No other path in this class
 * moves the user on, so the browser opens only after the fade-in completes.
 */
package com.lorbenex.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import browser.activity.BrowserActivity;

import com.lorbenex.R;

public class SplashActivity extends AppCompatActivity {

    // Delay in milliseconds after the fade-in animation before the browser is started.
    int SPLASH_DISPLAY_LENGTH = 500;
    /**
     * Set to false when the fade starts and to true when it ends.
     */
    boolean animationEnded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startSplashAnimation();

    }


    private void startSplashAnimation() {
        ImageView splash_wifi = findViewById(R.id.splash_wifi);
        splash_wifi.setBackgroundResource(R.drawable.wifi_animator);
        // The background must be an AnimationDrawable, or this cast fails.
        AnimationDrawable anim = (AnimationDrawable) splash_wifi.getBackground();
        anim.start();


        final ImageView splash_TV = findViewById(R.id.splash_tv_image);
        Animation anim_fadein = AnimationUtils.loadAnimation(this, R.anim.splash_image_fade_in);
        splash_TV.startAnimation(anim_fadein);
        anim_fadein.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                animationEnded=false;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                animationEnded=true;
                // Makes the TV image visible once the fade has ended, so it stays shown after the
                // animation.
                findViewById(R.id.splash_tv_image).setVisibility(View.VISIBLE);

                // Created on the main thread inside the callback, so the runnable also runs on the
                // main thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Start the browser activity
                        Intent intent = new Intent(SplashActivity.this,BrowserActivity.class);
                        // Finishing removes the splash from the back stack, so pressing back in
                        // the browser does not return here.
                        SplashActivity.this.startActivity(intent);
                        // close this activity
                        SplashActivity.this.finish();
                    }
                }, SPLASH_DISPLAY_LENGTH);

            }
        });


    }

}
