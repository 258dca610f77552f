/*
 * Plays one video full screen, taken from the URI and title intent extras, under an overlay with
 * play/pause, a seek bar and time labels. onCreate binds the views and listeners, then playMedia
 * sets the path. Once the video is prepared, playback starts and a loop on mHandler runs every
 * second to refresh the labels and seek bar and to finish at the end. Touching the overlay toggles
 * the controls, and startAnimation hides them after three seconds on the separate handler. The
 * seek-bar callbacks set isSeeking and onSeekBarProgress, which keep the loop and the hide timer
 * from overriding a drag in progress.
 */
package com.lorbenex.activity;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorbenex.R;
import com.lorbenex.utils.CommonUtils;
import com.lorbenex.utils.TimeUtilities;

public class CustomVideoPlayer extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {


    public VideoView mVideoView;
    public LinearLayout playerControllerContainer;
    public RelativeLayout videoPlayerContainer;
    /**
     * Carries only the delayed hiding of the controls; clearing it in startAnimation leaves the
     * progress loop on mHandler running.
     */
    Handler handler;
    private SeekBar seekbar_media_control;
    ImageView player_control_play_pause_button;
    private TextView player_controls_time;
    TextView videoTitle;
    private TextView total_duration;
    private String video_duration = "0:00/0:00";
    /**
     * Drives the one-second progress loop; a new instance replaces it in onPrepared, and onDestroy
     * clears it.
     */
    Handler mHandler = new Handler();
    /**
     * True from the start to the end of a seek-bar drag; while it is set, the loop leaves the
     * thumb alone and the controls are not hidden.
     */
    private boolean isSeeking = false;

