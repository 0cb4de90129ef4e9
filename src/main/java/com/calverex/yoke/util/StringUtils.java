package com.calverex.yoke.util;

import java.util.Locale;

public class StringUtils {

    /**
     * Formats a time in milliseconds as "mm:ss", or "HH:mm:ss" from one hour on; the fraction of a
     * second is dropped, e.g. 65999 gives "01:05" and 3725000 gives "01:02:05".
     */
    public static String generateTime(long time) {
        long totalSeconds = time / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
