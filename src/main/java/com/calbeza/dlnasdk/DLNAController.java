/*
 * Finds UPnP media renderers by sending one SSDP M-SEARCH over UDP and collecting the answers
 * until a deadline runs out. Each distinct LOCATION header in an answer is fetched as an XML
 * device description and turned into a Renderer, which is handed to the caller's listener on the
 * searching thread. The renderer chosen for casting is kept in one static field, and choosing one
 * also starts the local media proxy that renderers fetch from.
 */
package com.calbeza.dlnasdk;

import com.calbeza.log.LoggerWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Finds the media renderers on the network (SSDP) and keeps the one chosen for casting.
 * The SSDP address is the system property "dlna.ssdp.address" (host:port), by default the UPnP
 * multicast group.
 */
public class DLNAController {

    /**
     * Overrides the search target as "host:port"; the value is split on ':' into exactly those two
     * parts.
     */
    public static final String SSDP_ADDRESS_PROPERTY = "dlna.ssdp.address";
    private static final String DEFAULT_SSDP_ADDRESS = "239.255.255.250:1900";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final Class<?> clazz = DLNAController.class;
    /**
     * Written only by selectRenderer; shared by every caller of this class.
     */
    private static Renderer selectedRenderer;

    public interface RendererListener {
        void onRendererFound(Renderer renderer);
    }

    /**
     * The renderer that is cast to; the media proxy it fetches from is started here.
     */
    public static void selectRenderer(Renderer renderer) throws IOException {
        selectedRenderer = renderer;
        // The proxy is started here so it is already listening before the first play call needs
        // its port; repeat calls leave the running listener as it is.
        ProxyListener.start();
    }

    /**
     * Sends an M-SEARCH for media renderers and, for timeoutMs, hands each renderer that answers to
     * listener, on this thread. Blocks: call it off the main thread.
     */
    public static void searchRenderers(int timeoutMs, RendererListener listener) throws IOException {
        String[] address = System.getProperty(SSDP_ADDRESS_PROPERTY, DEFAULT_SSDP_ADDRESS).split(":");
        // MX: 2 lets renderers wait up to two seconds before answering, which fits inside the
        // three-second window BrowserActivity passes.
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + address[0] + ":" + address[1] + "\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + MEDIA_RENDERER + "\r\n\r\n";
        // A renderer may answer a search more than once; keying on its LOCATION means each
        // description is fetched and reported only once.
        HashSet<String> locations = new HashSet<>();
        long end = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = search.getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address[0]),
                    Integer.parseInt(address[1])));
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end) {
                // Each receive waits only for the time left until the deadline; the floor of 1
                // matters because a timeout of 0 would mean wait forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // No answer before the deadline ends the search normally rather than throwing.
                    break;
                }
                // Case-insensitive and multi-line, so a "Location:" header on any line of the
                // answer matches; answers longer than the 2048-byte buffer are cut off.
                Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)")
                        .matcher(new String(answer.getData(), 0, answer.getLength(), "US-ASCII"));
                if (location.find() && locations.add(location.group(1))) {
                    try {
                        listener.onRendererFound(readDescription(location.group(1)));
                    } catch (Exception e) {
                        LoggerWrapper.getLogger(clazz).warn("no renderer at " + location.group(1) + ": " + e);
                    }
                }
            }
        }
    }

    /**
     * Builds a Renderer from a device description: UDN, friendlyName, modelDescription (or
     * manufacturer) and the control URLs, resolved against URLBase or the description's location.
     */
    static Renderer readDescription(String location) throws Exception {
        Document document;
        try (InputStream in = new URL(location).openStream()) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        String urlBase = text(document.getDocumentElement(), "URLBase");
        // Relative control URLs resolve against URLBase when present, otherwise against the
        // description's own URL; for a description at /dev/desc.xml, a controlURL of ctl/avt
        // becomes /dev/ctl/avt on the same host and port.
        URL base = new URL(urlBase != null ? urlBase : location);
        String avTransport = null, renderingControl = null;
        NodeList services = document.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            String controlUrl = new URL(base, text(service, "controlURL")).toString();
            // Matching on ":AVTransport:" and ":RenderingControl:" accepts any version of each
            // service; a control URL stays null when its service is not listed.
            if (type.contains(":AVTransport:")) {
                avTransport = controlUrl;
            } else if (type.contains(":RenderingControl:")) {
                renderingControl = controlUrl;
            }
        }
        // getElementsByTagName walks the document in order, so item 0 is the outermost device
        // element.
        Element device = (Element) document.getElementsByTagName("device").item(0);
        String description = text(device, "modelDescription");
        return new Renderer(text(device, "UDN"), text(device, "friendlyName"),
                description != null ? description : text(device, "manufacturer"), avTransport, renderingControl);
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Takes the first matching descendant, trimmed; null when the tag is absent.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
