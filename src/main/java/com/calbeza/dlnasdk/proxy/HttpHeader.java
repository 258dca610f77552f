/*
 * Parses a raw HTTP header block into a first line and an ordered field map whose names match
 * without regard to case. Callers can then read or replace fields and write the block back out.
 * The constructor and setField share one map. Because setField keeps the spelling and position of
 * an existing key, an edited header is written back in its original field order. The requestHeader
 * flag, set when a request line is parsed or through its setter, makes toString write the
 * method/path/version line instead of the version/code/text status line.
 */
package com.calbeza.dlnasdk.proxy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP header block: a request line ("GET /path HTTP/1.1") or a status line
 * ("HTTP/1.1 200 OK"), then "name: value" fields. Field names are matched without regard to case.
 * toString gives the block back, ended by a blank line.
 */
public class HttpHeader {

    /**
     * setDlnaContentFeatures and setDlnaTransferMode write these names through setField, so an
     * existing field spelled in any case is replaced, not duplicated.
     */
    private static final String DLNA_CONTENT_FEATURES = "contentFeatures.dlna.org";
    private static final String DLNA_TRANSFER_MODE = "transferMode.dlna.org";

    private boolean requestHeader;
    private String method;
    private String path;
    private String http;
    private String httpCodeNo;
    private String httpCodeText;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public HttpHeader(String header) {
        // Splits on LF or CRLF; blank lines and lines matching none of the three forms below are
        // skipped.
        for (String line : header.split("\r?\n")) {
            if (line.startsWith("HTTP/")) {
                // The limit of 3 keeps a reason phrase with spaces whole: "HTTP/1.1 404 Not Found"
                // gives code "404" and text "Not Found".
                String[] parts = line.split(" ", 3);
                http = parts[0];
                httpCodeNo = parts.length > 1 ? parts[1] : null;
                httpCodeText = parts.length > 2 ? parts[2] : null;
            } else if (line.matches("\\S+ \\S+ HTTP/\\S+")) {
                String[] parts = line.split(" ");
                requestHeader = true;
                method = parts[0];
                path = parts[1];
                http = parts[2];
            } else if (line.indexOf(':') > 0) {
                int colon = line.indexOf(':');
                setField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public String getField(String name) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    public void setField(String name, String value) {
        // An existing key equal ignoring case takes the place of name, so setting "content-type"
        // over "Content-Type" updates the value in place.
        for (String key : fields.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                name = key;
                break;
            }
        }
        fields.put(name, value);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setRequestHeader(boolean requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getHttp() {
        return http;
    }

    public void setHttp(String http) {
        this.http = http;
    }

    public String getHttpCodeNo() {
        return httpCodeNo;
    }

    public void setHttpCodeNo(String httpCodeNo) {
        this.httpCodeNo = httpCodeNo;
    }

    public String getHttpCodeText() {
        return httpCodeText;
    }

    public void setHttpCodeText(String httpCodeText) {
        this.httpCodeText = httpCodeText;
    }

    public String getContentType() {
        return getField("Content-Type");
    }

    public void setDlnaContentFeatures(String contentFeatures) {
        setField(DLNA_CONTENT_FEATURES, contentFeatures);
    }

    public void setDlnaTransferMode(String transferMode) {
        setField(DLNA_TRANSFER_MODE, transferMode);
    }

    @Override
    public String toString() {
        StringBuilder block = new StringBuilder();
        if (requestHeader) {
            block.append(method).append(' ').append(path).append(' ').append(http);
        } else {
            block.append(http).append(' ').append(httpCodeNo).append(' ').append(httpCodeText);
        }
        block.append("\r\n");
        // Fields come out in insertion order, each ended by CRLF; the final CRLF adds the blank
        // line that ends the block.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            block.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
        }
        return block.append("\r\n").toString();
    }
}
