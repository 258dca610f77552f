/*
 * Shows one web page, whose address comes from the "url" intent extra, in a layout that holds a
 * toolbar, a progress bar and a WebView. onCreate makes the toolbar the action bar, turns on
 * JavaScript and DOM storage, attaches the nested chrome client and starts the load. While the
 * page loads, that client copies the page title into the activity through setTitle, which passes
 * it on to the toolbar, and it shows or hides the progress bar. Pause and resume are passed on to
 * the WebView, and the up arrow closes the activity.
 */
package com.lorbenex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbenex.R;

public class WebViewActivity extends AppCompatActivity {

	public static final String URL = "url";
	private WebView mWebView;
	private String mUrl;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		// mUrl is null when the extra is absent; it is passed to loadUrl unchecked.
		mUrl = getIntent().getStringExtra(URL);
		toolbar = findViewById(R.id.toolbar);
		// With no toolbar in the layout, the action bar comes from the theme, so
		// getSupportActionBar below may return null.
		if(toolbar != null){
			setSupportActionBar(toolbar);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final ProgressBar progressBar = findViewById(R.id.progress_bar);
		mWebView = findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// The activity is passed in so the client can call setTitle on it as page titles arrive.
		mWebView.setWebChromeClient(new MyWebChromeClient(this, progressBar));

		mWebView.loadUrl(mUrl);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The title is also set on the toolbar itself, so the page title from the chrome client
		// shows there.
		if (toolbar != null) {
			toolbar.setTitle(title);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the item the up arrow enabled above sends.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A Web chrome client that shows the progress bar while a page is loading
	 * and hides it once loading is complete
	 *
	 */
	private static class MyWebChromeClient extends WebChromeClient {
		private final ProgressBar mProgressBar;
		private final boolean mAutoUpdateActivityTitle = true;
		private final Activity mActivity;

		public MyWebChromeClient(final Activity activity, final ProgressBar progressBar) {
			mActivity = activity;
			mProgressBar = progressBar;
		}

		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			// Runs on every progress step, so the title updates as soon as the page reports a
			// non-empty one; the flag is always true, so only the finishing check can block it.
			if (mActivity != null && !mActivity.isFinishing() && mAutoUpdateActivityTitle) {
				if(!(TextUtils.isEmpty(view.getTitle()))){
					mActivity.setTitle(view.getTitle());
                }
			}
			if (mProgressBar != null) {
				// Only 100 hides the bar, and any lower value shows it again, so a new navigation
				// brings the bar back.
				if (newProgress == 100) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
