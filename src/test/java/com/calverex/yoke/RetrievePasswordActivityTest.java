/*
 * Resets a registered phone's password through the retrieve screen. A user is signed up and logged
 * out, an SMS code is requested and read from the log, and the code is submitted with a new
 * password. The checks then expect the login screen to be opened and this one to be finishing, the
 * old password to be refused and the new one to be accepted.
 */
package com.calverex.yoke;

import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.calverex.yoke.activity.user.LoginActivity;
import com.calverex.yoke.activity.user.RetrievePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RetrievePasswordActivityTest {

    @Test
    public void smsCodeAndNewPasswordOpenLoginAndReplaceThePassword() {
        TestSupport.signUp("13800000030", "oldSecret", "tester");
        // Logging out clears the current user that signUp leaves behind.
        AVUser.logOut();
        RetrievePasswordActivity activity = Robolectric.buildActivity(RetrievePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_include_mobileNumber)).setText("13800000030");
        activity.findViewById(R.id.bt_include_getCode).performClick();
        TestSupport.idle();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // Requesting the code reveals the panel that holds the code and password fields.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_include_retrieve_password).getVisibility());

        ((EditText) activity.findViewById(R.id.et_include_code)).setText(TestSupport.lastSmsCode("13800000030"));
        ((EditText) activity.findViewById(R.id.et_include_password)).setText("newSecret");
        activity.findViewById(R.id.bt_include_complete).performClick();
        // Drains the looper so the reset callback has started the next screen before
        // getNextStartedActivity is read.
        TestSupport.idle();

        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(LoginActivityTest.logsIn("13800000030", "oldSecret"));
        assertTrue(LoginActivityTest.logsIn("13800000030", "newSecret"));
    }
}
