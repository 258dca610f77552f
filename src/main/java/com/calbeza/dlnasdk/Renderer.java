/*
 * Controls one UPnP media renderer by posting SOAP actions to the control URLs taken from its
 * device description. Play registers http and https media with ProxyServer and sends the renderer
 * a proxy URL on this device instead, together with DIDL-Lite metadata; the other actions are bare
 * AVTransport or RenderingControl calls. Volume changes read the current level first and then
 * write a clamped new one, so each costs two round trips.
 */
package com.calbeza.dlnasdk;

import android.text.TextUtils;

import com.calbeza.dlnasdk.http.util.MimeTypeMap;
import com.calbeza.dlnasdk.proxy.ProxyServer;
import com.lorbenex.utils.TimeUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DLNA media renderer (a TV), driven through its AVTransport and RenderingControl services with
 * UPnP SOAP calls over HTTP. A SOAP fault or an HTTP error throws an IOException.
 */
public class Renderer {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Volume moves by five units per tap, kept within 0 to 100 by setVolume.
     */
    private static final int VOLUME_STEP = 5;

    public String uuid;
    public String friendlyName;
    public String description;
    /**
     * Taken from the device description and null when the renderer did not list that service.
     */
    private final String avTransportControlUrl;
    private final String renderingControlUrl;

    public Renderer(String uuid, String friendlyName, String description, String avTransportControlUrl,
                    String renderingControlUrl) {
        this.uuid = uuid;
        this.friendlyName = friendlyName;
        this.description = description;
        this.avTransportControlUrl = avTransportControlUrl;
        this.renderingControlUrl = renderingControlUrl;
    }

    /**
     * Sends the item with its metadata, then starts it. http and https media go through the proxy,
     * which adds the DLNA headers the TV asks for.
     */
    public void play(MediaItem item) throws IOException {
        String uri = item.getUrl();
        // Only http and https media are proxied; any other URI is sent to the renderer unchanged.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            ProxyServer.ProxyItem proxyItem = new ProxyServer.ProxyItem();
            proxyItem.url = uri;
            proxyItem.realUrl = uri;
            proxyItem.mediaType = item.getMediaType();
            proxyItem.isSSL = uri.startsWith("https://");
            String key = ProxyServer.rememberUri(proxyItem);
            // The host is this device's address on the route to the renderer, so the TV can reach
            // it, and the port is the shared proxy listener, started here if it is not already
            // running.
            uri = "http://" + localAddressTowardRenderer() + ":" + ProxyListener.start() + "/" + key;
        }
        // The URI must be set before Play is sent. The DIDL is an XML document carried as text
        // inside the SOAP XML, so the whole of it is escaped again here, on top of the escaping
        // already done inside didl.
        avTransport("SetAVTransportURI", "<CurrentURI>" + escape(uri) + "</CurrentURI><CurrentURIMetaData>"
                + escape(didl(item, uri)) + "</CurrentURIMetaData>");
        avTransport("Play", "<Speed>1</Speed>");
    }

    public void pause() throws IOException {
        avTransport("Pause", "");
    }

    public void stop() throws IOException {
        avTransport("Stop", "");
    }

    public void seek(int seconds) throws IOException {
        // The seconds are converted by TimeUtilities into the duration string the REL_TIME target
        // takes.
        avTransport("Seek", "<Unit>REL_TIME</Unit><Target>" + TimeUtilities.seconds2DurationString2(seconds) + "</Target>");
    }

    public void increaseVolume() throws IOException {
        // Reads the level then writes it plus the step: from 98 this asks for 103, which setVolume
        // clamps to 100.
        setVolume(getVolume() + VOLUME_STEP);
    }

    public void decreaseVolume() throws IOException {
        setVolume(getVolume() - VOLUME_STEP);
    }

    private int getVolume() throws IOException {
        String response = soap(renderingControlUrl, RENDERING_CONTROL, "GetVolume", "<Channel>Master</Channel>");
        // The first CurrentVolume element in the response is taken as the level; an answer without
        // one throws instead of guessing.
        Matcher matcher = Pattern.compile("<CurrentVolume>\\s*(\\d+)\\s*</CurrentVolume>").matcher(response);
        if (!matcher.find()) {
            throw new IOException("GetVolume: no CurrentVolume in the answer");
        }
        return Integer.parseInt(matcher.group(1));
    }

    private void setVolume(int volume) throws IOException {
        // Keeps the request in range: lowering from 3 asks for -2, which is sent as 0.
        volume = Math.max(0, Math.min(100, volume));
        soap(renderingControlUrl, RENDERING_CONTROL, "SetVolume",
                "<Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>");
    }

    private void avTransport(String action, String arguments) throws IOException {
        soap(avTransportControlUrl, AV_TRANSPORT, action, arguments);
    }

    private String soap(String controlUrl, String service, String action, String arguments) throws IOException {
        // InstanceID 0 always comes first in the action element, followed by the caller's
        // arguments, which must already be escaped.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + service + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The SOAPACTION header is the quoted "service#action" pair, matching the action
            // element in the body.
            connection.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // For 400 and above the body is in the error stream, which can be null; read turns
            // null into an empty string.
            String response = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Redirects count as failures too, and a SOAP fault is caught by the text "Fault>"
            // even when the status is 200.
            if (code >= 300 || response.contains("Fault>")) {
                throw new IOException(action + " failed: HTTP " + code + " " + response);
            }
            return response;
        } finally {
            // Runs on success and on every throw, so each SOAP call releases its connection.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * The address of this device on the way to the renderer; no packet is sent.
     */
    private String localAddressTowardRenderer() throws IOException {
        URL control = new URL(avTransportControlUrl);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket only picks the route and local address, without sending
            // anything; a control URL without a port is taken as port 80.
            socket.connect(InetAddress.getByName(control.getHost()), control.getPort() == -1 ? 80 : control.getPort());
            return socket.getLocalAddress().getHostAddress();
        }
    }

    private static String didl(MediaItem item, String uri) {
        String mimeType = item.getMimeType();
        String upnpClass = item.getMediaType() == MediaItem.MediaType.AUDIO ? "object.item.audioItem"
                : item.getMediaType() == MediaItem.MediaType.IMAGE ? "object.item.imageItem" : "object.item.videoItem";
        String artwork = TextUtils.isEmpty(item.getMediaArtworkUri()) ? ""
                : "<upnp:albumArtURI>" + escape(item.getMediaArtworkUri()) + "</upnp:albumArtURI>";
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(item.getTitle()) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>" + artwork
                + "<res protocolInfo=\"http-get:*:" + mimeType + ":" + MimeTypeMap.getContentFeatures(mimeType) + "\">"
                + escape(uri) + "</res></item></DIDL-Lite>";
    }

    private static String escape(String text) {
        // The ampersand must be replaced first: done last, "<" would become "&lt;" and then
        // "&amp;lt;". A null text becomes empty.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
