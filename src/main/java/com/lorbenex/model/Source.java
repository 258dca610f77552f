/*
 * Where a video comes from; each constant carries a string equal to its own name, returned by
 * getValue.
 */
package com.lorbenex.model;

public enum  Source {

    YOUTUBE("YOUTUBE"),
    DAILYMOTION("DAILYMOTION"),
    VIMEO("VIMEO"),
    LOCAL("LOCAL"),
    UNKNOWN("UNKNOWN");

    String value;
    Source(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
