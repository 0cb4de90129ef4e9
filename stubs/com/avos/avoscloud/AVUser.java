// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * A user: a row of "_User" with username, mobilePhoneNumber and a password kept as a SHA-256
 * hash that is never read back. The signed-in user is remembered on disk until logOut.
 */
public class AVUser extends AVObject {
    static final String CLASS_NAME = "_User";

    private static AVUser currentUser;
    private static boolean currentUserLoaded;

    public AVUser() {
        super(CLASS_NAME);
    }

    /** The signed-in user, or null; the same instance until logOut or another login. */
    public static AVUser getCurrentUser() {
        synchronized (AVOSCloud.LOCK) {
            if (!currentUserLoaded) {
                currentUserLoaded = true;
                String id = AVOSCloud.readCurrentUserId();
                try {
                    currentUser = id == null ? null : (AVUser) byField("objectId", id);
                } catch (AVException e) {
                    currentUser = null;
                }
            }
            return currentUser;
        }
    }

    public static void logOut() {
        setCurrentUser(null);
    }

    public String getUsername() {
        return getString("username");
    }

    public String getEmail() {
        return getString("email");
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    /** Like AVObject.put; "password" sets the password (stored hashed) for the next save. */
    @Override
    public void put(String key, Object value) {
        if ("password".equals(key) && value != null) {
            value = hash(value.toString());
        }
        super.put(key, value);
    }

    /** Saves changes of a signed-up user; a new user must use signUpInBackground. */
    @Override
    public void save() throws AVException {
        if (getObjectId() == null) {
            throw new AVException(AVException.MUST_CREATE_USER_THROUGH_SIGNUP, "A user must be created through sign up.");
        }
        saveRow();
        synchronized (AVOSCloud.LOCK) {
            if (currentUser != null && currentUser != this && getObjectId().equals(currentUser.getObjectId())) {
                currentUser.data.clear();
                currentUser.data.putAll(data);
            }
        }
    }

    /**
     * Creates the user (username and password needed, username not taken) and signs it in; for a
     * user that already exists this saves its changes.
     */
    public void signUpInBackground(SignUpCallback callback) {
        AVException error = null;
        try {
            if (getObjectId() != null) {
                save();
            } else {
                String username = getUsername();
                if (username == null || username.isEmpty()) {
                    throw new AVException(AVException.USERNAME_MISSING, "Username is missing or empty.");
                }
                if (get("password") == null) {
                    throw new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty.");
                }
                synchronized (AVOSCloud.LOCK) {
                    if (byField("username", username) != null) {
                        throw new AVException(AVException.USERNAME_TAKEN, "Username has already been taken.");
                    }
                    saveRow();
                }
                setCurrentUser(this);
            }
        } catch (AVException e) {
            error = e;
        }
        // The callback runs right here on the calling thread, after the work has already finished.
        // In the LeanCloud SDK, the InBackground methods do their work off the calling thread and
        // deliver the callback later on the main thread.
        if (callback != null) {
            callback.internalDone(error);
        }
    }

    /** Logs in by username and password. */
    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            JSONObject row = rowByField("username", username);
            if (row == null) {
                throw new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user.");
            }
            String stored = row.getJSONObject("data").optString("password", null);
            if (password == null || stored == null || !stored.equals(hash(password))) {
                throw new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch.");
            }
            user = (AVUser) fromRow(CLASS_NAME, row);
            setCurrentUser(user);
        } catch (AVException | JSONException e) {
            error = e instanceof AVException ? (AVException) e
                    : new AVException(AVException.CONNECTION_FAILED, "Bad user row: " + e);
        }
        if (callback != null) {
            callback.internalDone(user, error);
        }
    }

    /**
     * Checks the code sent by AVOSCloud.requestSMSCodeInBackground, then logs in the user with
     * that phone, creating it (username = phone) if there is none.
     */
    public static void signUpOrLoginByMobilePhoneInBackground(String phone, String smsCode, LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            synchronized (AVOSCloud.LOCK) {
                takeCode(AVOSCloud.SMS_CODES, phone, smsCode);
                user = (AVUser) byField("mobilePhoneNumber", phone);
                if (user == null) {
                    user = new AVUser();
                    user.put("username", phone);
                    user.put("mobilePhoneNumber", phone);
                    user.put("mobilePhoneVerified", true);
                    user.saveRow();
                }
            }
            setCurrentUser(user);
        } catch (AVException e) {
            user = null;
            error = e;
        }
        if (callback != null) {
            callback.internalDone(user, error);
        }
    }

    /** Sends (logs) a reset code to the phone of an existing user. */
    public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        AVException error = null;
        try {
            if (byField("mobilePhoneNumber", phone) == null) {
                throw new AVException(AVException.USER_MOBILEPHONE_NOT_FOUND, "Could not find user with the mobile phone number.");
            }
            AVOSCloud.sendCode(AVOSCloud.RESET_CODES, phone, "password reset");
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            callback.internalDone(error);
        }
    }

    /** Sets a new password on the user whose phone was sent this reset code. */
    public static void resetPasswordBySmsCodeInBackground(String smsCode, String newPassword, UpdatePasswordCallback callback) {
        AVException error = null;
        try {
            if (newPassword == null || newPassword.isEmpty()) {
                throw new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty.");
            }
            synchronized (AVOSCloud.LOCK) {
                String phone = null;
                for (Map.Entry<String, String> entry : AVOSCloud.RESET_CODES.entrySet()) {
                    if (entry.getValue().equals(smsCode)) {
                        phone = entry.getKey();
                    }
                }
                takeCode(AVOSCloud.RESET_CODES, phone, smsCode);
                AVUser user = (AVUser) byField("mobilePhoneNumber", phone);
                if (user == null) {
                    throw new AVException(AVException.USER_MOBILEPHONE_NOT_FOUND, "Could not find user with the mobile phone number.");
                }
                user.put("password", newPassword);
                user.save();
            }
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            callback.internalDone(error);
        }
    }

    /** Drops the password hash, which the cloud never returns. */
    @Override
    void load(JSONObject row) {
        super.load(row);
        data.remove("password");
    }

    /** Uses up the code pending for the phone, or fails if it is not that code. */
    private static void takeCode(Map<String, String> codes, String phone, String code) throws AVException {
        if (phone == null || code == null || !code.equals(codes.get(phone))) {
            throw new AVException(AVException.INVALID_SMS_CODE, "Invalid SMS code.");
        }
        codes.remove(phone);
    }

    private static JSONObject rowByField(String field, String value) throws AVException {
        JSONArray rows = AVOSCloud.readClass(CLASS_NAME);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || value == null) {
                continue;
            }
            JSONObject data = row.optJSONObject("data");
            String actual = "objectId".equals(field) ? row.optString("objectId") : data == null ? null : data.optString(field, null);
            if (value.equals(actual)) {
                return row;
            }
        }
        return null;
    }

    private static AVObject byField(String field, String value) throws AVException {
        JSONObject row = rowByField(field, value);
        return row == null ? null : fromRow(CLASS_NAME, row);
    }

    private static void setCurrentUser(AVUser user) {
        synchronized (AVOSCloud.LOCK) {
            currentUser = user;
            currentUserLoaded = true;
            AVOSCloud.writeCurrentUserId(user == null ? null : user.getObjectId());
        }
    }

    static void resetCurrentUser() {
        synchronized (AVOSCloud.LOCK) {
            currentUser = null;
            currentUserLoaded = false;
        }
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
