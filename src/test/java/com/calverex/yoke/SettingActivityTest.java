/*
 * Checks the settings screen under Robolectric. The tests cover its two toggle rows and how they
 * persist in the settingInfo preferences, the cache size label and its clear action, and where
 * each row leads with and without a current user. Navigation is read from the start intents the
 * taps queue, and a fresh screen is built whenever a test needs to see state written earlier.
 */
package com.calverex.yoke;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calverex.yoke.activity.setting.AboutYkActivity;
import com.calverex.yoke.activity.setting.SettingActivity;
import com.calverex.yoke.activity.setting.UserFeedbackActivity;
import com.calverex.yoke.activity.user.LoginActivity;
import com.calverex.yoke.activity.user.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Builds the activity through create, start and resume, so its views are bound before use.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Clicks the row and returns the class of the next queued start intent. getNextStartedActivity
     * removes that intent from the queue, so consecutive calls each see their own tap's intent.
     */
    private static String tapAndNextScreen(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean checked(Activity activity, int toggleId) {
        return ((ToggleButton) activity.findViewById(toggleId)).isChecked();
    }

    @Test
    public void togglesFlipOnRowTapsAndKeepTheirValuesInSettingInfo() {
        SettingActivity activity = open();
        // A fresh install starts with both toggles off.
        assertFalse(checked(activity, R.id.tbt_allow_wifi_play));
        assertFalse(checked(activity, R.id.tbt_auto_play));

        activity.findViewById(R.id.rl_allow_wifi_play).performClick();
        activity.findViewById(R.id.rl_video_auto_play).performClick();
        assertTrue(checked(activity, R.id.tbt_allow_wifi_play));
        assertTrue(checked(activity, R.id.tbt_auto_play));
        // Tapping the Wi-Fi row twice returns it to off, while auto play stays on.
        activity.findViewById(R.id.rl_allow_wifi_play).performClick();
        assertFalse(checked(activity, R.id.tbt_allow_wifi_play));

        SharedPreferences settings = activity.getSharedPreferences("settingInfo", Context.MODE_PRIVATE);
        // Each default passed is the opposite of the expected value, so a missing key fails the
        // check instead of passing by default.
        assertFalse(settings.getBoolean("allowNoWifiPlay", true));
        assertTrue(settings.getBoolean("autoPlay", false));

        // A new instance shows the stored values, so they are read back from the preferences
        // rather than held in memory.
        SettingActivity reopened = open();
        assertFalse(checked(reopened, R.id.tbt_allow_wifi_play));
        assertTrue(checked(reopened, R.id.tbt_auto_play));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolderAndShowsZero() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Writes a 4096-byte file in a nested cache folder, so the size label starts above zero
        // and clearing has to reach subfolders.
        File cached = new File(context.getCacheDir(), "thumbs/cover.jpg");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[4096]);
        out.close();

        SettingActivity activity = open();
        TextView size = (TextView) activity.findViewById(R.id.tv_clear_cache);
        assertNotEquals("0kB", size.getText().toString());

        // Clearing resets the label to 0kB without the looper being drained, and removes the
        // nested file.
        activity.findViewById(R.id.rl_clear_cache).performClick();
        assertEquals("0kB", size.getText().toString());
        assertFalse(cached.exists());
    }

    @Test
    public void rowsOpenLoginWithoutUserAndFeedbackOrUserInfoWithOne() {
        SettingActivity activity = open();
        // With no current user, the nickname label keeps its resource default and both the
        // feedback and login rows lead to the login screen; the about row opens its screen either
        // way.
        assertEquals(activity.getString(R.string.txt_nickName),
                ((TextView) activity.findViewById(R.id.tv_nickName)).getText().toString());
        assertEquals(LoginActivity.class.getName(), tapAndNextScreen(activity, R.id.rl_feedback));
        assertEquals(LoginActivity.class.getName(), tapAndNextScreen(activity, R.id.rl_click_login));
        assertEquals(AboutYkActivity.class.getName(), tapAndNextScreen(activity, R.id.rl_about_yk));

        // signUp leaves the new user current, so the freshly built screen shows that nickname and
        // routes the feedback and login rows to the signed-in screens.
        TestSupport.signUp("13800000004", "secret", "setter");
        activity = open();
        assertEquals("setter", ((TextView) activity.findViewById(R.id.tv_nickName)).getText().toString());
        assertEquals(UserFeedbackActivity.class.getName(), tapAndNextScreen(activity, R.id.rl_feedback));
        assertEquals(UserInfoActivity.class.getName(), tapAndNextScreen(activity, R.id.rl_click_login));
    }
}