    private String URL, title;
    private static final String TAG = "CustomVideoPlayer";
    private MediaController mediaControls;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume.
     */
    private int stopPosition;
    ProgressBar progressBar;

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (playerControllerContainer != null) {
                // Shows the controls if they are hidden and hides them if shown, then restarts the
                // three-second hide timer either way.
                playerContainerVisibility(playerControllerContainer.getVisibility() != View.VISIBLE);
                showPlayerControlsAndStartAnimation();
            }
            // Returning false leaves the touch event unconsumed.
            return false;
        }
    };

    /**
     * Registered in initializeControllers, then replaced in playMedia by a listener that also
     * finishes the activity.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fullscreen_videoview);
        handler = new Handler();
        player_controls_time = findViewById(R.id.player_controls_time);
        total_duration = findViewById(R.id.total_duration);
        playerControllerContainer = findViewById(R.id.player_controller_container);
        videoPlayerContainer = findViewById(R.id.container_fullscreen_video_controller_overlay);
        mVideoView = findViewById(R.id.video_view1);
        seekbar_media_control = findViewById(R.id.seekbar_media_control);

        videoTitle = findViewById(R.id.title);
        player_control_play_pause_button = findViewById(R.id.player_control_play_pause_button);
        player_control_play_pause_button.setOnClickListener(this);
        player_control_play_pause_button.setSelected(false);
        progressBar = findViewById(R.id.progressBar);
        initializeControllers();

        // The intent must carry extras; if getExtras() returns null, this line throws.
        URL = getIntent().getExtras().getString("URI");
        title = getIntent().getExtras().getString("title");
        videoTitle.setText(title);

        playMedia(URL);

        // Shows the progress spinner while the player reports buffering and hides it when
        // buffering ends; returning false marks the info as not handled.
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progressBar.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The first call hops to the UI thread through runOnUiThread. The inner runnable then reposts
     * itself on mHandler every 1000 ms, so later ticks skip the outer null checks.
     */
    private Runnable mRunnable = new Runnable() {
        public void run() {
            if (seekbar_media_control != null && mVideoView != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // During a user drag, onProgressChanged owns the current-time label, so
                        // the loop leaves both labels alone.
                        if (!onSeekBarProgress) {
                            player_controls_time.setText(TimeUtilities.milliSecondsToTimer(mVideoView.getCurrentPosition()));
                            total_duration.setText(TimeUtilities.milliSecondsToTimer(mVideoView.getDuration()));
                        }
                        // The max is reset from the current duration on every tick, so the seek
                        // bar's scale stays in milliseconds.
                        seekbar_media_control.setMax(mVideoView.getDuration());
                        if (!isSeeking) {
                            seekbar_media_control.setProgress(mVideoView.getCurrentPosition());
                        }
                        if (mHandler != null) {
                            mHandler.postDelayed(this, 1000);
                        }
                        // Ends the activity when the position reaches the duration, e.g. 60000 of
                        // 60000 ms; a position of 0 never matches, even if the duration is also 0.
                        if (mVideoView.getCurrentPosition() != 0 && mVideoView.getCurrentPosition() == mVideoView.getDuration()) {
                            finish();
                        }
                    }
                });

            }
        }
    };

    /**
     * Cancels any pending hide, then schedules the controls to hide in 3000 ms unless a drag is in
     * progress.
     */
    private void startAnimation() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        if (!isSeeking) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Checked again at run time because a drag may have begun during the three
                    // seconds.
                    if (!isSeeking) {
                        playerContainerVisibility(false);
                    }
                }
            }, 3000);
        }
    }

    /**
     * The title label is shown and hidden together with the control bar.
     */
    private void playerContainerVisibility(boolean visible) {
        if (playerControllerContainer != null) {
            playerControllerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            videoTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Passing false adds the full-screen flag and clears the force-not-full-screen flag; passing
     * true does the reverse.
     */
    private void setFullscreen(boolean fullscreen) {

        if (!fullscreen) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {

            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

    }

    private void showPlayerControlsAndStartAnimation() {
        startAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause the video and record the position so it can be resumed in onResume().
        stopPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume the video from the recorded position.
        mVideoView.start();
        mVideoView.seekTo(stopPosition);
    }

    public void playMedia(String URL) {
        try {
            mVideoView.setVideoPath(URL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In the selected state the button means playing. An earlier loop is removed and a fresh
        // Handler is made before mRunnable.run() starts the one-second loop.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player_control_play_pause_button.setSelected(true);
                progressBar.setVisibility(View.GONE);
                mVideoView.start();
                player_controls_time.setText("00:00");
                total_duration.setText("00:00");
                seekbar_media_control.setProgress(0);
                mHandler.removeCallbacksAndMessages(null);
                mHandler = new Handler();
                mRunnable.run();
                showPlayerControlsAndStartAnimation();
            }
        });


        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
    }

    private void initializeControllers() {
        // 8 dp converted to pixels for the current screen density, used as the thumb offset.
        int padding = CommonUtils.convertDipToPixels(CustomVideoPlayer.this, 8);
        seekbar_media_control.setThumbOffset(padding);
        seekbar_media_control.setOnSeekBarChangeListener(this);
        mVideoView.setOnCompletionListener(onCompletionListener);
        videoPlayerContainer.setOnTouchListener(onTouchListener);
    }

    @Override
    public void onClick(View view) {
        // The button's selected state mirrors playback: selected means playing, so a click on a
        // selected button pauses, and any other click starts playback.
        if (view.getId() == R.id.player_control_play_pause_button) {
            if (view.isSelected()) {
                if (mVideoView != null) {
                    player_control_play_pause_button.setSelected(false);
                    mVideoView.pause();
                }
            } else {
                if (mVideoView != null) {
                    player_control_play_pause_button.setSelected(true);
                    mVideoView.start();
                }
            }

        }
    }

    boolean onSeekBarProgress = false;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        player_controls_time.setText(TimeUtilities.milliSecondsToTimer(progress));
        // Records whether this change came from the user; a progress value set by the loop resets
        // the flag to false.
        onSeekBarProgress = fromUser;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
        onSeekBarProgress = false;
        // The seek is applied once, on release, to the last thumb position rather than on every
        // progress change.
        mVideoView.seekTo(seekBar.getProgress());
        showPlayerControlsAndStartAnimation();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The one-second loop ends with the activity.
        mHandler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
