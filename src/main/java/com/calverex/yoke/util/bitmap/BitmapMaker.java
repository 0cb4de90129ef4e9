/*
 * Builds a preview bitmap for a video file. getBitmap takes a mini-kind thumbnail from
 * ThumbnailUtils, copies it and passes it through comp. It falls back to the bad_img drawable when
 * no thumbnail was made. comp re-encodes a bitmap as JPEG and decodes it again with a sample size
 * taken from the target width or height. getAndroidSDKVersion gates the whole path, and below
 * FROYO the result is null.
 */
package com.calverex.yoke.util.bitmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.calverex.yoke.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapMaker {
    private static final String TAG = "BitmapMaker";

    @SuppressLint("NewApi")
    public static Bitmap getBitmap(Context context, String path, int marker_widht, int marker_height) {
        Bitmap bp = null;

        long start_time = System.currentTimeMillis();

        if (getAndroidSDKVersion() >= Build.VERSION_CODES.FROYO) {
            Bitmap bp0 = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

            long spendTime = System.currentTimeMillis() - start_time;
            Log.d(TAG, "取缩到略图 花费的时间：" + spendTime);

            try {
                // A null thumbnail makes this line throw NullPointerException, so bp stays null
                // and the bad_img fallback below takes over.
                bp0 = Bitmap.createBitmap(bp0, 0, 0, bp0.getWidth(), bp0.getHeight());
                comp(bp0, marker_widht, marker_height);
                bp = bp0;
            } catch (NullPointerException e) {
                Log.e(TAG, "没有图片:" + path);
            }

            Bitmap b_badImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bad_img);

            if (bp0 == null) {
                bp = b_badImg;
            }

        }
        return bp;
    }

    private static int getAndroidSDKVersion() {
        int version = -1;
        try {

            // Parses the string form of the SDK level. A non-numeric value leaves -1, which fails
            // the FROYO check, so getBitmap returns null.
            version = Integer.valueOf(Build.VERSION.SDK);

        } catch (NumberFormatException e) {

            System.out.println(e.toString());
        }
        return version;
    }

    public static Bitmap comp(Bitmap image, float now_width, float now_height) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (image != null) {
            // Quality 30 shrinks the bytes that both decodes read, and the same bytes are read
            // again for the bounds pass and for the real decode.
            image.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

            Log.d("BitmapA", baos.toByteArray().length / 1024 + "/K  i : ");

            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
            newOpts.inJustDecodeBounds = false;
            int w = newOpts.outWidth;
            int h = newOpts.outHeight;
            float hh = now_height;
            float ww = now_width;

            //缩放比，由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
            int be = 1;//be=1表示不缩放
            // Only the longer side sets the sample size, truncated to an int. A 1280x720 image
            // with now_width 320 gives 1280/320 = 4. A square image takes neither branch and stays
            // at 1.
            if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
                be = (int) (newOpts.outWidth / ww);
            } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
                be = (int) (newOpts.outHeight / hh);
            }
            if (be <= 0) {
                be = 1;
            }
            newOpts.inSampleSize = be;//设置缩放比例
            isBm = new ByteArrayInputStream(baos.toByteArray());
            // On OutOfMemoryError, bitmap keeps the result of the bounds-only decode, which is
            // null.
            try {
                bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
            } catch (OutOfMemoryError e) {
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
