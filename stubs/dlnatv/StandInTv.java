/*
 * A stand-in for a DLNA TV (a UPnP MediaRenderer device; it does not rebuild any real one),
 * used by the README's run and by the tests of the app's DLNA casting code. Loopback only:
 * it answers SSDP M-SEARCH on 127.0.0.1 and serves a device description plus AVTransport and
 * RenderingControl SOAP control over HTTP, printing one line per action it receives.
 *
 * Run: java stubs/dlnatv/StandInTv.java [ssdpPort] [httpPort] ["friendly name"]
 */
package dlnatv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInTv {
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Set<String> AVT_ACTIONS =
            Set.of("SetAVTransportURI", "Play", "Pause", "Stop", "Seek");
    private static final Set<String> RC_ACTIONS = Set.of("GetVolume", "SetVolume");
    private static final Pattern ST = Pattern.compile("(?im)^ST:[ \\t]*(.*?)\\s*$");

    /** Every line printed, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final int requestedSsdpPort, requestedHttpPort;
    private final String friendlyName;
    private final String uuid = "uuid:" + UUID.randomUUID();
    private DatagramSocket ssdp;
    private HttpServer http;
    private ExecutorService workers;
    private String transportState = "NO_MEDIA_PRESENT";
    private String currentUri = "";
    private int volume = 20;

    /** Port 0 means pick a free port. */
    public StandInTv(int ssdpPort, int httpPort, String friendlyName) {
        this.requestedSsdpPort = ssdpPort;
        this.requestedHttpPort = httpPort;
        this.friendlyName = friendlyName;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, requestedSsdpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, requestedHttpPort), 0);
        workers = Executors.newCachedThreadPool(r -> daemon(r, "stand-in-tv-http"));
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        // The HTTP dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = daemon(http::start, "stand-in-tv-start");
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        daemon(this::serveSsdp, "stand-in-tv-ssdp").start();
    }

    public void stop() {
        if (ssdp != null) ssdp.close();
        if (http != null) http.stop(0);
        if (workers != null) workers.shutdownNow();
    }

    public int ssdpPort() { return ssdp.getLocalPort(); }
    public int httpPort() { return http.getAddress().getPort(); }
    public String uuid() { return uuid; }
    public synchronized String transportState() { return transportState; }
    public synchronized String currentUri() { return currentUri; }
    public synchronized int volume() { return volume; }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void say(String line) {
        System.out.println(line);
        log.add(line);
    }

    private void serveSsdp() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH")) continue;
                Matcher st = ST.matcher(text);
                if (!st.find() || !Set.of(RENDERER, "ssdp:all", "upnp:rootdevice").contains(st.group(1))) continue;
                // Searches for ssdp:all and upnp:rootdevice get one reply whose ST and USN name
                // the MediaRenderer type. A UPnP device instead echoes the searched target,
                // sending one reply per device and service for ssdp:all.
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + RENDERER
                        + "\r\nUSN: " + uuid + "::" + RENDERER + "\r\nLOCATION: http://127.0.0.1:"
                        + httpPort() + "/description.xml\r\nSERVER: StandInTv/1.0 UPnP/1.0\r\nEXT:\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) say("SSDP error: " + e);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/description.xml") && method.equals("GET")) {
                send(ex, 200, "text/xml; charset=\"utf-8\"", description());
            } else if (path.equals("/upnp/control/AVTransport") && method.equals("POST")) {
                control(ex, AVT, AVT_ACTIONS);
            } else if (path.equals("/upnp/control/RenderingControl") && method.equals("POST")) {
                control(ex, RC, RC_ACTIONS);
            } else {
                // The SCPD and event URLs listed in the description fall through to 404 here,
                // whereas a UPnP device serves its service descriptions and accepts event
                // subscriptions at those URLs.
                send(ex, 404, "text/plain", "Not found");
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<URLBase>http://127.0.0.1:" + httpPort() + "/</URLBase>"
                + "<device><deviceType>" + RENDERER + "</deviceType>"
                + "<friendlyName>" + escape(friendlyName) + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelDescription>Stand-in DLNA TV</modelDescription>"
                + "<modelName>StandInTv</modelName><UDN>" + uuid + "</UDN><serviceList>"
                + service(AVT, "AVTransport") + service(RC, "RenderingControl")
                + "</serviceList></device></root>";
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>"
                + "<SCPDURL>/upnp/scpd/" + name + ".xml</SCPDURL>"
                + "<controlURL>/upnp/control/" + name + "</controlURL>"
                + "<eventSubURL>/upnp/event/" + name + "</eventSubURL></service>";
    }

    private void control(HttpExchange ex, String serviceType, Set<String> actions) throws IOException {
        String soapAction = Objects.toString(ex.getRequestHeaders().getFirst("SOAPACTION"), "").replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1).trim();
        String out;
        try {
            if (!actions.contains(action)) throw new IllegalArgumentException(action);
            Map<String, String> args = arguments(ex.getRequestBody().readAllBytes());
            StringBuilder line = new StringBuilder(action);
            args.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
            say(line.toString());
            out = perform(action, args);
        } catch (Exception e) {
            say(action + " refused");
            send(ex, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"));
            return;
        }
        send(ex, 200, "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\""
                + serviceType + "\">" + out + "</u:" + action + "Response>"));
    }

    /** Child elements of the action element (first element in the SOAP Body), in document order. */
    private static Map<String, String> arguments(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element soapBody = (Element) envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        Map<String, String> args = new LinkedHashMap<>();
        Element action = firstElement(soapBody.getFirstChild());
        for (Element e = firstElement(action.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
            args.put(e.getLocalName(), e.getTextContent());
        }
        return args;
    }

    private static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private String perform(String action, Map<String, String> args) {
        String uri;
        synchronized (this) {
            switch (action) {
                case "SetAVTransportURI" -> {
                    currentUri = args.getOrDefault("CurrentURI", "");
                    transportState = "STOPPED";
                }
                case "Play" -> transportState = "PLAYING";
                case "Pause" -> transportState = "PAUSED_PLAYBACK";
                case "Stop" -> transportState = "STOPPED";
                case "SetVolume" -> volume = Integer.parseInt(args.getOrDefault("DesiredVolume", "").trim());
                case "GetVolume" -> { return "<CurrentVolume>" + volume + "</CurrentVolume>"; }
                // Seek is accepted but moves nothing. Play, Pause and Stop are taken in any
                // transport state, and arguments other than CurrentURI and DesiredVolume,
                // InstanceID included, are only logged.
                default -> { } // Seek: keeps state
            }
            uri = currentUri;
        }
        if (action.equals("Play")) head(uri);
        return "";
    }

    /** Probes the media the way a TV does before playing, and prints the DLNA headers it got back. */
    private void head(String uri) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.getResponseCode();
            say("HEAD " + uri + " -> " + c.getHeaderField(0));
            c.getHeaderFields().forEach((name, values) -> {
                if (name != null && (name.equalsIgnoreCase("contentFeatures.dlna.org")
                        || name.equalsIgnoreCase("transferMode.dlna.org"))) {
                    values.forEach(v -> say("  " + name + ": " + v));
                }
            });
            c.disconnect();
        } catch (Exception e) {
            say("HEAD " + uri + " failed: " + e);
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"" + SOAP_NS + "\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes); // closed with the exchange in handle()
    }

    public static void main(String[] args) throws Exception {
        int ssdpPort = args.length > 0 ? Integer.parseInt(args[0]) : 1900;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8200;
        String name = args.length > 2 ? args[2] : "Stand-in TV";
        StandInTv tv = new StandInTv(ssdpPort, httpPort, name);
        tv.start();
        tv.say("\"" + name + "\" listening: SSDP udp 127.0.0.1:" + tv.ssdpPort()
                + ", description http://127.0.0.1:" + tv.httpPort() + "/description.xml");
        Thread.currentThread().join();
    }
}
