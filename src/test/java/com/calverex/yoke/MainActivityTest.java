/*
 * Robolectric tests of MainActivity's bottom menu and back key. Tapping a menu entry moves the
 * ViewPager, highlights that entry's text and greys the others, and shows the action bar title
 * only on the first page. The second page's entries open the uploaded and settings screens. The
 * back key must be pressed twice within two seconds to finish the activity, and a slower second
 * press counts as a new first press.
 */
package com.calverex.yoke;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.setting.SettingActivity;
import com.calverex.yoke.activity.uploaded.UpLoadedActivity;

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
public class MainActivityTest {

    private static void tapMenu(GridView menu, int position) {
        // performItemClick passes the position as both position and id; idle then runs any work
        // the listener posted.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        TestSupport.idle();
    }

    private static int menuTextColor(GridView menu, int position) {
        // A fresh row from the adapter shows the colour state the adapter holds, so it reflects
        // the selection without the on-screen row.
        View row = menu.getAdapter().getView(position, null, menu);
        return ((TextView) row.findViewById(R.id.tv_bottomMenu)).getCurrentTextColor();
    }

    private static boolean titleShown(MainActivity activity) {
        // Only the DISPLAY_SHOW_TITLE bit of the display options is tested.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
    }

    @Test
    public void bottomMenuSwitchesPageHighlightAndTitleAndMineOpensItsEntries() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage is not mounted here: the local list is empty, not crashed.
        assertEquals(0, TestSupport.localList(activity).getAdapter().getCount());
        GridView menu = (GridView) activity.findViewById(R.id.touchGridView);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Colours are compared as resolved ARGB ints with the menu text's current colour.
        int highlight = activity.getResources().getColor(R.color.colorPrimaryLight);
        int plain = activity.getResources().getColor(R.color.gray_light);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(highlight, menuTextColor(menu, 0));
        assertTrue(titleShown(activity));

        // Page 1 is the page whose entries are clicked below.
        tapMenu(menu, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(highlight, menuTextColor(menu, 1));
        assertEquals(plain, menuTextColor(menu, 0));
        assertFalse(titleShown(activity));

        // Page 1 is showing, so its entries can be reached through the activity's view tree.
        activity.findViewById(R.id.rl_mine_uploaded).performClick();
        assertEquals(UpLoadedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.rl_mine_setting).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapMenu(menu, 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(highlight, menuTextColor(menu, 0));
        assertTrue(titleShown(activity));
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press is consumed and only shows the exit hint.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The screen reads the wall clock (System.currentTimeMillis), so real time has to pass.
        Thread.sleep(2100);
        // More than two seconds after the last press, so this counts as a first press again:
        // another hint, and no finish.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        // Two hints so far, one for each press that did not finish.
        assertEquals(2, ShadowToast.shownToastCount());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Within two seconds of the previous press, so the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
