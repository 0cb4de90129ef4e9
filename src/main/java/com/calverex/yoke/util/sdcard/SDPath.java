/*
 * Builds folder paths under the external storage root, all beneath /PaiKe/. Most getters create
 * their folder if it is missing before returning the path. makeDirs creates the whole tree at
 * once, while getSDPath_cache_thumb only builds its path. Every method reads Environment again on
 * each call, so nothing is cached between calls.
 */
package com.calverex.yoke.util.sdcard;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class SDPath {

    private static final String TAG = "SDPath";

    /**
     * Joins the strings with no separator, so apkName must begin with "/" to land inside the
     * storage root.
     */
    public static String apkPath(String apkName) {
        return sdcard() + apkName;
    }

    private static String sdcard() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 获取SD卡上的视频目录路径
     *
     * @return String
     */
    public static String getSDPath() {
        // sdDir is set only when storage is mounted, so this method needs mounted storage. In the
        // other case the log line is the only handling.
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        } else if (!sdCardExist) {
            Log.e(TAG, "SD卡不存在");
        }

        // mkdir creates only the last level, so it succeeds only once /PaiKe already exists, for
        // example after makeDirs. A failure is ignored and the path is returned either way.
        File eis = new File(sdDir.toString() + "/PaiKe/Video/");
        try {
            if (!eis.exists()) {
                eis.mkdir();
            }
        } catch (Exception e) {
        }
        return sdDir.toString() + "/PaiKe/Video/";
    }

    public static String getSDPathCache() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        } else if (!sdCardExist) {
            Log.e(TAG, "SD卡不存在");
        }
        // Follows the same pattern as getSDPath for the cache folder, with the same need for
        // mounted storage and an existing parent.
        File eis = new File(sdDir.toString() + "/PaiKe/cache/");
        try {
            if (!eis.exists()) {
                eis.mkdir();
            }
        } catch (Exception e) {
        }
        return sdDir.toString() + "/PaiKe/cache/";
    }

    public static String getSDPath_other() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        File eis = new File(sdDir.toString() + "/PaiKe/other/");
        try {
            if (!eis.exists()) {
                eis.mkdir();
            }
        } catch (Exception e) {
        }
        return sdDir.toString() + "/PaiKe/other/";
    }

    public static String getSDPath_other_collect() {
        // Gets the parent from getSDPath_other and then uses mkdirs, so any missing levels are
        // created. Unlike the other getters, the returned path has no trailing slash.
        File other = new File(getSDPath_other());
        File other_collect = new File(other.toString() + "/collect/");
        if (!other_collect.exists()) {
            other_collect.mkdirs();
        }
        Log.d(TAG, other_collect.toString());
        return other_collect.toString();
    }

    public static String getSDPath_cache_thumb() {
        // Builds the path only and does not create the folder; makeDirs creates it.
        File cache = new File(Environment.getExternalStorageDirectory() + "/PaiKe/cache/thumb/");
        return cache.getAbsolutePath();
    }


    /**
     * 文件夹以PaiKe为目录
     */
    public static void makeDirs() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        File dirs_data = new File(sdDir + "/PaiKe/data/");
        File dirs_cache = new File(sdDir + "/PaiKe/cache/");
        File dirs_cache_thumb = new File(sdDir + "/PaiKe/cache/thumb");
        File dirs_db = new File(sdDir + "/PaiKe/db/");
        File dirs_other = new File(sdDir + "/PaiKe/other/");
        File dirs_other_trimVideo = new File(sdDir + "/PaiKe/other/trim/");
        File dirs_other_upload = new File(sdDir + "/PaiKe/other/upload/");
        File dirs_other_collect = new File(sdDir + "/PaiKe/other/collect/");
        File dirs_other_collect_collect = new File(sdDir + "/PaiKe/other/collect/collect/");
        File dirs_other_draw = new File(sdDir + "/PaiKe/other/draw/");
        File dirs_other_capture = new File(sdDir + "/PaiKe/other/capture/");

        // mkdirs creates any missing parents, so the order of these checks does not matter, and
        // /PaiKe itself comes into being as a parent.
        if (!dirs_data.exists()) {
            dirs_data.mkdirs();
        }
        if (!dirs_db.exists()) {
            dirs_db.mkdirs();
        }
        if (!dirs_other.exists()) {
            dirs_other.mkdirs();
        }
        if (!dirs_other_trimVideo.exists()) {
            dirs_other_trimVideo.mkdirs();
        }
        if (!dirs_other_upload.exists()) {
            dirs_other_upload.mkdirs();
        }
        if (!dirs_other_draw.exists()) {
            dirs_other_draw.mkdirs();
        }
        if (!dirs_other_collect.exists()) {
            dirs_other_collect.mkdirs();
        }
        if (!dirs_other_capture.exists()) {
            dirs_other_capture.mkdirs();
        }
        if (!dirs_other_collect_collect.exists()) {
            dirs_other_collect_collect.mkdirs();
        }
        if (!dirs_cache.exists()) {
            dirs_cache.mkdirs();
        }
        if (!dirs_cache_thumb.exists()) {
            dirs_cache_thumb.mkdirs();
        }
    }
}
