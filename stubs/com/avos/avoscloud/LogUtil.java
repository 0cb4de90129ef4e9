// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

import android.util.Log;

/**
 * The SDK's logging helper; {@code LogUtil.log} writes to android.util.Log.
 */
public class LogUtil {

    public static class log {
        /** Logs an error; a null message is logged as "null". */
        public static void e(String tag, String msg) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
