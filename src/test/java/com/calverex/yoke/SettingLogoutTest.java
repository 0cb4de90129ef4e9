/*
 * Signs a user up, opens settings and confirms the quit dialog. It then checks that the user is
 * signed out and that the screen switches to its logged-out state: the quit row is gone, the login
 * prompt is shown and the nickname shows the not-logged-in text.
 */
package com.calverex.yoke;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.calverex.yoke.activity.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SettingLogoutTest {

    @Test
    public void confirmingQuitSignsOutAndShowsTheLoginPrompt() {
        TestSupport.signUp("13800000040", "secret", "tester");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView nickName = (TextView) activity.findViewById(R.id.tv_nickName);
        View quitRow = activity.findViewById(R.id.rl_quit_login);
        assertEquals("tester", nickName.getText().toString());
        assertEquals(View.VISIBLE, quitRow.getVisibility());

        quitRow.performClick();
        // The quit row opens an alert whose positive button confirms; idle then runs the work that
        // the confirmation posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertNull(AVUser.getCurrentUser());
        assertEquals(View.GONE, quitRow.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_click_login).getVisibility());
        assertEquals("未登录", nickName.getText().toString());
    }
}
