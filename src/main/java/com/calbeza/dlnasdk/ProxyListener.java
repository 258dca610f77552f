/*
 * Serves the proxy's HTTP side: one daemon thread accepts connections on a port the system picks,
 * and each connection is handled on its own new thread. A handler reads the request header up to
 * the blank line, uses the path without its leading slash as the proxy key, and passes requests
 * whose key ProxyServer recognises to a new ProxyServer with the client's output stream. The
 * server socket is static and created once, so every renderer shares the same listener and port.
 */
package com.calbeza.dlnasdk;

import com.calbeza.dlnasdk.proxy.HttpHeader;
import com.calbeza.dlnasdk.proxy.ProxyServer;
import com.calbeza.log.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP listener in front of ProxyServer: reads each request's line and headers and hands the
 * request to a new ProxyServer; a path that ProxyServer does not know gets 404.
 */
public class ProxyListener {

    private static final Class<?> clazz = ProxyListener.class;
    /**
     * Null until the first start; after that its port is the one Renderer builds into proxied
     * URLs.
     */
    private static ServerSocket serverSocket;

    /**
     * Starts the listener the first time, on a free port; gives its port.
     */
    public static synchronized int start() throws IOException {
        if (serverSocket == null) {
            serverSocket = new ServerSocket(0);
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = serverSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handle(socket);
                                }
                            }).start();
                        } catch (IOException e) {
                            // Any accept failure ends the loop for good and new connections are no
                            // longer accepted.
                            LoggerWrapper.getLogger(clazz).error("proxy stopped: " + e);
                            return;
                        }
                    }
                }
            }, "ProxyListener");
            // A daemon thread, so the endless accept loop does not keep the process alive.
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return serverSocket.getLocalPort();
    }

    private static void handle(Socket socket) {
        // Try-with-resources closes the connection once the response is written or the request
        // fails.
        try (Socket client = socket) {
            HttpHeader request = new HttpHeader(readHeader(client.getInputStream()));
            // Renderer builds proxied URLs as "/" + key, so dropping the first character of the
            // path gives back the key; a request with no path gets the empty key.
            String key = request.getPath() == null ? "" : request.getPath().substring(1);
            if (!ProxyServer.isProxyUrl(key)) {
                client.getOutputStream().write(
                        new HttpHeader("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n").toString().getBytes());
                return;
            }
            // ProxyServer looks the headers up by lower-case name.
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, String> field : request.getFields().entrySet()) {
                headers.put(field.getKey().toLowerCase(Locale.US), field.getValue());
            }
            new ProxyServer(client.getOutputStream()).serve(key, request.getMethod(), headers);
        } catch (IOException e) {
            LoggerWrapper.getLogger(clazz).warn("proxy request failed: " + e);
        }
    }

    private static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        // Reads one byte at a time and stops right after the first CRLFCRLF, so no body bytes are
        // consumed; if the stream ends first, whatever was read is returned.
        for (int c; (c = in.read()) != -1; ) {
            header.append((char) c);
            if (header.length() >= 4 && header.lastIndexOf("\r\n\r\n") == header.length() - 4) {
                break;
            }
        }
        return header.toString();
    }
}
