package com.calverex.yoke.util;

import com.calverex.yoke.util.time.Format;

public class StringUtils {

    /**
     * Formats a time in milliseconds as Format.durationFormat does its seconds; the fraction of a
     * second is dropped, e.g. 65999 gives "01:05".
     */
    public static String generateTime(long time) {
        return Format.durationFormat((int) (time / 1000));
    }
}
