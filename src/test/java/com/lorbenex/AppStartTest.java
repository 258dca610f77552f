/*
 * Checks the start-up flow under Robolectric: splash to browser, the one-time intro pages and
 * their stored flag, and when the app-open ad is shown. AppConstance wraps the stored flags, so a
 * test sets a flag first to choose which path the activities take. Ad tests start
 * ProcessLifecycleOwner as at process start. The ad itself is seen only through log lines under
 * the "AppOpenAd" tag.
 */
package com.lorbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import browser.activity.BrowserActivity;

import com.lorbenex.activity.SplashActivity;
import com.lorbenex.utils.AppConstance;
import com.lorbenex.utils.AppOpenManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AppConstance appConstance;

    @Before
    public void setUp() {
        // Built per test over the application the runner supplies, so it reads and writes the same
        // flags the activities see.
        appConstance = new AppConstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashOpensBrowserAfterItsAnimation() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by two seconds, so the splash's delayed work runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartShowsIntroPagesUntilDone() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        Intent intro = shadowOf(browser).getNextStartedActivity();
        assertEquals(WelcomeScreen.class.getName(), intro.getComponent().getClassName());
        // The flag is already true right after the intro is launched, before any page is finished.
        assertTrue(appConstance.isIntroPageLoaded());

        ActivityController<WelcomeScreen> controller = Robolectric.buildActivity(WelcomeScreen.class, intro).setup();
        WelcomeScreen welcome = controller.get();
        // Three Next clicks move from the first page to the last, where the step 3 text and a Done
        // button are shown.
        for (int page = 1; page < 4; page++) {
            Loopback.findText(welcome.getWindow().getDecorView(), "Next").performClick();
        }
        assertNotNull(Loopback.findText(welcome.getWindow().getDecorView(), "Step 3  \n\nSelect the TV from the list and enjoy videos on your TV"));
        TextView done = Loopback.findText(welcome.getWindow().getDecorView(), "Done");
        done.performClick();
        assertTrue(welcome.isFinishing());
        // The browser start is checked after destroy, so a start made during teardown is also
        // seen.
        controller.destroy();
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(appConstance.isIntroPageLoaded());
    }

    @Test
    public void backOnTheIntroShowsItAgainNextStart() {
        appConstance.setIntroPageLoaded();
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Leaving with back clears the flag, so the next browser start opens the intro again.
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        assertFalse(appConstance.isIntroPageLoaded());
    }

    @Test
    public void appOpenAdLoadedAtProcessStartIsShownWhenBrowserStarts() throws Exception {
        // Setting the flag first keeps BrowserActivity from opening the intro.
        appConstance.setIntroPageLoaded();
        startProcessLifecycle();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // No ad shows over the splash; the single log line appears only once the browser is set
        // up.
        assertTrue(ShadowLog.getLogsForTag("AppOpenAd").isEmpty());
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        assertEquals(1, ShadowLog.getLogsForTag("AppOpenAd").size());
        assertTrue(ShadowLog.getLogsForTag("AppOpenAd").get(0).msg.endsWith("over BrowserActivity"));

        // A loaded ad stays usable for four hours, not four seconds.
        AppOpenManager manager = (AppOpenManager) field(RuntimeEnvironment.getApplication(), "appOpenManager");
        Field loadTime = AppOpenManager.class.getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        // 60,000 ms is one minute old, inside the limit; 5 × 3,600,000 ms is five hours, past it.
        loadTime.setLong(manager, System.currentTimeMillis() - 60_000);
        assertTrue(manager.isAdAvailable());
        loadTime.setLong(manager, System.currentTimeMillis() - 5 * 3_600_000L);
        assertFalse(manager.isAdAvailable());
        splash.pause().stop().destroy();
        stop(browser);
    }

    @Test
    public void noAppOpenAdOnceAdsAreRemoved() {
        appConstance.setIntroPageLoaded();
        // With ads removed, neither the splash nor the browser logs an ad.
        appConstance.setAddRemoved();
        startProcessLifecycle();
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        stop(Robolectric.buildActivity(BrowserActivity.class).setup());
        assertTrue(ShadowLog.getLogsForTag("AppOpenAd").isEmpty());
    }

    /** As Android does at process start: androidx-startup's provider sets up ProcessLifecycleOwner. */
    private static void startProcessLifecycle() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lorbenex.androidx-startup");
        // The $lifecycle_process_release suffix is how Kotlin names an internal function for Java
        // callers; the call ties the owner to this application.
        ProcessLifecycleOwner.init$lifecycle_process_release(RuntimeEnvironment.getApplication());
    }

    private static void stop(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        // ProcessLifecycleOwner waits 700 ms after the last activity stops before reporting the
        // app stopped, so idling that long lets the event run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's runtime class, not its superclasses, and
        // throws NoSuchFieldException when the field is not declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
