/*
 * Helpers that turn millisecond or second counts into clock-style strings and map between a
 * playback position and a 0 to 100 progress value. None of them keep state; getProgressPercentage
 * and progressToTimer convert in opposite directions at whole-second precision.
 */
package com.lorbenex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtilities {

    /**
     * Example: 3,725,000 ms gives hours 1, minutes 2, seconds 5, so "1:02:05"; under an hour the
     * hour part is dropped, as 125,000 ms gives "02:05". Hours are not padded.
     */
    public static String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }
        // Minutes padded to two digits
        finalTimerString = finalTimerString + String.format("%02d", minutes) + ":";
        // Seconds padded to two digits
        secondsString = String.format("%02d", seconds);
        finalTimerString = finalTimerString + secondsString;
        // return timer string
        return finalTimerString;
    }

    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage =(double) 0;
        // Both values are cut to whole seconds first, e.g. 30,500 of 120,000 ms is 30/120, giving
        // 25. A total under one second makes the divisor zero, giving NaN (returned as 0) or
        // infinity (returned as Integer.MAX_VALUE).
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;
        // return percentage
        return percentage.intValue();
    }

    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // Works in whole seconds, e.g. progress 50 of 125,500 ms uses 125 s, gives 62.5 truncated
        // to 62, and returns 62,000 ms.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);
        //return current duration in milliseconds
        return currentDuration * 1000;
    }

    public static String seconds2DurationString(int value) {
        // Hours are discarded, so 3,725 seconds gives "02:05"; seconds2DurationString2 keeps them.
        int x = value % 3600;
        int minutes = x / 60;
        int seconds = x % 60;

        String ret = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        return ret;
    }

    public static String seconds2DurationString2(int value) {
        int hours = value / 3600;
        int x = value % 3600;
        int minutes = x / 60;
        int seconds = x % 60;

        String ret = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        return ret;
    }

    /**
     * Turns "00:02:05" into "02:05"; a null input or a string with too few parts is returned
     * unchanged because the exception is swallowed.
     */
    public static String trimhours(String duration) {
        try {
            String[] parts = duration.split(":");
            if (parts[0].equals("00")) {
                duration = parts[1] + ":" + parts[2];
            }
        } catch (Exception ex) {
        }
        return duration;
    }

    public static String getFormattedDuration(int duration) {
        String durFormatted = "";
        int sec = duration % 60;
        int min = duration/60 % 60;
        // Hours wrap at 24, e.g. 90,061 seconds (25 h 1 min 1 s) gives "01:01:01"; each branch
        // below only zero-pads its field to two digits.
        int hr = duration/3600 % 24;

        if(hr != 0) {
            if(hr < 10) {
                durFormatted += "0" + hr + ":";
            }else {
                durFormatted += hr + ":";
            }

        } else {
            durFormatted += "00:";
        }

        if(min != 0) {
            if(min < 10) {
                durFormatted += "0" + min + ":";
            }else {
                durFormatted += min + ":";
            }
        } else {
            durFormatted += "00:";
        }

        if(sec != 0) {
            if(sec < 10) {
                durFormatted += "0" + sec;
            }else {
                durFormatted += ""+sec;
            }
        } else {
            durFormatted += "00";
        }
        return durFormatted;
    }

    public static String getDuration(long duration) {
        // Formatted in UTC, so no zone shift applies, e.g. 3,725,000 gives "01:02:05". Values of
        // 24 hours or more wrap.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return (dateFormat.format(new Date(duration)));
    }

}
