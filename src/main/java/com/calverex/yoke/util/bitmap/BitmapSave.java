package com.calverex.yoke.util.bitmap;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSave {

    /**
     * Writes the bitmap to the file at path (a full path, e.g. ".../PaiKe/cache/thumb/a.mp4.jpg"),
     * creating missing folders; PNG when the name ends in ".png", otherwise JPEG at quality 100.
     * Returns the file, or null when the bitmap is null or the write fails.
     */
    public static File saveMyBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, 100, out);
            out.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
