/*
 * Keeps the process-wide playlist and the index of the video now playing in static fields, so any
 * screen can reach them without an instance, and starts the app at launch. At launch it reads the
 * ad-removal preference. Only when ads are still on does it create the app-open ad manager and
 * initialize the Mobile Ads SDK. VideoPlayerManager.playVideo calls addVideoToPlaylist first and
 * then setCurrentPlaylistPosition with the same video id, so the index points at the entry just
 * merged or added.
 */
package com.lorbenex.application;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import browser.unit.HelperUnit;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lorbenex.model.BuildFlavour;
import com.lorbenex.model.Video;
import com.lorbenex.utils.AppConstance;
import com.lorbenex.utils.AppOpenManager;

import java.util.ArrayList;

public class LorbeNexApplication extends Application {

    private static final String TAG = LorbeNexApplication.class.getName();
    /**
     * Shared playlist; code here only appends to it. getPlaylist hands out this same list object.
     */
    private static ArrayList<Video> playlistVideos = new ArrayList<>();
    /**
     * Stays 0 until setCurrentPlaylistPosition finds a matching id.
     */
    private static int currentPlaylistPosition = 0;
    private Activity mCurrentActivity = null;
    AppOpenManager appOpenManager;
    AppConstance appConstance;

    public static ArrayList<Video> getPlaylist() {
        return playlistVideos;
    }

    public static void addVideoToPlaylist(Video video){

        if(playlistVideos.size()!=0) {
            boolean same = false;
            // Each existing entry is checked in turn. A matching playable URL gives the incoming
            // video that entry's id and calls smartCopy with it. An equal id, or an equal entry
            // while the incoming video is selected, marks the entry selected. Every other entry is
            // deselected. The video is appended only when nothing matched.
            for (Video sampleVideo : playlistVideos) {
                if (sampleVideo.getPlayableUrl() != null) {
                    if (sampleVideo.getPlayableUrl().equals(video.getPlayableUrl())) {
                        video.setId(sampleVideo.getId());
                        video.smartCopy(sampleVideo);
                        sampleVideo.setSelected(true);
                        same = true;
                    }
                }
                // A URL match has just copied the entry's id into the video, so this check matches
                // the same entry and keeps it selected instead of reaching the deselecting else
                // branch.
                if (sampleVideo.getId() == video.getId()){
                    sampleVideo.setSelected(true);
                    same = true;
                } else if (sampleVideo.equals(video) && video.isSelected()){
                    sampleVideo.setPlayableUrl(video.getPlayableUrl());
                    sampleVideo.setSelected(true);
                    same = true;
                } else {
                    sampleVideo.setSelected(false);
                }
            }
            if (!same)
                playlistVideos.add(video);
        }else {
            playlistVideos.add(video);
        }
    }

    public static BuildFlavour flavour() {
        return BuildFlavour.NETCASTPLAYER;
    }

    public static int getCurrentPlaylistPosition() {
        return currentPlaylistPosition;
    }

    public static void setCurrentPlaylistPosition(long videoId) {
        // Linear search for the first entry with the given id; when none matches, the previous
        // position is kept.
        for (int i = 0; i<playlistVideos.size();i++){
            if (playlistVideos.get(i).getId() == videoId) {
                currentPlaylistPosition = i;
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appConstance = new AppConstance(this);
        HelperUnit.initialize(this);
        // With ads removed, neither the app-open manager nor the ad SDK is set up for this
        // process.
        if (!appConstance.isAddRemoved()){
            // The manager registers itself for activity and process lifecycle events in its
            // constructor, so building it is enough to wire it.
            appOpenManager = new AppOpenManager(this);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(final InitializationStatus initializationStatus) {
                    Log.d(TAG, "onInitializationComplete: "+initializationStatus);
                }
            });
        }

    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }
}
