/*
 * Exercises the DLNA side against a StandInTv and the loopback web server. The proxy gets raw HTTP
 * over a socket and must stream media with DLNA headers, or stop its upstream transfer when the
 * client leaves. Renderer calls are checked through the TV's log and volume. The TV sits in a
 * static field, so every test in the class shares one instance and its log; tests compare log
 * sizes or look for entries instead of assuming an empty log.
 */
package com.calbeza.dlnasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.calbeza.dlnasdk.proxy.ProxyServer;
import com.lorbenex.Loopback;
import com.lorbenex.model.Video;
import com.lorbenex.player_manager.VideoPlayerManager;
import com.sun.net.httpserver.HttpServer;

import dlnatv.StandInTv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private static StandInTv tv;
    private String control;

    @Before
    public void setUp() throws IOException {
        // Started only once; later tests reuse it, so its volume and log carry over between tests.
        if (tv == null) {
            tv = new StandInTv(0, 0, "Stand-in TV");
            tv.start();
        }
        // Base of the control endpoints; each Renderer appends a service name.
        control = "http://127.0.0.1:" + tv.httpPort() + "/upnp/control/";
    }

    private static String request(String line) throws IOException {
        // Each request opens a new connection to the port ProxyListener.start returns.
        try (Socket socket = new Socket("127.0.0.1", ProxyListener.start())) {
            OutputStream out = socket.getOutputStream();
            // Every request carries Host and an open-ended Range; the trailing blank line ends the
            // header block.
            out.write((line + "\r\nHost: 127.0.0.1\r\nRange: bytes=0-\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            // readAllBytes returns only at end of stream, so the proxy must close the connection
            // after each response; ISO-8859-1 maps every byte to one char, so the body compares
            // byte for byte.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void proxyStreamsTheMediaWithDlnaHeaders() throws Exception {
        ProxyServer.ProxyItem item = new ProxyServer.ProxyItem();
        item.url = item.realUrl = Loopback.web() + "/clip.mp4";
        item.mediaType = MediaItem.MediaType.VIDEO;
        // The returned key is the path under which the proxy serves this item.
        String key = ProxyServer.rememberUri(item);

        String get = request("GET /" + key + " HTTP/1.1");
        assertTrue(get, get.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(get, get.contains("\r\ncontentFeatures.dlna.org: DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;"));
        assertTrue(get, get.contains("\r\ntransferMode.dlna.org: Streaming\r\n"));
        // The body after the blank line is the 1000-byte text Loopback serves for /clip.mp4.
        assertTrue(get.contains("\r\n\r\n" + "0123456789".repeat(100)));

        String head = request("HEAD /" + key + " HTTP/1.1");
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n") && head.contains("transferMode.dlna.org: Streaming"));
        assertTrue(head, head.endsWith("\r\n\r\n"));

        // A key that was never remembered gets a 404.
        String unknown = request("GET /VIDEO__0000.mp4 HTTP/1.1");
        assertTrue(unknown, unknown.startsWith("HTTP/1.1 404 Not Found\r\n"));
    }

    @Test
    public void aTvThatHangsUpEndsTheUpstreamTransfer() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<String> end = new CompletableFuture<>();
        upstream.createContext("/long.mp4", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // Announces 4096 << 16 = 268,435,456 bytes, matching 4096 writes of 65,536 bytes, far
            // more than socket buffers hold, so the writes block unless the proxy keeps reading.
            exchange.sendResponseHeaders(200, 4096L << 16);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 4096; i++) body.write(new byte[1 << 16]);
                end.complete("sent whole");
            } catch (IOException e) {
                // A write fails once the proxy closes its upstream connection, which is the
                // outcome the test waits for.
                end.complete("cut");
            }
        });
        upstream.start();
        ProxyServer.ProxyItem item = new ProxyServer.ProxyItem();
        item.url = item.realUrl = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/long.mp4";
        item.mediaType = MediaItem.MediaType.VIDEO;
        try (Socket socket = new Socket("127.0.0.1", ProxyListener.start())) {
            socket.getOutputStream().write(("GET /" + ProxyServer.rememberUri(item) + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // Reads one chunk and then closes the socket, acting as a TV that hangs up mid-stream.
            socket.getInputStream().read(new byte[1000]);
        }
        assertEquals("cut", end.get(30, TimeUnit.SECONDS));
        upstream.stop(0);
    }

    @Test
    public void aSoapFaultThrows() {
        // The AVTransport and RenderingControl URLs are in the opposite order to
        // volumeStaysWithinItsBounds, so Pause goes to a service that answers with a SOAP fault.
        Renderer wrongService = new Renderer("uuid:x", "TV", "", control + "RenderingControl", control + "AVTransport");
        try {
            wrongService.pause();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HTTP 500") && e.getMessage().contains("UPnPError"));
        }
        assertTrue(tv.log.contains("Pause refused"));
    }

    @Test
    public void volumeStaysWithinItsBounds() throws IOException {
        Renderer renderer = new Renderer("uuid:x", "TV", "", control + "AVTransport", control + "RenderingControl");
        // Five decreases must stop at 0 whatever volume earlier tests left. Twenty-one increases
        // from 0 at the 5-point step seen in BrowserTest would reach 105, so ending at 100 shows
        // the upper bound holds.
        for (int i = 0; i < 5; i++) renderer.decreaseVolume();
        assertEquals(0, tv.volume());
        for (int i = 0; i < 21; i++) renderer.increaseVolume();
        assertEquals(100, tv.volume());
    }

    @Test
    public void theLocalDeviceNeverCasts() {
        // Uuid "-1" is the local device; an unchanged TV log means no control request reached the
        // TV.
        int before = tv.log.size();
        VideoPlayerManager.selectRenderer(new Renderer("-1", "Local Device", "this device", control + "AVTransport",
                control + "RenderingControl"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerManager.playVideo(activity, new Video("clip", "page", "http://127.0.0.1:9/a.mp4", null, "video/mp4"));
        assertEquals(before, tv.log.size());
    }
}
