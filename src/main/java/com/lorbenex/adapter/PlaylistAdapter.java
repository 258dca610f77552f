/*
 * Binds the list returned by LorbeNexApplication.getPlaylist() to rows that show a thumbnail, a
 * title and a selected marker. Each row's click handler clears the first Video it finds marked
 * selected, marks the tapped one, refreshes every row and hands the tapped Video to
 * AdapterCallback. Binding reads the selected flag, so the marker follows the flags on the Video
 * objects. It also rewrites plain http thumbnail addresses to https on newer Android before Glide
 * loads them.
 */
package com.lorbenex.adapter;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorbenex.R;
import com.lorbenex.application.LorbeNexApplication;
import com.lorbenex.model.Video;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    ArrayList<Video> mPlayList;
    AdapterCallback mCallback;

    public PlaylistAdapter(AdapterCallback callback){
        // The list is fetched once here; getItemCount and binding read this same object, so later
        // changes to it show only after a notify call.
        this.mPlayList = LorbeNexApplication.getPlaylist();
        this.mCallback = callback;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mThumbImage, mSelected;
        TextView mTitleTxt;

        public ViewHolder(View itemView){
            super(itemView);
            mThumbImage = itemView.findViewById(R.id.iv_thumb);
            mTitleTxt = itemView.findViewById(R.id.tv_title);
            mSelected = itemView.findViewById(R.id.iv_selected);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops at the first selected entry, e.g. with row 1 selected and row 3
                    // tapped, row 1 is cleared here and row 3 is marked below.
                    for(int i=0; i<mPlayList.size(); i++) {
                        final Video video = mPlayList.get(i);
                        if(video.isSelected()) {
                            video.setSelected(false);
                            notifyItemChanged(i);
                            break;
                        }
                    }
                    final Video video = mPlayList.get(getAdapterPosition());
                    video.setSelected(true);
                    // A full refresh rebinds every row, so the marker moves to the tapped row.
                    notifyDataSetChanged();
                    mCallback.itemSelected(video);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_playlist, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Video vid = mPlayList.get(position);
        if(vid.isSelected()) {
            holder.mSelected.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's layout space, so selected and unselected rows keep the
            // same width.
            holder.mSelected.setVisibility(View.INVISIBLE);
        }
        holder.mTitleTxt.setText(vid.getTitle());
        try {
            // Only from Android 10 (Q) up, a thumbnail starting with "http:" is stored back on the
            // Video with "https:" in its place, so later binds skip the rewrite.
            if(!TextUtils.isEmpty(vid.getThumbnail()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vid.getThumbnail().startsWith("http:")) {
                vid.setThumbnail(vid.getThumbnail().replaceFirst("http:", "https:"));
            }
            Glide.with(holder.mThumbImage.getContext()).load(vid.getThumbnail()).centerCrop().placeholder(R.drawable.place_holder).into(holder.mThumbImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mPlayList.size();
    }

    public interface AdapterCallback{
        void itemSelected(Video video);
    }
}
