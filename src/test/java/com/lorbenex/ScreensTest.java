/*
 * Robolectric tests of the app's screens and helpers. Each test either builds its own activity
 * from an intent or calls static helpers, then checks what the user would see. The video player
 * test fakes media events by calling the listeners the player registered on its VideoView. It then
 * counts the messages waiting on the paused main-looper queue to show that the player keeps
 * exactly one repeating tick and leaves none behind once it is destroyed. The web-page test drives
 * the page's WebChromeClient progress callback by hand, and the playlist test works on the
 * application's static playlist, which it clears first.
 */
package com.lorbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorbenex.activity.CustomVideoPlayer;
import com.lorbenex.activity.WebViewActivity;
import com.lorbenex.application.LorbeNexApplication;
import com.lorbenex.custom.NetCastTextView;
import com.lorbenex.model.Video;
import com.lorbenex.utils.CommonUtils;
import com.lorbenex.utils.PermissionUtils;
import com.lorbenex.utils.TimeUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Robolectric's application for the running test, used as the Context for intents, resources
     * and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playerPlaysPausesHidesItsControlsAndClosesAtTheEnd() {
        Intent intent = new Intent(app, CustomVideoPlayer.class).putExtra("URI", "http://127.0.0.1:9/a.mp4")
                .putExtra("title", "Clip");
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and listeners exist before any assertion.
        ActivityController<CustomVideoPlayer> controller = Robolectric.buildActivity(CustomVideoPlayer.class, intent).setup();
        CustomVideoPlayer player = controller.get();
        // The shadow records the path given to the VideoView rather than playing it, so no media
        // is fetched and preparation never happens on its own.
        ShadowVideoView video = shadowOf(player.mVideoView);
        assertEquals("http://127.0.0.1:9/a.mp4", video.getVideoPath());
        assertEquals("Clip", ((TextView) player.findViewById(R.id.title)).getText().toString());
        ImageView playPause = player.findViewById(R.id.player_control_play_pause_button);
        // An unselected play/pause button means not playing: the player must not claim to play
        // before the video is prepared.
        assertFalse(playPause.isSelected());

        // Stands in for the media being ready; the player is expected to start playing and mark
        // the button selected.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(playPause.isSelected());
        // A click while playing pauses and shows the controls. The controls are then expected to
        // be gone once 3.1 s of looper time has passed.
        playPause.performClick();
        assertFalse(playPause.isSelected());
        assertEquals(View.VISIBLE, player.playerControllerContainer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.GONE, player.playerControllerContainer.getVisibility());

        // A single tick loop, however often the video is prepared, and none once the player is gone.
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        // Exactly one message waits after the controls have hidden. The player's periodic tick
        // reposts itself as it runs, so after more idle time the count stays at one rather than
        // dropping to zero or growing.
        assertEquals(1, queue.internalGetSize());
        // A second prepare must not start a second tick loop alongside the first, which would
        // leave two messages queued.
        video.getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, queue.internalGetSize());

        // Reaching the end of the video is expected to finish the activity on its own.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // Idling after destroy runs anything posted during teardown, so the count below shows that
        // no tick is left repeating.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, queue.internalGetSize());
    }

    @Test
    public void webPageScreenShowsThePageTitleAndProgressAndUpCloses() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.URL, "http://127.0.0.1:9/help.html");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        // The shadow records the URL passed to loadUrl; nothing is fetched from the network.
        assertEquals("http://127.0.0.1:9/help.html", shadowOf(page).getLastLoadedUrl());
        View progress = screen.findViewById(R.id.progress_bar);

        // At 40 percent the progress bar must show; at 100 it must hide and the toolbar must carry
        // the page's title.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(page.getTitle(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

        // The Up arrow arrives as android.R.id.home and is expected to close the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timesAreFormatted() {
        // 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, giving "1:02:05" with an unpadded hour.
        // 65,000 ms is 1 min 5 s and gives "01:05" with no hour part at all.
        assertEquals("1:02:05", TimeUtilities.milliSecondsToTimer(3_725_000));
        assertEquals("01:05", TimeUtilities.milliSecondsToTimer(65_000));
        // Only minutes and seconds are kept here: 3,725 s is 1:02:05 but reads "02:05".
        assertEquals("02:05", TimeUtilities.seconds2DurationString(3725));
        // 90,000 s is 25 h, and this formatter does not wrap hours at 24.
        assertEquals("25:00:00", TimeUtilities.seconds2DurationString2(90_000));
        // Only a zero hour field is dropped; a nonzero hour is kept.
        assertEquals("02:05", TimeUtilities.trimhours("00:02:05"));
        assertEquals("01:02:05", TimeUtilities.trimhours("01:02:05"));
        // 90,061 s is 25 h 1 min 1 s, yet the expected text is "01:01:01", so this formatter wraps
        // hours past 24, unlike seconds2DurationString2.
        assertEquals("01:01:01", TimeUtilities.getFormattedDuration(90_061));
        assertEquals("01:02:05", TimeUtilities.getDuration(3_725_000));
        TimeZone zone = TimeZone.getDefault();
        // London kept summer time through 1970: its offset at the epoch is not its raw offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            // The same milliseconds must format the same under a zone whose epoch offset is not
            // zero, so getDuration must not depend on the default time zone. The finally block
            // restores the zone so that later tests run under the original one.
            assertEquals("01:02:05", TimeUtilities.getDuration(3_725_000));
        } finally {
            TimeZone.setDefault(zone);
        }
        // 30,500 of 120,000 ms is 25.4 percent; the expected 25 shows the fraction is dropped.
        assertEquals(25, new TimeUtilities().getProgressPercentage(30_500, 120_000));
        // 25 percent of 125,400 ms is 31,350 ms; the expected 31,000 is a whole number of seconds
        // with the fraction dropped.
        assertEquals(31_000, new TimeUtilities().progressToTimer(25, 125_400));
    }

    @Test
    public void helpersFindIconsPermissionsAndTheBundledFont() {
        assertEquals(R.drawable.phone, CommonUtils.getIconRes(app, "phone", "drawable"));
        // An unknown name falls back to the platform's default app icon rather than 0.
        assertEquals(android.R.drawable.sym_def_app_icon, CommonUtils.getIconRes(app, "no_such_icon", "drawable"));
        // Robolectric grants no runtime permission until a test does so.
        assertFalse(PermissionUtils.isDeviceInfoGranted(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(PermissionUtils.checkPermissions(app, Manifest.permission.READ_EXTERNAL_STORAGE));
        // Robolectric's shadow Typeface keeps the asset path it was created from as the family
        // name, which shows NetCastTextView loads the bundled font.
        assertEquals("fonts/AGaramond-Bold.otf",
                shadowOf(new NetCastTextView(app).getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void playlistMatchesVideosByPlayableUrlIdAndPage() {
        // The playlist is static and outlives a single test, so it is emptied before the counts
        // below mean anything.
        ArrayList<Video> playlist = LorbeNexApplication.getPlaylist();
        playlist.clear();
        Video first = new Video("One", "http://p/1", "http://m/1.mp4", null, null);
        Video second = new Video("Two", "http://p/2", "http://m/2.mp4", "http://m/2.jpg", "video/mp4");
        LorbeNexApplication.addVideoToPlaylist(first);
        LorbeNexApplication.addVideoToPlaylist(second);
        assertEquals(2, playlist.size());

        // A video with the same playable URL as an entry is not added. Instead it takes that
        // entry's id and title, and that entry becomes the only selected one.
        Video samePlayable = new Video(null, "http://p/9", "http://m/2.mp4", null, null);
        LorbeNexApplication.addVideoToPlaylist(samePlayable);
        assertEquals(2, playlist.size());
        assertEquals(second.getId(), samePlayable.getId());
        assertEquals("Two", samePlayable.getTitle());
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());

        // Matching on the second constructor argument alone: the existing entry is updated in
        // place with the new playable URL. It takes over the incoming video's selected flag, and
        // the previously selected entry is cleared.
        Video samePage = new Video("One", "http://p/1", "http://m/1-new.mp4", null, null);
        samePage.setSelected(true);
        LorbeNexApplication.addVideoToPlaylist(samePage);
        assertEquals(2, playlist.size());
        assertEquals("http://m/1-new.mp4", first.getPlayableUrl());
        assertTrue(first.isSelected());
        assertFalse(second.isSelected());

        LorbeNexApplication.addVideoToPlaylist(new Video("Three", "http://p/3", "http://m/3.mp4", null, null));
        assertEquals(3, playlist.size());
        // The position is set by video id and read back as a list index. The updates above did not
        // reorder the list, so the second video still sits at index 1.
        LorbeNexApplication.setCurrentPlaylistPosition(second.getId());
        assertEquals(1, LorbeNexApplication.getCurrentPlaylistPosition());
        assertSame(second, playlist.get(1));
    }
}
