/*
 * Loads and shows full-screen app-open ads while the user has not removed ads. It observes the
 * whole process, so onStart requests a fresh ad each time the app comes to the foreground. It also
 * tracks activities to know which one is on screen. A loaded ad is kept with its load time and
 * counts as available for four hours. When a BrowserActivity starts, showAdsIfAvailable shows the
 * cached ad or starts a fetch. Dismissing an ad clears it and fetches the next one.
 */
package com.lorbenex.utils;

import static com.lorbenex.application.LorbeNexApplication.flavour;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import browser.activity.BrowserActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lorbenex.application.LorbeNexApplication;
import com.lorbenex.model.BuildFlavour;

import java.util.Date;

/** Class to handle all app open ad UI. */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "AppOpenManager";
    private static final String AD_UNIT_ID_SCREENPROJECT = "YOUR_AD_UNIT_ID_SCREENPROJECT";
    private static final String AD_UNIT_ID_NETCASTPLAYER = "YOUR_AD_UNIT_ID_NETCASTPLAYER";
    private static final String AD_UNIT_ID_TEST = "YOUR_AD_UNIT_ID_TEST";
    /**
     * Last loaded ad; set by loadCallback and cleared when the user dismisses it.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Stays null when ads were already removed at construction time; every load call passes this
     * callback.
     */
    private AppOpenAd.AppOpenAdLoadCallback loadCallback = null;
    private final LorbeNexApplication myApplication;
    /**
     * Makes fetchAd skip starting a second load while one is in flight; both load outcomes clear
     * it.
     */
    private boolean isLoadingAd = false;
    private boolean isShowingAd = false;
    private AdRequest request;

    /**
     * Milliseconds since the epoch when the current ad loaded. At 0, before any load, the age
     * check fails.
     */
    private long loadTime = 0;
    /**
     * Activity the ad is shown over; set on create and start, cleared on any destroy.
     */
    private Activity currentActivity;
    String TAG = "APP_OPEN_MANAGER";
    AppConstance appConstance;

    public AppOpenManager(LorbeNexApplication myApplication) {
        this.myApplication = myApplication;
        // Both registrations happen here, so creating the manager once is enough to receive
        // activity and process events.
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        appConstance = new AppConstance(myApplication);
        // The two conditions cover both flavours, so the callback is built whenever ads are not
        // removed.
        if (!appConstance.isAddRemoved() && flavour() == BuildFlavour.SCREENPROJECT || !appConstance.isAddRemoved() && flavour() == BuildFlavour.NETCASTPLAYER) {
            loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAppOpenAdLoaded(AppOpenAd ad) {
                    Log.d(LOG_TAG, "onAdLoaded: " + ad);
                    appOpenAd = ad;
                    isLoadingAd = false;
                    // Stamps the load time that wasLoadTimeLessThanNHoursAgo measures against.
                    loadTime = (new Date()).getTime();
                }

                @Override
                public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError);
                    isLoadingAd = false;
                }
            };
        }

    }

    /**
     * LifecycleObserver method that loads an app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Runs each time the process returns to the foreground. The unit id follows the build
        // flavour, and the load is skipped once ads are removed.
        request = getAdRequest();
        if (!appConstance.isAddRemoved() && flavour() == BuildFlavour.SCREENPROJECT) {
            Log.d(TAG, "onStart: " + AD_UNIT_ID_SCREENPROJECT);
            AppOpenAd.load(
                    myApplication, AD_UNIT_ID_SCREENPROJECT, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        } else if (!appConstance.isAddRemoved() && flavour() == BuildFlavour.NETCASTPLAYER) {
            Log.d(TAG, "onStart: " + AD_UNIT_ID_NETCASTPLAYER);
            AppOpenAd.load(
                    myApplication, AD_UNIT_ID_NETCASTPLAYER, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        }
    }

    /**
     * Shows the ad if one isn't already showing, otherwise fetches a new one.
     */
    public void showAdsIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {

            // An ad is shown only over a known activity; with currentActivity null the ad stays
            // cached for a later try.
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            // Clearing appOpenAd before fetching matters because fetchAd returns
                            // early while an ad is still available.
                            isShowingAd = false;
                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.e(TAG, "onAdFailedToShowFullScreenContent: " + adError);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Marks the ad as on screen, so another start in the meantime does not
                            // try to show it again.
                            isShowingAd = true;
                        }
                    };

            if (currentActivity != null)
                appOpenAd.show(currentActivity, fullScreenContentCallback);

        } else {
            fetchAd();
        }
    }

    /**
     * Example: an ad loaded 3 hours ago gives a difference of 10,800,000 ms, under the limit of 4
     * × 3,600,000 = 14,400,000 ms, so it is still usable; at 5 hours it is not.
     */
    private boolean wasLoadTimeLessThanNHoursAgo() {
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * 4));
    }

    /**
     * Loads an app open ad unless one is already available or loading.
     */
    public void fetchAd() {
        // Returns early when a fresh ad is cached or a load is running, so repeated calls start at
        // most one load.
        if (isAdAvailable() || isLoadingAd)
            return;
        isLoadingAd = true;
        request = getAdRequest();
        if (flavour() == BuildFlavour.SCREENPROJECT && !appConstance.isAddRemoved()) {
            AppOpenAd.load(
                    myApplication, AD_UNIT_ID_SCREENPROJECT, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        } else if (flavour() == BuildFlavour.NETCASTPLAYER && !appConstance.isAddRemoved()) {
            AppOpenAd.load(
                    myApplication, AD_UNIT_ID_NETCASTPLAYER, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        }
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method that checks if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        // Needs both a loaded ad and an age under four hours. An expired ad stays referenced but
        // is treated as absent, so fetchAd will load a replacement.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        currentActivity = activity;
        Log.d(LOG_TAG, "onActivityCreated: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;

        if (!appConstance.isAddRemoved() && flavour() == BuildFlavour.SCREENPROJECT || !appConstance.isAddRemoved() && flavour() == BuildFlavour.NETCASTPLAYER) {

            // Only BrowserActivity triggers a show attempt; other screens only become the current
            // activity.
            if (currentActivity instanceof BrowserActivity) {
                showAdsIfAvailable();
            }
            Log.d(LOG_TAG, "onActivityStarted: " + activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(LOG_TAG, "onActivityResumed: " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(LOG_TAG, "onActivityPaused: " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(LOG_TAG, "onActivityStopped: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d(LOG_TAG, "onActivitySaveInstanceState: " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared whichever activity is destroyed; no ad can be shown until another activity is
        // created or started.
        currentActivity = null;
        Log.d(LOG_TAG, "onActivityDestroyed: " + activity);
    }
}
