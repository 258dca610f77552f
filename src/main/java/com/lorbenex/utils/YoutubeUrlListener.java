/*
 * Callback that receives one chosen stream link with its video details.
 */
package com.lorbenex.utils;

public interface YoutubeUrlListener {
    void onUrlReceive(String event, String link, String title, String poster, String duration);
}
