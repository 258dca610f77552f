/*
 * Runs one lazily created HTTP server on loopback that serves fixed media and page bodies to the
 * tests. waitFor runs the main looper while background threads finish. findText locates a shown
 * text view in a view tree. The server lives in a static field, so all tests in the JVM share it
 * and its port.
 */
package com.lorbenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: web pages and media on loopback, and waiting for the app's background work. */
public final class Loopback {

    static HttpServer server;

    /** Base URL of a server holding two clips, a YouTube watch page and a TED talk page. */
    public static synchronized String web() throws Exception {
        // synchronized plus this null check make every caller share one server; port 0 lets the
        // system pick a free port.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Two comma-separated entries: the first holds a url to /clip.mp4 with a signature of
            // 40 A's, a dot and 40 B's, the second has url=none.
            String stream = "url=" + base + "/clip.mp4?signature=" + "A".repeat(40) + "." + "B".repeat(40)
                    + "&type=video/mp4,url=none";
            serve("/clip.mp4", "video/mp4", "0123456789".repeat(100));
            serve("/talk-high.mp4", "video/mp4", "0123456789".repeat(100));
            // The stream string is URL-encoded so it fits in one JSON string value of the page.
            serve("/watch", "text/html", "<script>var c = {\"url_encoded_fmt_stream_map\": \""
                    + URLEncoder.encode(stream, "UTF-8") + "\", \"title\": \"t\"};</script>");
            // Only /talk-high.mp4 is served; the low download and /hero.jpg appear only as urls in
            // the page.
            serve("/talks/a_talk", "text/html", "<script>{\"__INITIAL_DATA__\": {\"talks\":[{\"title\":\"A Talk\","
                    + "\"hero\":\"" + base + "/hero.jpg\",\"downloads\":{\"id\":7,\"nativeDownloads\":"
                    + "{\"high\":\"" + base + "/talk-high.mp4\",\"low\":\"" + base + "/talk-low.mp4\"}}}]}}</script>");
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            // The UTF-8 byte count, not the string length, is sent as the length; the exchange is
            // closed after the single write.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper by 20 ms and sleeps 20 ms of real time so background
        // threads progress; 500 rounds of 20 ms cap the wait.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One last check after the loop; a condition still false throws.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The shown TextView (or Button) with this text, or null. */
    public static TextView findText(View view, String text) {
        // Text must match exactly, and isShown also needs the view and all its ancestors visible
        // and attached, so hidden matches are skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
