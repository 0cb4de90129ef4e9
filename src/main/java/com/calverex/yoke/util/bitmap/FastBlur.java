package com.calverex.yoke.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

public class FastBlur {

    /**
     * Returns a blurred copy of the bitmap: a box blur of the given radius in pixels, run across
     * rows and then down columns. The source is left as it is. A null source gives null; a radius
     * below 1 gives an unblurred copy.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = source.copy(config, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] temp = new int[w * h];
        // Rows: pixels -> temp; columns: temp -> pixels.
        boxBlur(pixels, temp, w, h, 1, w, radius);
        boxBlur(temp, pixels, h, w, w, 1, radius);

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs `lines` lines of `length` pixels each. Pixel k of line j is at j * lineStep + k * step.
     * Each output pixel is the mean of the pixels within radius of it on its line, edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // Window centred on pixel 0, with out-of-range pixels clamped to the ends.
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                sa += (p >>> 24) & 0xff;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int k = 0; k < length; k++) {
                out[base + k * step] = ((sa / window) << 24) | ((sr / window) << 16)
                        | ((sg / window) << 8) | (sb / window);
                // Slide the window one pixel on.
                int pOut = in[base + clamp(k - radius, length) * step];
                int pIn = in[base + clamp(k + radius + 1, length) * step];
                sa += ((pIn >>> 24) & 0xff) - ((pOut >>> 24) & 0xff);
                sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                sb += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
