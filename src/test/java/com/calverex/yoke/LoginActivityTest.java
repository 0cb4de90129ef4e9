/*
 * Robolectric tests of the login screen against the AVUser session. logIn builds a fresh
 * LoginActivity with the firstPageLogin flag, fills both fields, taps the button and idles so the
 * result is delivered. Each test first signs up a user and logs out. It then checks the success
 * path to MainActivity, the toasts for each empty field and for a wrong password, and the links to
 * the password and register screens.
 */
package com.calverex.yoke;

import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.user.LoginActivity;
import com.calverex.yoke.activity.user.RegisterActivity;
import com.calverex.yoke.activity.user.RetrievePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Types the phone and password into a new login screen and taps 登录. */
    static LoginActivity logIn(String phone, String password) {
        // The flag marks a start from the first page; the success test expects MainActivity to be
        // started next.
        Intent intent = new Intent().putExtra("firstPageLogin", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_mobileNumber)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        // Runs the pending work so the sign-in result's toast and finish are visible to the
        // caller.
        TestSupport.idle();
        return activity;
    }

    /** Whether the login screen accepts the phone and password (it finishes on success). */
    static boolean logsIn(String phone, String password) {
        // Package-private, like logIn, so other tests in this package can check credentials
        // through the real screen.
        return logIn(phone, password).isFinishing();
    }

    @Test
    public void rightPasswordSignsInAndOpensMainFromFirstPage() {
        TestSupport.signUp("13800000010", "secret", "tester");
        // signUp leaves the user signed in; logging out makes the login screen do the sign-in
        // itself.
        AVUser.logOut();
        LoginActivity activity = logIn("13800000010", "secret");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A successful sign-in makes this phone's account the current user.
        assertEquals("13800000010", AVUser.getCurrentUser().getMobilePhoneNumber());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefusedAndLinksOpenTheirScreens() {
        TestSupport.signUp("13800000011", "secret", "tester");
        AVUser.logOut();
        // Each empty field is refused with its own toast, before any sign-in is tried.
        logIn("", "secret");
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        logIn("13800000011", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        LoginActivity activity = logIn("13800000011", "wrong");
        // A wrong password shows the service's error text, keeps the screen open and leaves no
        // current user.
        assertEquals("The username and password mismatch.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(AVUser.getCurrentUser());

        activity.findViewById(R.id.tv_login_forget_password).performClick();
        assertEquals(RetrievePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The action bar's right item opens registration and passes firstPageRegister, matching
        // the login screen's own first-page flag.
        activity.findViewById(R.id.tv_actionbar_right).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("firstPageRegister", false));
    }
}
