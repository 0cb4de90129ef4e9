/*
 * Grabs one frame from a video file as a landscape bitmap. getBitmapsFromVideoTrim reads the
 * duration, clamps the requested second to it and fetches the nearest sync frame at that point. It
 * then passes the frame to doMatrix, which rotates portrait frames by -90 degrees and leaves wider
 * or square frames as they are.
 */
package com.calverex.yoke.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class FrameBitmap {

    @SuppressWarnings("unused")
    private static final String TAG = "FrameBitmap";

    public static Bitmap getBitmapsFromVideoTrim(String video, int imgTime) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int seconds = Integer.valueOf(time) / 1000;
            if (seconds < imgTime) {
                imgTime = seconds;
            }

            // getFrameAtTime takes microseconds, so imgTime 5 becomes 5,000,000. The long literal
            // keeps large values from overflowing int.
            Bitmap bitmap = retriever.getFrameAtTime(imgTime * 1000L * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            return doMatrix(bitmap);
        } finally {
            try {
                // Runs in finally, so the retriever is released even when setDataSource or frame
                // extraction throws.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static Bitmap doMatrix(Bitmap bitmap) {
        Bitmap newbm = null;
        Matrix m = new Matrix();
        m.postRotate(-90);
        try {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width >= height) {
                return bitmap;
            }
            newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newbm;
    }
}
