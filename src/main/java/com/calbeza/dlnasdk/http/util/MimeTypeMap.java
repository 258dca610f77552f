package com.calbeza.dlnasdk.http.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * DLNA contentFeatures strings for MIME types.
 */
public class MimeTypeMap {

    // Streaming: byte seek allowed (OP=01), not converted (CI=0), streaming and background transfer flags.
    private static final String FEATURES = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
    private static final HashMap<String, String> profiles = new HashMap<>();

    static {
        profiles.put("video/mp4", "AVC_MP4_BL_CIF15_AAC_520");
        profiles.put("video/mpeg", "MPEG_PS_PAL");
        profiles.put("audio/mpeg", "MP3");
        profiles.put("audio/mp4", "AAC_ISO_320");
        profiles.put("image/jpeg", "JPEG_LRG");
        profiles.put("image/png", "PNG_LRG");
    }

    /**
     * The value for contentFeatures.dlna.org and the fourth field of a protocolInfo. A known type
     * gets its DLNA profile name first; parameters such as "; charset" are ignored.
     */
    public static String getContentFeatures(String contentType) {
        String profile = null;
        if (contentType != null) {
            profile = profiles.get(contentType.split(";")[0].trim().toLowerCase(Locale.US));
        }
        return profile == null ? FEATURES : "DLNA.ORG_PN=" + profile + ";" + FEATURES;
    }
}
