/*
 * Joins two bitmaps side by side into one ARGB_8888 bitmap. A null foreground returns the
 * background unchanged, and a null background returns the foreground, which may itself be null.
 */
package com.calverex.yoke.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapConformTo {

    @SuppressWarnings("unused")
    private static final String TAG = "BitmapConformTo";

    /**
     * 将两个bitmap合成一个
     *
     * @param bg 背景图片
     * @param fg 前景图片
     */
    public static Bitmap toConformBitmap(Bitmap bg, Bitmap fg) {
        if (bg != null) {
            if (fg == null) {
                return bg;
            } else {
                int bgWidth = bg.getWidth();
                int bgHeight = bg.getHeight();
                int fgWidth = fg.getWidth();

                // 以ARGB_8888格式创建合成后的位图
                Bitmap newmap = Bitmap.createBitmap(bgWidth + fgWidth, bgHeight, Bitmap.Config.ARGB_8888);

                Canvas cv = new Canvas(newmap);

                // 在 0，0坐标开始画入bg
                cv.drawBitmap(bg, 0, 0, null);
                // 在 bgWidth坐标开始画入fg
                cv.drawBitmap(fg, bgWidth, 0, null);
                cv.save();
                cv.restore();

                return newmap;
            }
        }
        return fg;
    }
}
