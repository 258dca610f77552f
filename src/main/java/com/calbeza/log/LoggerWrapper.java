package com.calbeza.log;

import android.util.Log;

/**
 * Logs to android.util.Log under the simple name of the class it was made for.
 */
public class LoggerWrapper {

    private final String tag;

    private LoggerWrapper(String tag) {
        this.tag = tag;
    }

    public static LoggerWrapper getLogger(Class<?> clazz) {
        return new LoggerWrapper(clazz.getSimpleName());
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
