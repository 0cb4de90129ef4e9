// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

/**
 * An error reported by the cloud, with LeanCloud's numeric code and a message.
 */
public class AVException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The store could not be read or written (LeanCloud: connection failed). */
    public static final int CONNECTION_FAILED = 100;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int INVALID_PHONE_NUMBER = 127;
    public static final int USERNAME_MISSING = 200;
    public static final int PASSWORD_MISSING = 201;
    public static final int USERNAME_TAKEN = 202;
    public static final int MUST_CREATE_USER_THROUGH_SIGNUP = 207;
    public static final int USERNAME_PASSWORD_MISMATCH = 210;
    public static final int USER_DOESNOT_EXIST = 211;
    public static final int USER_MOBILEPHONE_NOT_FOUND = 213;
    public static final int INVALID_SMS_CODE = 603;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "AVException{code=" + code + ", message=" + getMessage() + "}";
    }
}
