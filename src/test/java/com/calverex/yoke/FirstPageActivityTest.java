/*
 * Robolectric tests of the first screen. With no signed-in user, the sign-in and register buttons
 * are visible, the try button starts MainActivity, and sign-in starts a screen carrying the
 * firstPageLogin flag. With a user signed up through TestSupport, the screen starts MainActivity
 * on its own and finishes.
 */
package com.calverex.yoke;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.calverex.yoke.activity.FirstPageActivity;
import com.calverex.yoke.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstPageActivityTest {

    @Test
    public void withoutUserShowsThreeButtonsAndTryOpensMain() {
        // setup() runs create, start and resume, so the buttons are laid out and their listeners
        // are set before any click.
        FirstPageActivity activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        Button login = (Button) activity.findViewById(R.id.bt_first_page_signIn);
        Button register = (Button) activity.findViewById(R.id.bt_first_page_register);
        Button test = (Button) activity.findViewById(R.id.bt_first_page_test);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, register.getVisibility());

        // getNextStartedActivity takes the oldest recorded start, so each click is checked before
        // the next click records another.
        test.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        login.performClick();
        next = shadowOf(activity).getNextStartedActivity();
        // LoginActivityTest starts the login screen with this same extra.
        assertTrue(next.getBooleanExtra("firstPageLogin", false));
    }

    @Test
    public void signedInUserGoesStraightToMain() {
        // signUp leaves the new user current, and that is the state this test needs at start-up.
        TestSupport.signUp("13800000001", "secret", "tester");
        FirstPageActivity activity = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing is true once the activity has called finish().
        assertTrue(activity.isFinishing());
    }
}
