package com.calverex.yoke;

import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;

import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the tests: running the main looper, reading the SMS code that the cloud
 * stand-in logs, and signing a user up the way RegisterActivity does.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The code in the newest log line of the cloud stand-in that names the phone. */
    public static String lastSmsCode(String phone) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AVOSCloud");
        for (int i = logs.size() - 1; i >= 0; i--) {
            String msg = logs.get(i).msg;
            if (msg.contains(phone)) {
                return msg.substring(msg.length() - 6);
            }
        }
        throw new AssertionError("no SMS code was sent to " + phone);
    }

    /** Signs up (or in) the phone by SMS code, sets the password and a nickname; the user is current. */
    public static AVUser signUp(String phone, String password, String nickName) {
        AVOSCloud.requestSMSCodeInBackground(phone, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
            }
        });
        idle();
        final AVUser[] user = new AVUser[1];
        AVUser.signUpOrLoginByMobilePhoneInBackground(phone, lastSmsCode(phone), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                user[0] = avUser;
            }
        });
        idle();
        assertNotNull(user[0]);
        user[0].put("password", password);
        user[0].put("nickName", nickName);
        user[0].saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
            }
        });
        idle();
        return AVUser.getCurrentUser();
    }
}
