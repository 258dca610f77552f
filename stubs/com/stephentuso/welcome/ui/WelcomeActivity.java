/*
 * Stand-in for the welcome-screen library (no registry serves it): a small working replacement of
 * the members WelcomeScreen calls, written from those calls alone. Pages show one at a time, with
 * Next (Done on the last page); there is no swiping and no parallax motion.
 */
package com.stephentuso.welcome.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.stephentuso.welcome.util.WelcomeScreenConfiguration;

/**
 * Shows the configured pages in order on their background colour. Next moves on; on the last page
 * it reads Done and finishes with the exit animation. Back finishes.
 */
public abstract class WelcomeActivity extends AppCompatActivity {

    private WelcomeScreenConfiguration configuration;
    private FrameLayout pageContainer;
    private Button nextButton;
    private int position;

    protected abstract WelcomeScreenConfiguration configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configuration = configuration();
        setTheme(configuration.themeResId);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pageContainer = new FrameLayout(this);
        root.addView(pageContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        nextButton = new Button(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        root.addView(nextButton);
        setContentView(root);
        showPage(0);
    }

    private void showPage(int index) {
        position = index;
        WelcomeScreenConfiguration.Page page = configuration.pages.get(index);
        pageContainer.removeAllViews();
        pageContainer.addView(page.createView(configuration, pageContainer));
        findViewById(android.R.id.content).setBackgroundColor(getResources().getColor(page.getColorResId()));
        nextButton.setText(index == configuration.pages.size() - 1 ? "Done" : "Next");
    }

    private void next() {
        if (position < configuration.pages.size() - 1) {
            showPage(position + 1);
        } else {
            finish();
            overridePendingTransition(0, configuration.exitAnimation);
        }
    }
}
