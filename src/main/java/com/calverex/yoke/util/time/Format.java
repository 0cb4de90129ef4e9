package com.calverex.yoke.util.time;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Format {

    /**
     * Formats a length in seconds as "mm:ss", or "HH:mm:ss" from one hour on, e.g. 75 gives
     * "01:15" and 3725 gives "01:02:05".
     */
    public static String durationFormat(int seconds) {
        int sec = seconds % 60;
        int min = (seconds / 60) % 60;
        int hour = seconds / 3600;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
        }
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    /**
     * The file's last-modified time as "yyyy-MM-dd HH:mm:ss"; callers cut the month (5..7) and
     * the day (8..10) out of it. A missing file gives the epoch time.
     */
    public static String getModifyTime(String path) {
        long modified = new File(path).lastModified();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(modified));
    }
}
