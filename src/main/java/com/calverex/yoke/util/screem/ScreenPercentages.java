/*
 * Gets the WindowManager system service and reads the default display's DisplayMetrics to find the
 * screen's pixel size.
 */
package com.calverex.yoke.util.screem;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenPercentages {

    /**
     * The screen size in pixels as {width, height}.
     */
    public static int[] getScreenWidthHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // The metrics follow the current orientation, so width and height swap on rotation.
        wm.getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
