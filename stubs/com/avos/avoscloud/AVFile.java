// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file in the cloud. Uploading copies the local file into the store's files folder; the url is
 * then a file:// URL of that copy, which java.net.URL, Picasso and MediaPlayer can open.
 */
public class AVFile {
    private final String name;
    private final File source;
    private int size;
    private String objectId;
    private String url;
    /** True from an upload until its callbacks have run; cancel() aborts it in that window. */
    private volatile boolean pending;
    private volatile boolean cancelled;

    private AVFile(String name, File source) throws FileNotFoundException {
        if (!source.isFile()) {
            throw new FileNotFoundException(source.getAbsolutePath());
        }
        this.name = name;
        this.source = source;
        this.size = (int) source.length();
    }

    /** A file already in the cloud, as read back from a stored object. */
    AVFile(String objectId, String name, String url, int size) {
        this.name = name;
        this.source = null;
        this.objectId = objectId;
        this.url = url;
        this.size = size;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath) throws FileNotFoundException {
        return new AVFile(name, new File(absoluteLocalFilePath));
    }

    public static AVFile withFile(String name, File file) throws FileNotFoundException {
        return new AVFile(name, file);
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    /** Size in bytes. */
    public int getSize() {
        return size;
    }

    /** The file:// URL of the uploaded copy, or null before the upload. */
    public String getUrl() {
        return url;
    }

    /**
     * URL of an image thumbnail of width x height: scaled to fit inside when scaleToFit,
     * otherwise scaled to cover and cut to the centre. Made once and kept beside the file; a file
     * that is not an image gives its own url.
     */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        if (url == null) {
            return null;
        }
        File stored = new File(Uri.parse(url).getPath());
        File thumb = new File(stored.getParentFile(),
                objectId + "_" + (scaleToFit ? "fit" : "crop") + width + "x" + height + ".jpg");
        if (thumb.exists()) {
            return Uri.fromFile(thumb).toString();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(stored.getAbsolutePath());
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return url;
        }
        Bitmap result;
        if (scaleToFit) {
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            result = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } else {
            result = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        try {
            OutputStream out = new FileOutputStream(thumb);
            try {
                result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            thumb.delete();
            return url;
        }
        return Uri.fromFile(thumb).toString();
    }

    /**
     * Uploads the file (nothing to do if it already has a url), then reports the copy's
     * progress, ending at 100, and the result, all later on the main thread.
     */
    public void saveInBackground(final SaveCallback callback, final ProgressCallback progressCallback) {
        List<Integer> steps = new ArrayList<>();
        AVException error = null;
        boolean uploaded = false;
        try {
            uploaded = store(steps);
        } catch (AVException e) {
            error = e;
        }
        if (steps.isEmpty() || steps.get(steps.size() - 1) != 100) {
            steps.add(100);
        }
        final AVException result = error;
        pending = uploaded;
        cancelled = false;
        if (error == null) {
            for (final Integer step : steps) {
                AVOSCloud.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && progressCallback != null) {
                            progressCallback.done(step);
                        }
                    }
                });
            }
        }
        AVOSCloud.post(new Runnable() {
            @Override
            public void run() {
                pending = false;
                if (!cancelled && callback != null) {
                    callback.done(result);
                }
            }
        });
    }

    /**
     * Aborts an upload whose callbacks have not run yet: its copy is removed, the file has no
     * url again and no further callback is made. Does nothing once the upload has finished.
     */
    public void cancel() {
        if (pending && url != null) {
            cancelled = true;
            pending = false;
            new File(Uri.parse(url).getPath()).delete();
            url = null;
            objectId = null;
        }
    }

    /**
     * Copies the local file into the store unless it is there already, adding each new whole
     * percentage copied to steps (when not null). Returns whether a copy was made.
     */
    boolean store(List<Integer> steps) throws AVException {
        synchronized (this) {
            if (url != null) {
                return false;
            }
            String id = AVOSCloud.newObjectId();
            String fileName = source.getName();
            int dot = fileName.lastIndexOf('.');
            File target = new File(AVOSCloud.filesDir(), dot > 0 ? id + fileName.substring(dot) : id);
            try {
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target);
                try {
                    long total = source.length();
                    long copied = 0;
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        copied += n;
                        int percent = total > 0 ? (int) Math.min(100, copied * 100 / total) : 100;
                        if (steps != null && (steps.isEmpty() || steps.get(steps.size() - 1) < percent)) {
                            steps.add(percent);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                target.delete();
                throw new AVException(AVException.CONNECTION_FAILED, "Upload of " + name + " failed: " + e);
            }
            size = (int) target.length();
            objectId = id;
            url = Uri.fromFile(target).toString();
            return true;
        }
    }

    @Override
    public String toString() {
        return "AVFile{name=" + name + ", url=" + url + "}";
    }
}
