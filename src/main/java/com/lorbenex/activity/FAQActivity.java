/*
 * Shows the FAQ page in a WebView with JavaScript enabled, after applying the theme chosen in the
 * app settings.
 */
package com.lorbenex.activity;

import android.os.Bundle;
import android.webkit.WebView;

import browser.activity.BaseAdActivity;
import browser.unit.HelperUnit;

import com.lorbenex.R;

public class FAQActivity extends BaseAdActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout picks up the theme.
        HelperUnit.applyThemeFromSettings(this);
        setContentView(R.layout.faq_activity);
        WebView webView_faq = findViewById(R.id.webView_faq);
        webView_faq.getSettings().setJavaScriptEnabled(true);
        webView_faq.loadUrl("https://www.exampleapps.example/FAQ_Tunecast/");
    }

}
