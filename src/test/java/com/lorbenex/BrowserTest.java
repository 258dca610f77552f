/*
 * Drives BrowserActivity under Robolectric against the loopback web server and a StandInTv. Page
 * loads are fed by hand to the WebView's client and download listener. The play button's result is
 * read as the next started activity or as requests the TV logs. Detection covers direct media,
 * loaded resources, downloads, YouTube watch pages and TED talk pages. Casting covers TV
 * discovery, the proxied SetAVTransportURI and Play, the remote buttons and seek. setUp resets the
 * shared playlist and renderer choice before each test but keeps one TV for the class, so tests
 * must not rely on an empty TV log.
 */
package com.lorbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.activity.BrowserActivity;

import com.calbeza.dlnasdk.DLNAController;
import com.lorbenex.activity.CustomVideoPlayer;
import com.lorbenex.activity.FAQActivity;
import com.lorbenex.application.LorbeNexApplication;
import com.lorbenex.player_manager.VideoPlayerManager;
import com.lorbenex.utils.AppConstance;
import com.lorbenex.utils.YoutubeLinkFormatterAsyncTask;

import dlnatv.StandInTv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private static StandInTv tv;
    private String web;
    private BrowserActivity browser;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        if (tv == null) {
            tv = new StandInTv(0, 0, "Stand-in TV");
            tv.start();
        }
        // This system property sends discovery to the TV's SSDP port on loopback.
        System.setProperty(DLNAController.SSDP_ADDRESS_PROPERTY, "127.0.0.1:" + tv.ssdpPort());
        web = Loopback.web();
        // With the intro flag set, the browser opens without starting WelcomeScreen.
        new AppConstance(RuntimeEnvironment.getApplication()).setIntroPageLoaded();
        // Playlist and selected renderer are static state that would otherwise carry over from the
        // previous test; with no renderer chosen, the play button opens the local player.
        LorbeNexApplication.getPlaylist().clear();
        VideoPlayerManager.selectRenderer(null);
        browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        webView = browser.findViewById(R.id.wv_browser);
    }

    /** What the WebView does when it starts loading a page. */
    private void pageStarted(String url) {
        // Calls the client's callback directly, as a real load would at its start, so each test
        // decides which url the browser is on.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private View playButton() {
        return browser.findViewById(R.id.btn_play);
    }

    /** Plays the page's video on this device: the player's intent. */
    private Intent playHere() {
        playButton().performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the newest
        // start.
        Intent player = shadowOf(browser).getNextStartedActivity();
        assertEquals(CustomVideoPlayer.class.getName(), player.getComponent().getClassName());
        return player;
    }

    private void chooseTv() throws Exception {
        shadowOf(browser).clickMenuItem(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list fills in as discovery answers, so the test waits for the TV row while running
        // the main looper; the click then goes to the label's parent, the row.
        Loopback.waitFor(() -> Loopback.findText(dialog.getWindow().getDecorView(), "Stand-in TV") != null);
        assertNotNull(Loopback.findText(dialog.getWindow().getDecorView(), "Local Device"));
        ((View) Loopback.findText(dialog.getWindow().getDecorView(), "Stand-in TV").getParent()).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void opensLandingPageThenTypedAddress() {
        assertEquals(AppConstance.LANDINGPAGE_URL, shadowOf(webView).getLastLoadedUrl());
        EditText address = browser.findViewById(R.id.et_address);
        address.setText("127.0.0.1:9/page.html");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://127.0.0.1:9/page.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void findsMediaTypedLoadedByThePageOrDownloaded() {
        assertEquals(View.GONE, playButton().getVisibility());
        // A page whose own url is media can be played at once.
        pageStarted(web + "/clip.mp4");
        assertEquals(web + "/clip.mp4", playHere().getStringExtra("URI"));

        pageStarted(web + "/page.html");
        // Starting a new page drops the previous video and hides the button.
        assertEquals(View.GONE, playButton().getVisibility());
        // A loaded resource with a media extension counts even with a query string, which stays in
        // the played url.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, web + "/media/film.webm?t=1");
        assertEquals(web + "/media/film.webm?t=1", playHere().getStringExtra("URI"));

        pageStarted(web + "/other.html");
        // The download is taken by its mime type, video/mp4, though its url has no extension; the
        // pdf download that follows is ignored and the earlier video stays.
        shadowOf(webView).getDownloadListener().onDownloadStart(web + "/get?id=4", "", "", "video/mp4", 100);
        assertEquals(web + "/get?id=4", playHere().getStringExtra("URI"));
        shadowOf(webView).getDownloadListener().onDownloadStart(web + "/doc.pdf", "", "", "application/pdf", 100);
        assertEquals(web + "/get?id=4", playHere().getStringExtra("URI"));
    }

    @Test
    public void findsTheVideoOfAYoutubeWatchPage() throws Exception {
        pageStarted(web + "/watch?v=abc");
        // The button shows only after the page's video is found, so the test waits for it.
        Loopback.waitFor(() -> playButton().getVisibility() == View.VISIBLE);
        // The played url is the first entry's url from the page's stream map, signature included.
        assertEquals(web + "/clip.mp4?signature=" + "A".repeat(40) + "." + "B".repeat(40),
                playHere().getStringExtra("URI"));

        // A page that arrives in several chunks is read whole.
        byte[] page = (" ".repeat(20_000) + "url_encoded_fmt_stream_map\": \"a\", \"").getBytes(StandardCharsets.UTF_8);
        // Gives at most 1000 bytes per read and reports nothing available, so readIt must keep
        // reading to end of stream to reach the marker after 20,000 spaces.
        InputStream chunks = new ByteArrayInputStream(page) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }

            @Override
            public synchronized int available() {
                return 0;
            }
        };
        assertEquals("Match!", new YoutubeLinkFormatterAsyncTask(null, null, null, null, null).readIt(chunks, 2_000_000));
    }

    @Test
    public void findsTheVideoOfATedTalk() throws Exception {
        pageStarted(web + "/talks/a_talk");
        Loopback.waitFor(() -> playButton().getVisibility() == View.VISIBLE);
        Intent player = playHere();
        // Of the high and low downloads on the page, the high one is played, and the talk's title
        // goes to the player.
        assertEquals(web + "/talk-high.mp4", player.getStringExtra("URI"));
        assertEquals("A Talk", player.getStringExtra("title"));
    }

    @Test
    public void choosesTheTvFoundOnTheNetworkAndHighlightsItNextTime() throws Exception {
        chooseTv();
        // The choice is stored by uuid in the default shared preferences, becomes the selected
        // renderer, and shows the TV controls.
        assertEquals(tv.uuid(), PreferenceManager.getDefaultSharedPreferences(browser)
                .getString(AppConstance.PRF_SELECTED_RENDER_UUID, null));
        assertEquals(tv.uuid(), VideoPlayerManager.getSelectedRenderer().uuid);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.ll_tv_controls).getVisibility());

        shadowOf(browser).clickMenuItem(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Loopback.waitFor(() -> Loopback.findText(dialog.getWindow().getDecorView(), "Stand-in TV") != null);
        int primary = browser.getResources().getColor(R.color.colorPrimary);
        // Reopening the list colours the stored TV in colorPrimary and the Local Device row
        // differently.
        assertEquals(primary, Loopback.findText(dialog.getWindow().getDecorView(), "Stand-in TV").getCurrentTextColor());
        assertTrue(primary != Loopback.findText(dialog.getWindow().getDecorView(), "Local Device").getCurrentTextColor());
    }

    @Test
    public void castsTheTalkToTheTvThroughTheProxy() throws Exception {
        chooseTv();
        pageStarted(web + "/talks/a_talk");
        Loopback.waitFor(() -> playButton().getVisibility() == View.VISIBLE);
        int before = tv.log.size();
        playButton().performClick();
        // Waits for at least five new log entries after the click: SetAVTransportURI, Play, then
        // the TV's fetch through the proxy with its response headers.
        Loopback.waitFor(() -> tv.log.size() > before + 4);
        String set = tv.log.get(before);
        // The TV gets a proxy url on loopback, named VIDEO__ plus 40 hex digits and .mp4, not the
        // page's own media url.
        assertTrue(set, set.matches("SetAVTransportURI InstanceID=0 CurrentURI=http://127\\.0\\.0\\.1:\\d+/VIDEO__[0-9a-f]{40}\\.mp4 .*"));
        // The metadata carries the talk's title, its hero image and a DLNA profile in
        // protocolInfo.
        assertTrue(set, set.contains("<dc:title>A Talk</dc:title>") && set.contains(web + "/hero.jpg")
                && set.contains("protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4"));
        assertEquals("Play InstanceID=0 Speed=1", tv.log.get(before + 1));
        // The third entry records the TV's request to the proxy answered with 200; each response
        // header is logged as its own indented line.
        assertTrue(tv.log.get(before + 2).endsWith("-> HTTP/1.1 200 OK"));
        assertTrue(tv.log.contains("  transferMode.dlna.org: Streaming"));
        // Casting also adds the video to the playlist.
        assertEquals(1, LorbeNexApplication.getPlaylist().size());
    }

    @Test
    public void remoteButtonsDriveTheTv() throws Exception {
        chooseTv();
        pageStarted(web + "/clip.mp4");
        playButton().performClick();
        // Each step waits until the TV reports the change, not checking at once.
        Loopback.waitFor(() -> "PLAYING".equals(tv.transportState()));
        TextView pauseResume = browser.findViewById(R.id.btn_pause_resume);
        pauseResume.performClick();
        Loopback.waitFor(() -> "PAUSED_PLAYBACK".equals(tv.transportState()));
        // One button toggles; its label reads Resume while paused.
        assertEquals("Resume", pauseResume.getText().toString());
        pauseResume.performClick();
        Loopback.waitFor(() -> "PLAYING".equals(tv.transportState()));
        browser.findViewById(R.id.btn_stop).performClick();
        Loopback.waitFor(() -> "STOPPED".equals(tv.transportState()));
        int volume = tv.volume();
        browser.findViewById(R.id.btn_volume_down).performClick();
        // Each volume button moves the TV volume by 5, so down then up returns to the starting
        // value.
        Loopback.waitFor(() -> tv.volume() == volume - 5);
        browser.findViewById(R.id.btn_volume_up).performClick();
        Loopback.waitFor(() -> tv.volume() == volume);
        // 75 seconds is sent as a relative time of 00:01:15.
        VideoPlayerManager.seek(75);
        assertTrue(tv.log.get(tv.log.size() - 1), tv.log.get(tv.log.size() - 1).endsWith("Unit=REL_TIME Target=00:01:15"));
    }

    @Test
    public void playlistMarksTheCurrentVideoAndPlaysATappedOne() throws Exception {
        pageStarted(web + "/clip.mp4");
        playHere();
        pageStarted(web + "/talks/a_talk");
        Loopback.waitFor(() -> playButton().getVisibility() == View.VISIBLE);
        playHere();
        shadowOf(browser).clickMenuItem(2);
        // Lets the RecyclerView lay out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = browser.findViewById(R.id.rv_playlist);
        assertEquals(2, list.getChildCount());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_selected).getVisibility());
        // The video played last, the talk, is marked current; the first row is not.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_selected).getVisibility());
        list.getChildAt(0).performClick();
        Intent player = shadowOf(browser).getNextStartedActivity();
        // Tapping a row plays that video locally again.
        assertEquals(web + "/clip.mp4", player.getStringExtra("URI"));
        browser.onBackPressed();
        Loopback.waitFor(() -> browser.findViewById(R.id.fl_playlist).getVisibility() == View.GONE);
    }

    @Test
    public void faqOpensTheFaqPageInTheChosenTheme() {
        // commit writes the theme choice synchronously, before the FAQ screen reads it.
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putString("sp_theme", "dark").commit();
        shadowOf(browser).clickMenuItem(3);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
        WebView page = faq.findViewById(R.id.webView_faq);
        assertEquals("https://www.exampleapps.example/FAQ_Tunecast/", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // getThemeResId is read by reflection; the "dark" value maps to AppTheme_Dark.
        assertEquals(R.style.AppTheme_Dark, (int) ReflectionHelpers.callInstanceMethod(faq, "getThemeResId"));
    }
}
