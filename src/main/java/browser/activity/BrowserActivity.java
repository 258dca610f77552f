/*
 * Browser screen that watches each page it loads for a playable video and sends that video either
 * to this device or to a network renderer. Page starts, loaded resources, downloads and the two
 * extractors all pass what they find to setVideo, which holds one current Video and shows the play
 * button only while there is one. Play, pause/resume, stop and volume taps meant for a renderer
 * are queued on one shared single-thread executor, so they reach the TV in tap order without
 * blocking the UI thread. The options menu opens the renderer picker, the playlist fragment or the
 * FAQ screen.
 */
package browser.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.Renderer;
import com.lorbenex.R;
import com.lorbenex.WelcomeScreen;
import com.lorbenex.activity.FAQActivity;
import com.lorbenex.activity.fragment.PlaylistFragment;
import com.lorbenex.adapter.RendererListAdapter;
import com.lorbenex.model.Video;
import com.lorbenex.player_manager.VideoPlayerManager;
import com.lorbenex.utils.AppConstance;
import com.lorbenex.utils.TEDExtractor;
import com.lorbenex.utils.YoutubeLinkFormatterAsyncTask;
import com.lorbenex.utils.YoutubeUrlListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main screen: a browser that finds the video in each page and plays it on this device or on
 * the chosen TV. Calls to the TV run one after another off the main thread.
 */
