/*
 * Drives the registration screen under Robolectric through its three panels: phone number, SMS
 * code, then login password. Each step types into a field, clicks that panel's button and drains
 * the main looper so callbacks land before the checks. The SMS code is read back from the log with
 * TestSupport.lastSmsCode. One test follows the successful path to the saved user and the opened
 * main screen; the other feeds each rejected input and checks the toast it raises.
 */
package com.calverex.yoke;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.user.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private RegisterActivity activity;

    /**
     * Sets the field, clicks the button and drains the main looper, so any callbacks the click
     * posts have run before the caller asserts; every step in both tests goes through here.
     */
    private void typeAndClick(int fieldId, String text, int buttonId) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
        activity.findViewById(buttonId).performClick();
        TestSupport.idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void phoneCodeAndPasswordMakeAProfiledUserAndOpenMain() throws Exception {
        // With the firstPageRegister extra, finishing registration is expected to start
        // MainActivity and finish this screen, as the last assertions check.
        Intent intent = new Intent().putExtra("firstPageRegister", true);
        activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        typeAndClick(R.id.et_include_mobileNumber, "13800000020", R.id.bt_include_getCode);
        assertTrue(shown(R.id.ll_input_identifying_code));
        // Advances the paused main looper clock by one second so the delayed countdown tick runs;
        // the resend label then reads 59 and can't be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView again = (TextView) activity.findViewById(R.id.tv_again_get_code);
        assertEquals("重新获取(59)", again.getText().toString());
        assertFalse(again.isClickable());

        // The code is the last six characters of the newest log line that names this phone.
        typeAndClick(R.id.et_include_code, TestSupport.lastSmsCode("13800000020"), R.id.bt_include_next);
        assertTrue(shown(R.id.ll_set_login_password));
        typeAndClick(R.id.et_include_password, "secret", R.id.bt_include_complete);

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Reads the saved user back from the _User table by username, which the test expects to
        // equal the phone, then checks the profile defaults that were filled in.
        AVObject user = new AVQuery<AVObject>("_User").whereEqualTo("username", "13800000020").getFirst();
        assertTrue(user.getString("nickName").startsWith("优课TV"));
        assertEquals("这个人很懒，什么也没有留下", user.getString("introduction"));
        assertNotNull(user.getAVFile("userHead").getUrl());
        assertTrue(LoginActivityTest.logsIn("13800000020", "secret"));
    }

    @Test
    public void badPhoneShortOrWrongCodeAndEmptyPasswordAreRefused() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        typeAndClick(R.id.et_include_mobileNumber, "", R.id.bt_include_getCode);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // Seven digits fail the length check and raise a different toast from the empty field.
        typeAndClick(R.id.et_include_mobileNumber, "1380000", R.id.bt_include_getCode);
        assertEquals("请输入正确的11位手机号码", ShadowToast.getTextOfLatestToast());

        typeAndClick(R.id.et_include_mobileNumber, "13800000021", R.id.bt_include_getCode);
        // Three digits are refused by the local format check, while four digits pass it and get
        // the server's rejection text; after that rejection the code panel stays up and the
        // password panel stays hidden.
        typeAndClick(R.id.et_include_code, "123", R.id.bt_include_next);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        typeAndClick(R.id.et_include_code, "1234", R.id.bt_include_next); // never the six-digit code
        assertEquals("Invalid SMS code.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.ll_input_identifying_code));
        assertFalse(shown(R.id.ll_set_login_password));

        typeAndClick(R.id.et_include_code, TestSupport.lastSmsCode("13800000021"), R.id.bt_include_next);
        typeAndClick(R.id.et_include_password, "", R.id.bt_include_complete);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // An empty password leaves the screen open.
        assertFalse(activity.isFinishing());
    }
}
