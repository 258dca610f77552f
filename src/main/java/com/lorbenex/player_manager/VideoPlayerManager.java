/*
 * Holds the chosen DLNA renderer in static fields and sends playback commands to it. playVideo
 * first records the video in the app playlist. It then casts through playOnTv only when a renderer
 * is selected and its uuid is not the local marker. playOnDevice instead opens the in-app player.
 * playOnTv stores the MediaItem it builds, so resume replays the last cast item. Renderer failures
 * are printed, not thrown; the volume methods also return false.
 */
package com.lorbenex.player_manager;

import static com.lorbenex.utils.AppConstance.LOCAL_RENDERER;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.Renderer;
import com.lorbenex.activity.CustomVideoPlayer;
import com.lorbenex.application.LorbeNexApplication;
import com.lorbenex.model.Video;

public class VideoPlayerManager {
    private static Renderer selectedRenderer;
    /**
     * Null when no renderer is chosen; equal to LOCAL_RENDERER when playback should stay on the
     * phone.
     */
    private static String selectedRendererUUid = null;
    static MediaItem mediaItem;


    public static boolean increaseVolume(){
        try {
            // Returns false both when no renderer is selected and when the renderer call throws;
            // decreaseVolume follows the same rule.
            if (selectedRenderer == null)
                return false;
            selectedRenderer.increaseVolume();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }


    public static boolean decreaseVolume(){
        try {
            if (selectedRenderer == null)
                return false;
            selectedRenderer.decreaseVolume();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static void selectRenderer(Renderer renderer) {

        // Passing null clears both the renderer and its uuid, which stops playVideo from casting.
        if (renderer == null)
            selectedRendererUUid = null;
        else {
            if (selectedRendererUUid != null) {
                renderer.uuid.equals(selectedRendererUUid);
            }
            selectedRendererUUid = renderer.uuid;
        }

        selectedRenderer = renderer;

    }

    public static void playVideo(Activity mActivity, Video video) {
        LorbeNexApplication.addVideoToPlaylist(video);
        LorbeNexApplication.setCurrentPlaylistPosition(video.getId());
        if (selectedRenderer != null && selectedRendererUUid != null && !selectedRendererUUid.equals(LOCAL_RENDERER))
            playOnTv(video);
    }


    private static void playOnTv(Video video) {
        if (selectedRenderer != null)
        {
            try {

                // The controller is pointed at the same renderer before the media item is built
                // and played.
                DLNAController.selectRenderer(selectedRenderer);
                String url = video.getPlayableUrl();
                mediaItem = new MediaItem(url, "Video", MediaItem.MediaType.VIDEO);
                // A failure reading the title or artwork is printed and playback still proceeds;
                // an empty title keeps the default label "Video".
                try {

                    String movieName = video.getTitle();
                    if (!movieName.isEmpty()) {
                        mediaItem.setTitle(movieName);
                    }
                    mediaItem.setMediaArtworkUri(video.getThumbnail());
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // Falls back to video/mp4 when the video has no MIME type, so the item always
                // carries one.
                if(video.getMimeType() != null && !TextUtils.isEmpty(video.getMimeType())){
                    mediaItem.setMimeType(video.getMimeType());

                }else{
                    mediaItem.setMimeType("video/mp4");
                }
                selectedRenderer.play(mediaItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void resume()
    {
        try {
            if (selectedRenderer != null) {

                // Replays the media item stored by the last playOnTv call rather than resuming
                // from a stored position.
                selectedRenderer.play(mediaItem);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void playOnDevice(Activity mActivity, Video video) {

        Intent intent = new Intent(mActivity, CustomVideoPlayer.class);
        // Only the URL and title are passed, under the keys URI and title; this path does not
        // touch the playlist or the renderer.
        intent.putExtra("URI", video.getPlayableUrl());
        intent.putExtra("title", video.getTitle());

        mActivity.startActivity(intent);
    }

    public static void stop()
    {
        try {
            // stop, pause and seek do nothing when no renderer is selected.
            if (selectedRenderer != null)
                selectedRenderer.stop();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void pause()
    {
        try {
            if (selectedRenderer != null) {

                selectedRenderer.pause();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void seek(int seekPosition){
        try {
            if (selectedRenderer != null)
                selectedRenderer.seek(seekPosition);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Renderer getSelectedRenderer(){
        return selectedRenderer;
    }

}
