/*
 * Stand-in for the welcome-screen library (no registry serves it): a small working replacement of
 * the members WelcomeScreen calls, written from those calls alone. Pages show one at a time, with
 * Next (Done on the last page); there is no swiping and no parallax motion.
 */
package com.stephentuso.welcome;

import android.content.Context;

import com.stephentuso.welcome.util.WelcomeScreenConfiguration;
import com.stephentuso.welcome.util.WelcomeScreenConfiguration.Page;

public class WelcomeScreenBuilder {

    private final WelcomeScreenConfiguration configuration = new WelcomeScreenConfiguration();

    public WelcomeScreenBuilder(Context context) {
    }

    public WelcomeScreenBuilder theme(int themeResId) {
        configuration.themeResId = themeResId;
        return this;
    }

    public WelcomeScreenBuilder defaultDescriptionTypefacePath(String path) {
        configuration.defaultDescriptionTypefacePath = path;
        return this;
    }

    /**
     * A page made from layoutResId: its first ImageView shows drawableResId and its first TextView
     * the text. The two parallax factors are accepted and not used here.
     */
    public WelcomeScreenBuilder parallaxPage(int layoutResId, int drawableResId, String text, int colorResId,
                                             float startParallaxFactor, float parallaxFactorMultiplier) {
        configuration.pages.add(new Page(layoutResId, drawableResId, text, null, colorResId, null, null));
        return this;
    }

    public WelcomeScreenBuilder basicPage(int drawableResId, String title, String description, int colorResId,
                                          boolean showParallaxAnim, String titleTypefacePath,
                                          String descriptionTypefacePath) {
        configuration.pages.add(new Page(0, drawableResId, title, description, colorResId, titleTypefacePath,
                descriptionTypefacePath));
        return this;
    }

    /**
     * Pages are not swiped here, so there is nothing to dismiss by swiping.
     */
    public WelcomeScreenBuilder swipeToDismiss(boolean swipeToDismiss) {
        return this;
    }

    public WelcomeScreenBuilder exitAnimation(int animResId) {
        configuration.exitAnimation = animResId;
        return this;
    }

    public WelcomeScreenConfiguration build() {
        return configuration;
    }
}