public class BrowserActivity extends BaseAdActivity implements YoutubeUrlListener,
        PlaylistFragment.PlaylistItemCallback {

    /**
     * Menu item ids; onCreateOptionsMenu adds items under these ids and onOptionsItemSelected
     * matches on the same values, so the two must stay in step.
     */
    private static final int MENU_CAST = 1;
    private static final int MENU_PLAYLIST = 2;
    private static final int MENU_FAQ = 3;
    /**
     * How long, in milliseconds, the renderer picker keeps listening for answers; passed straight
     * to DLNAController.searchRenderers.
     */
    private static final int SEARCH_TIMEOUT_MS = 3000;
    /**
     * Static and single-threaded, so every TV call from any instance of this screen runs one at a
     * time in submission order; a pause queued after a play therefore cannot overtake it.
     */
    private static final ExecutorService tvCalls = Executors.newSingleThreadExecutor();

    private EditText addressField;
    private WebView webView;
    private Button playButton;
    private Button pauseResumeButton;
    private View tvControls;
    private View playlistContainer;
    /**
     * The video the play button will send; null means none was found on the current page and the
     * button is hidden.
     */
    private Video video;
    /**
     * The state the pause/resume button believes the TV is in; flipped on each tap and reset to
     * false whenever a new video is sent to the TV.
     */
    private boolean tvPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        addressField = findViewById(R.id.et_address);
        webView = findViewById(R.id.wv_browser);
        playButton = findViewById(R.id.btn_play);
        pauseResumeButton = findViewById(R.id.btn_pause_resume);
        tvControls = findViewById(R.id.ll_tv_controls);
        playlistContainer = findViewById(R.id.fl_playlist);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                addressField.setText(url);
                setVideo(null);
                findVideo(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                String mimeType = mimeTypeOf(url);
                if (mimeType != null && mimeType.startsWith("video/")) {
                    setVideo(new Video(view.getTitle(), view.getUrl(), url, null, mimeType));
                }
            }
        });
        // Catches videos the page hands over as downloads, using the MIME type the server reports
        // rather than one guessed from the extension.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                if (mimetype != null && mimetype.startsWith("video/")) {
                    setVideo(new Video(webView.getTitle(), webView.getUrl(), url, null, mimetype));
                }
            }
        });
        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's Go action or a hardware Enter; event is null for plain
                // IME actions, hence the null check before reading its key code.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    loadAddress(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(video);
            }
        });
        pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the action the next tap will take, so after a pause it reads
                // "Resume".
                tvPaused = !tvPaused;
                pauseResumeButton.setText(tvPaused ? "Resume" : "Pause");
                // The runnable is chosen from the flag's new value: a tap that sets tvPaused
                // queues pause, the next one queues resume.
                tvCalls.execute(tvPaused ? new Runnable() {
                    @Override
                    public void run() {
                        VideoPlayerManager.pause();
                    }
                } : new Runnable() {
                    @Override
                    public void run() {
                        VideoPlayerManager.resume();
                    }
                });
            }
        });
        // Stop and the two volume buttons are wired the same way: each tap queues one call on
        // tvCalls.
        sendToTv(R.id.btn_stop, new Runnable() {
            @Override
            public void run() {
                VideoPlayerManager.stop();
            }
        });
        sendToTv(R.id.btn_volume_down, new Runnable() {
            @Override
            public void run() {
                VideoPlayerManager.decreaseVolume();
            }
        });
        sendToTv(R.id.btn_volume_up, new Runnable() {
            @Override
            public void run() {
                VideoPlayerManager.increaseVolume();
            }
        });

        AppConstance appConstance = new AppConstance(this);
        // The flag is set before the welcome screen starts, so it appears on the first launch
        // only; the landing page loads underneath it either way.
        if (!appConstance.isIntroPageLoaded()) {
            appConstance.setIntroPageLoaded();
            startActivity(new Intent(this, WelcomeScreen.class));
        }
        loadAddress(AppConstance.LANDINGPAGE_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume because the chosen renderer may have changed while this
        // screen was in the background.
        tvControls.setVisibility(isLocalRendererSelected() ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds a button so that each tap queues the given call on tvCalls instead of running it on
     * the UI thread.
     */
    private void sendToTv(int buttonId, final Runnable call) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCalls.execute(call);
            }
        });
    }

    /**
     * An address without a scheme is taken as http.
     */
    private void loadAddress(String address) {
        address = address.trim();
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        webView.loadUrl(address);
    }

    /**
     * A media URL is the video itself; a YouTube watch page and a TED talk page are asked for theirs.
     */
    private void findVideo(WebView view, final String url) {
        // Checks run in this order: a URL whose extension is a video type is used directly, a
        // "watch?v=" URL goes to the async link formatter whose answer arrives in onUrlReceive,
        // and a path containing "/talks/" goes to TEDExtractor.
        String mimeType = mimeTypeOf(url);
        if (mimeType != null && mimeType.startsWith("video/")) {
            setVideo(new Video(view.getTitle(), url, url, null, mimeType));
        } else if (url.contains("watch?v=")) {
            YoutubeLinkFormatterAsyncTask task = new YoutubeLinkFormatterAsyncTask("youtube", url, view.getTitle(), null, null);
            task.setYoutubeUrlListener(this);
            task.execute(url);
        } else if (Uri.parse(url).getPath() != null && Uri.parse(url).getPath().contains("/talks/")) {
            new TEDExtractor() {
                @Override
                protected void onExtractionComplete(ArrayList<TedVideo> result) {
                    // Only the first extracted talk is used; an empty result leaves the page with
                    // no video.
                    if (!result.isEmpty()) {
                        TedVideo talk = result.get(0);
                        setVideo(new Video(talk.getTitle(), url, talk.getUrl(), talk.getThumbNail(),
                                mimeTypeOf(talk.getUrl())));
                    }
                }
            }.extract(url);
        }
    }

    @Override
    public void onUrlReceive(String event, String link, String title, String poster, String duration) {
        // The page URL is read from the WebView when the answer arrives, not when the request was
        // made.
        setVideo(new Video(title, webView.getUrl(), link, poster, mimeTypeOf(link)));
    }

    private static String mimeTypeOf(String url) {
        // Goes by file extension alone: ".../clip.mp4?x=1" gives the extension "mp4" and so
        // "video/mp4", while a URL with no known extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
    }

    private void setVideo(Video found) {
        video = found;
        playButton.setVisibility(video == null ? View.GONE : View.VISIBLE);
    }

    private boolean isLocalRendererSelected() {
        Renderer renderer = VideoPlayerManager.getSelectedRenderer();
        // No renderer at all counts as local, the same as one whose uuid equals
        // AppConstance.LOCAL_RENDERER.
        return renderer == null || AppConstance.LOCAL_RENDERER.equals(renderer.uuid);
    }

    private void play(final Video toPlay) {
        // The playlist keeps the flag of a video it appends: the one played is the current one.
        toPlay.setSelected(true);
        // Local playback runs on the UI thread with the activity as context; only renderer calls
        // go through tvCalls.
        if (isLocalRendererSelected()) {
            VideoPlayerManager.playVideo(this, toPlay);
            VideoPlayerManager.playOnDevice(this, toPlay);
        } else {
            // A new video starts out playing, so the toggle state and label are reset before the
            // play call is queued.
            tvPaused = false;
            pauseResumeButton.setText("Pause");
            tvCalls.execute(new Runnable() {
                @Override
                public void run() {
                    VideoPlayerManager.playVideo(BrowserActivity.this, toPlay);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CAST, Menu.NONE, "Cast to");
        menu.add(Menu.NONE, MENU_PLAYLIST, Menu.NONE, "Playlist");
        menu.add(Menu.NONE, MENU_FAQ, Menu.NONE, "FAQ");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CAST) {
            showRendererDialog();
        } else if (item.getItemId() == MENU_PLAYLIST) {
            // A fresh fragment replaces whatever fills the container and goes on the back stack,
            // so Back removes it; its onFragmentDestroyed callback then hides the container again.
            PlaylistFragment playlist = new PlaylistFragment();
            playlist.setListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_playlist, playlist)
                    .addToBackStack(null).commit();
            playlistContainer.setVisibility(View.VISIBLE);
        } else if (item.getItemId() == MENU_FAQ) {
            startActivity(new Intent(this, FAQActivity.class));
        } else {
            // Ids not handled here fall through to the superclass, which also decides the return
            // value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Lists "Local Device" and every renderer that answers the search; a tap selects it.
     */
    private void showRendererDialog() {
        // Shared by the adapter and the search callbacks; it is only changed inside runOnUiThread,
        // so the adapter never sees it change off the UI thread.
        final ArrayList<Renderer> renderers = new ArrayList<>();
        // A one-element holder lets the click listener, which is built before the dialog exists,
        // dismiss the dialog later.
        final AlertDialog[] dialog = new AlertDialog[1];
        final RendererListAdapter adapter = new RendererListAdapter(this, renderers, new RendererListAdapter.ItemListener() {
            @Override
            public void onItemClick(Renderer renderer) {
                // The chosen uuid is saved to preferences under PRF_SELECTED_RENDER_UUID before
                // the renderer is handed to VideoPlayerManager.
                PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this).edit()
                        .putString(AppConstance.PRF_SELECTED_RENDER_UUID, renderer.uuid).apply();
                VideoPlayerManager.selectRenderer(renderer);
                tvControls.setVisibility(isLocalRendererSelected() ? View.GONE : View.VISIBLE);
                dialog[0].dismiss();
            }
        });
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        dialog[0] = new AlertDialog.Builder(this).setTitle("Cast to").setView(list).show();
        // Searching blocks for up to SEARCH_TIMEOUT_MS, so it runs on its own thread while the
        // dialog is already showing; renderers appear in the list one by one as they answer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DLNAController.searchRenderers(SEARCH_TIMEOUT_MS, new DLNAController.RendererListener() {
                        @Override
                        public void onRendererFound(final Renderer renderer) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    renderers.add(renderer);
                                    adapter.notifyItemInserted(renderers.size() - 1);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // A failed search is only logged; the dialog keeps whatever renderers were
                    // found before the failure.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void playlistItemSelected(Video selected) {
        // A playlist pick goes through the same play path as the play button, including the
        // renderer check.
        play(selected);
    }

    @Override
    public void onFragmentDestroyed() {
        playlistContainer.setVisibility(View.GONE);
    }
}
