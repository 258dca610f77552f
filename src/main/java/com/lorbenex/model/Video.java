/*
 * Holds one found video's strings plus a selection flag, with a counter shared by all instances
 * giving each new video an id. Equality and hash use only the source url, so two videos from one
 * url compare equal, and smartCopy fills one's gaps from another.
 */
package com.lorbenex.model;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A video found in a page. Two videos are equal when they come from the same url.
 */
public class Video {

    /**
     * incrementAndGet makes ids start at 1 and stay distinct even when videos are built on several
     * threads.
     */
    private static final AtomicLong nextId = new AtomicLong();

    private long id;
    private String title;
    private String url;
    private String playableUrl;
    private String thumbnail;
    private String mimeType;
    private boolean selected;

    public Video(String title, String url, String playableUrl, String thumbnail, String mimeType) {
        this.id = nextId.incrementAndGet();
        this.title = title;
        this.url = url;
        this.playableUrl = playableUrl;
        this.thumbnail = thumbnail;
        this.mimeType = mimeType;
    }

    /**
     * Fills this video's empty fields from other.
     */
    public void smartCopy(Video other) {
        // TextUtils.isEmpty is true for null and "", so only those fields take other's value;
        // non-empty fields and selected never change.
        if (TextUtils.isEmpty(title)) title = other.title;
        if (TextUtils.isEmpty(url)) url = other.url;
        if (TextUtils.isEmpty(playableUrl)) playableUrl = other.playableUrl;
        if (TextUtils.isEmpty(thumbnail)) thumbnail = other.thumbnail;
        if (TextUtils.isEmpty(mimeType)) mimeType = other.mimeType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getPlayableUrl() {
        return playableUrl;
    }

    public void setPlayableUrl(String playableUrl) {
        this.playableUrl = playableUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null urls as equal; id, title and the other fields are not
        // compared.
        return o instanceof Video && TextUtils.equals(url, ((Video) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
