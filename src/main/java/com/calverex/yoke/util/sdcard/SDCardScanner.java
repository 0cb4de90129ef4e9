/*
 * Lists the video files in the app's video directory on external storage. When storage is not
 * mounted it returns null. Otherwise it makes sure the directory tree exists, then keeps only
 * regular files whose names end in .3gp, .mp4 or .wmv, matched case-sensitively.
 */
package com.calverex.yoke.util.sdcard;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;

public class SDCardScanner {

    public static File[] scannerSD(Context context) {

        File[] fileArray = null;
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return fileArray;
        } else {
            File file = new File(SDPath.getSDPath());
            if (!file.exists()) {
                file.mkdirs();
            }
            SDPath.makeDirs();

            fileArray = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String filename = pathname.getPath();
                    // Any zero-length entry is deleted here and skipped, so each scan also removes
                    // empty files from the folder.
                    if (pathname.length() == 0) {
                        pathname.delete();
                        return false;
                    }
                    if (!pathname.isDirectory()) {
                        if (filename.endsWith(".3gp") || filename.endsWith(".mp4") || filename.endsWith(".wmv")) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });
            return fileArray;
        }
    }
}
