/*
 * Walks the app from its launch screen the way a user would, printing each screen as it appears.
 * Each step advances the paused main looper by two seconds, clicks through the welcome pages if
 * they are showing, destroys a screen that has finished, and follows the next intent the shown
 * screen started. Controllers are kept by class name, so a screen that is still open is brought
 * back with the new intent instead of being built again. The walk stops when a screen starts
 * nothing or after ten steps, and only the last screen is then drawn.
 */
package com.lorbenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.lorbenex.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as its users do, from the launcher, with Robolectric as the host: prints each
 * screen it opens and saves a picture of the last one where Robolectric can draw here.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Android creates the androidx-startup provider at process start; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lorbenex.androidx-startup");
        // Activities that are still alive, keyed by class name; an entry is dropped when its
        // activity is destroyed.
        Map<String, ActivityController<? extends Activity>> open = new HashMap<>();
        ActivityController<? extends Activity> current = Robolectric.buildActivity(SplashActivity.class).setup();
        print(current.get());
        // Ten steps bounds the walk even if screens keep starting one another.
        for (int step = 0; step < 10; step++) {
            // Two seconds of looper time lets messages delayed by up to two seconds run, so a
            // screen that moves on by itself after a delay does so.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity shown = current.get();
            if (shown instanceof WelcomeScreen) {
                // Clicks Next until no shown view reads Next. The last page is then expected to
                // offer Done, since findText returning null there would throw.
                for (TextView button; (button = Loopback.findText(shown.getWindow().getDecorView(), "Next")) != null; ) {
                    button.performClick();
                    print(shown);
                }
                Loopback.findText(shown.getWindow().getDecorView(), "Done").performClick();
                System.out.println("(Done pressed)");
            }
            if (shown.isFinishing()) {
                current.pause().stop().destroy();
                // Removing from values() drops the map entry that holds this controller, whatever
                // its key.
                open.values().remove(current);
            }
            // Takes the next intent the screen started; none means the walk has reached its end.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) break;
            // A finished activity was already destroyed above, so only a live one is paused and
            // stopped here.
            if (!shown.isFinishing()) current.pause().stop();
            ActivityController<? extends Activity> back = open.get(next.getComponent().getClassName());
            if (back != null) {
                // launchMode singleTask: the open one comes back with the new intent.
                current = back.newIntent(next).restart().resume();
            } else {
                // A new screen is built from the intent's class name and run through setup to the
                // resumed state.
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
                open.put(next.getComponent().getClassName(), current);
            }
            print(current.get());
        }
        snapshot(current.get());
    }

    private static void print(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("== " + activity.getClass().getSimpleName() + text);
    }

    private static void collect(View view, StringBuilder text) {
        // isShown is false for a hidden view or one under a hidden parent, so the whole subtree is
        // skipped.
        if (!view.isShown()) return;
        // Empty text views are left out, and line breaks are flattened so each text prints on one
        // indented line.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append("\n   ").append(((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void snapshot(Activity activity) throws Exception {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("(no picture: Robolectric draws only with -Drobolectric.graphicsMode=NATIVE, on x86_64)");
            return;
        }
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; Bitmap.createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        // The path is relative to the working directory, and mkdirs creates target/screenshots if
        // it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }
}
