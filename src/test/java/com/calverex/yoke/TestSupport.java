package com.calverex.yoke;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.calverex.yoke.activity.MainActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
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

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** The main screen's local list once its scan, on a worker thread, has given it an adapter. */
    public static ListView localList(MainActivity main) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.gv_video_list);
        waitFor("the local list", () -> list.getAdapter() != null);
        return list;
    }

    /** Taps the list's first row; returns the items (and dividers) of the action sheet it opens. */
    public static LinearLayout sheetOfFirstRow(ListView list) {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_action_sheet_items);
    }

    /** Taps the list's first row, then the item of its action sheet that reads label. */
    public static void chooseSheetItem(ListView list, String label) {
        LinearLayout items = sheetOfFirstRow(list);
        for (int i = 0; i < items.getChildCount(); i += 2) {
            if (label.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no sheet item " + label);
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
