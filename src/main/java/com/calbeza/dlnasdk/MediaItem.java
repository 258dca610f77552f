/*
 * Plain holder for one media file to send to a renderer: its address and media type are fixed at
 * construction, while title, artwork and MIME type can be set later.
 */
package com.calbeza.dlnasdk;

/**
 * A media file to be played by a renderer: its url, title, artwork and MIME type.
 */
public class MediaItem {

    /**
     * Renderer.didl turns AUDIO and IMAGE into their UPnP item classes and treats everything else
     * as a video item.
     */
    public enum MediaType {
        AUDIO,
        VIDEO,
        IMAGE
    }

    private final String url;
    private String title;
    private final MediaType mediaType;
    private String mediaArtworkUri;
    /**
     * Stays null until set; Renderer copies it as is into the protocolInfo of the metadata it
     * sends.
     */
    private String mimeType;

    public MediaItem(String url, String title, MediaType mediaType) {
        this.url = url;
        this.title = title;
        this.mediaType = mediaType;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getMediaArtworkUri() {
        return mediaArtworkUri;
    }

    public void setMediaArtworkUri(String mediaArtworkUri) {
        this.mediaArtworkUri = mediaArtworkUri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
