// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Entry point of the SDK. The "cloud" is in-process: each class is one JSON file (an array of
 * rows in creation order) under {@code <filesDir>/avoscloud/<appId>/}, uploaded files are copied
 * to its {@code files/} folder, and SMS codes are written to the log instead of being sent.
 */
public class AVOSCloud {
    static final String TAG = "AVOSCloud";
    /** Guards every read-modify-write of the store. */
    static final Object LOCK = new Object();

    private static File root;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Phone -> pending code for sign-up or login. */
    static final Map<String, String> SMS_CODES = new HashMap<>();
    /** Phone -> pending code for a password reset. */
    static final Map<String, String> RESET_CODES = new HashMap<>();

    /**
     * Connects to the application's store. Resets everything kept in memory (current user,
     * pending SMS codes, query cache), so the state is the one found on disk.
     */
    public static void initialize(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("appId and appKey are required");
        }
        synchronized (LOCK) {
            root = new File(new File(context.getFilesDir(), "avoscloud"), appId);
            SMS_CODES.clear();
            RESET_CODES.clear();
            AVUser.resetCurrentUser();
            AVQuery.clearCache();
        }
        Log.i(TAG, "initialized app " + appId + ", store at " + root);
    }

    /** Sends (logs) a random 6-digit code to the phone, for signUpOrLoginByMobilePhone. */
    public static void requestSMSCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        AVException error = null;
        try {
            sendCode(SMS_CODES, phone, "verification");
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            callback.internalDone(error);
        }
    }

    /** Makes a code, keeps it for the phone in {@code codes} and "sends" it as a log line. */
    static void sendCode(Map<String, String> codes, String phone, String purpose) throws AVException {
        if (phone == null || !phone.matches("1\\d{10}|\\+\\d{6,15}")) {
            throw new AVException(AVException.INVALID_PHONE_NUMBER, "Invalid phone number.");
        }
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (LOCK) {
            codes.put(phone, code);
        }
        Log.i(TAG, "SMS to " + phone + ": your " + purpose + " code is " + code);
    }

    /** Runs a callback later on the main thread, never inline. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String newObjectId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static File root() {
        if (root == null) {
            throw new IllegalStateException("AVOSCloud.initialize has not been called");
        }
        return root;
    }

    /** Folder of uploaded files. */
    static File filesDir() {
        File dir = new File(root(), "files");
        dir.mkdirs();
        return dir;
    }

    /** All rows of a class, in creation order; empty for a class never saved. */
    static JSONArray readClass(String className) throws AVException {
        try {
            String text = readText(className + ".json");
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (IOException | JSONException e) {
            throw new AVException(AVException.CONNECTION_FAILED, "Cannot read " + className + ": " + e);
        }
    }

    static void writeClass(String className, JSONArray rows) throws AVException {
        try {
            writeText(className + ".json", rows.toString());
        } catch (IOException e) {
            throw new AVException(AVException.CONNECTION_FAILED, "Cannot write " + className + ": " + e);
        }
    }

    /** The row with that objectId, or null. */
    static JSONObject findRow(JSONArray rows, String objectId) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && objectId.equals(row.optString("objectId"))) {
                return row;
            }
        }
        return null;
    }

    /** The id of the signed-in user kept on disk, or null. */
    static String readCurrentUserId() {
        try {
            return readText("currentUser");
        } catch (IOException e) {
            Log.e(TAG, "cannot read the current user", e);
            return null;
        }
    }

    /** Keeps (or with null, forgets) the signed-in user's id on disk. */
    static void writeCurrentUserId(String objectId) {
        try {
            if (objectId == null) {
                new File(root(), "currentUser").delete();
            } else {
                writeText("currentUser", objectId);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write the current user", e);
        }
    }

    /** Text of a store file, or null if it does not exist. */
    private static String readText(String name) throws IOException {
        synchronized (LOCK) {
            File file = new File(root(), name);
            if (!file.exists()) {
                return null;
            }
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /** Replaces a store file (written to a temporary file, then renamed). */
    private static void writeText(String name, String text) throws IOException {
        synchronized (LOCK) {
            File dir = root();
            dir.mkdirs();
            File tmp = new File(dir, name + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(new File(dir, name))) {
                throw new IOException("cannot rename " + tmp);
            }
        }
    }
}
