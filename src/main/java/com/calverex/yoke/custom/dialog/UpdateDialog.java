/*
 * Offers an app update and, if the user accepts, fetches the apk from the given url and starts the
 * installer. promptUpdateDialog shows the choice, and its positive button calls download. download
 * shows a non-cancelable LoadingDialog, runs saveUrl on a new thread, then posts back to the main
 * looper to dismiss the spinner and either call install or toast a failure. These steps share only
 * the captured context, url, loading dialog and target File.
 */
package com.calverex.yoke.custom.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.calverex.yoke.R;
import com.calverex.yoke.util.sdcard.SDPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Asks whether to update; on yes downloads the new apk in the background to
 * SDPath.apkPath("/app.apk") and then hands it to the package installer.
 */
public class UpdateDialog {

    private static final String TAG = "UpdateDialog";

    public static void promptUpdateDialog(final Context context, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.custom_update_title));
        builder.setMessage(context.getResources().getString(R.string.custom_update_message));
        builder.setPositiveButton(context.getResources().getString(R.string.custom_update_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The prompt is dismissed before download shows its spinner, so the two
                        // dialogs never stack.
                        download(context, url);
                    }
                });
        builder.setNegativeButton(context.getResources().getString(R.string.custom_update_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * It is called from the button's click handler on the main thread, where showing the spinner
     * is allowed, and only the network copy moves to a worker thread.
     */
    private static void download(final Context context, final String url) {
        final AlertDialog loading = LoadingDialog.showLoadingDialog(context,
                context.getResources().getString(R.string.custom_update_downloading));
        loading.show();
        // Binding the handler to the main looper lets the result Runnable touch dialogs and
        // toasts, even though it is posted from the worker thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every download writes to the same path, and FileOutputStream truncates it, so an
                // earlier apk is replaced.
                final File apk = new File(SDPath.apkPath("/app.apk"));
                boolean ok;
                try {
                    saveUrl(url, apk);
                    ok = true;
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + e.getMessage());
                    ok = false;
                }
                // ok is copied into a final local because the anonymous Runnable can only capture
                // final values.
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        if (success) {
                            install(context, apk);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.custom_update_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Creates any missing parent folders, then streams the url body into the file; the output is
     * closed before the input even when a read or write throws, and the IOException reaches
     * download.
     */
    private static void saveUrl(String url, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new URL(url).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at the end of the stream, and only len bytes are written, so a
                // short last chunk of, say, 1000 of 8192 bytes adds no stale data.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void install(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.custom_update_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
