/*
 * Callbacks a player reports to: transport state, current URI, redirects, progress and playback
 * end.
 */
package com.lorbenex.listener;

public interface OnPlayerControlUpdate {

    void onTransportStateUpdate();
    void onCurrentUriUpdated(String mUri);
    void onMediaPlaybackEnded();
    void onCurrentProgress(int progress);
    void onMediaUriRedirected(String uri);
}
