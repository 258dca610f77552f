/*
 * Shows the app-wide playlist from LorbeNexApplication in a vertical RecyclerView and passes taps
 * on to a listener set by the host. onCreateView builds the view through init, which creates the
 * adapter and scrolls toward the last entry. onResume refreshes the adapter so changes made to the
 * shared list while the fragment was hidden are shown. itemSelected calls the listener without a
 * null check, so setListener must be called before any row can be tapped. The same listener is
 * told when the fragment is destroyed.
 */
package com.lorbenex.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbenex.R;
import com.lorbenex.adapter.PlaylistAdapter;
import com.lorbenex.application.LorbeNexApplication;
import com.lorbenex.model.Video;

public class PlaylistFragment extends Fragment implements PlaylistAdapter.AdapterCallback {

    private RecyclerView mPlaylistView;
    private PlaylistAdapter mPlaylistAdapter;
    private Context mContext;
    private PlaylistItemCallback mCallback;
    private FrameLayout mPlayListAdView;

    public void setListener(PlaylistItemCallback listener) {
        mCallback = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState){
        View itemView = inflater.inflate(R.layout.fragment_playlist, container, false);
        init(itemView);
        return itemView;
    }

    private void init(View view) {
        mPlaylistView = view.findViewById(R.id.rv_playlist);
        // mContext was set in onAttach, which runs before onCreateView, so it is non-null here.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mPlaylistView.setLayoutManager(layoutManager);
        mPlaylistAdapter = new PlaylistAdapter(this);
        mPlaylistView.setAdapter(mPlaylistAdapter);
        // Skipped for an empty list, where size - 1 would be -1.
        if(LorbeNexApplication.getPlaylist().size() != 0) {
            mPlaylistView.smoothScrollToPosition(LorbeNexApplication.getPlaylist().size() - 1);
        }
        mPlayListAdView = view.findViewById(R.id.fl_playListAdView);
    }

    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePlaylist();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unlike itemSelected, this step works when no listener was set.
        if(mCallback != null) {
            mCallback.onFragmentDestroyed();
        }
    }

    /**
     * A no-op until onCreateView has built the adapter, so callers may invoke it early.
     */
    public void updatePlaylist(){
        if(mPlaylistAdapter != null){
            mPlaylistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void itemSelected(Video video) {
         mCallback.playlistItemSelected(video);
    }

    /**
     * Implemented by the host to receive the tapped Video and the destroy notice.
     */
    public interface PlaylistItemCallback{
        void playlistItemSelected(Video video);
        void onFragmentDestroyed();
    }
}
