package com.calverex.yoke.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Measures and empties the app's cache folders: the internal one and, when storage is mounted,
 * the external one.
 */
public class DataCleanManager {

    /**
     * Total size of both cache folders as text, e.g. "0kB", "12.5kB", "1.2MB" or "2.01GB".
     */
    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(size);
    }

    /**
     * Deletes everything inside both cache folders; the folders themselves stay.
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * Bytes in kB below 1 MB, then MB, then GB, with at most two decimals, so 0 gives "0kB".
     */
    private static String getFormatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.##");
        double kiloByte = size / 1024d;
        if (kiloByte < 1024) {
            return df.format(kiloByte) + "kB";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1024) {
            return df.format(megaByte) + "MB";
        }
        return df.format(megaByte / 1024) + "GB";
    }
}
