/*
 * Stand-in for the welcome-screen library (no registry serves it): a small working replacement of
 * the members WelcomeScreen calls, written from those calls alone. Pages show one at a time, with
 * Next (Done on the last page); there is no swiping and no parallax motion.
 */
package com.stephentuso.welcome.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WelcomeScreenConfiguration {

    public int themeResId;
    public String defaultDescriptionTypefacePath;
    public int exitAnimation;
    public final ArrayList<Page> pages = new ArrayList<>();

    /**
     * One page: a layout of its own (layoutResId), or else image, title and description.
     */
    public static class Page {
        final int layoutResId, drawableResId, colorResId;
        final String title, description, titleTypefacePath, descriptionTypefacePath;

        public Page(int layoutResId, int drawableResId, String title, String description, int colorResId,
                    String titleTypefacePath, String descriptionTypefacePath) {
            this.layoutResId = layoutResId;
            this.drawableResId = drawableResId;
            this.title = title;
            this.description = description;
            this.colorResId = colorResId;
            this.titleTypefacePath = titleTypefacePath;
            this.descriptionTypefacePath = descriptionTypefacePath;
        }

        public int getColorResId() {
            return colorResId;
        }

        public View createView(WelcomeScreenConfiguration config, ViewGroup parent) {
            Context context = parent.getContext();
            if (layoutResId != 0) {
                View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
                find(view, ImageView.class).setImageResource(drawableResId);
                TextView text = find(view, TextView.class);
                text.setText(title);
                setTypeface(text, config.defaultDescriptionTypefacePath);
                return view;
            }
            LinearLayout page = new LinearLayout(context);
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            ImageView image = new ImageView(context);
            image.setImageResource(drawableResId);
            page.addView(image);
            page.addView(text(context, title, 24, titleTypefacePath));
            page.addView(text(context, description, 16, descriptionTypefacePath != null
                    ? descriptionTypefacePath : config.defaultDescriptionTypefacePath));
            return page;
        }

        private static TextView text(Context context, String text, int sizeSp, String typefacePath) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(sizeSp);
            view.setGravity(Gravity.CENTER);
            view.setPadding(48, 24, 48, 0);
            setTypeface(view, typefacePath);
            return view;
        }

        private static void setTypeface(TextView view, String assetPath) {
            if (assetPath != null) {
                view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), assetPath));
            }
        }

        private static <T extends View> T find(View view, Class<T> type) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    T found = find(((ViewGroup) view).getChildAt(i), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
