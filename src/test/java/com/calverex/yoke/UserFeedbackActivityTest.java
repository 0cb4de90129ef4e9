/*
 * Robolectric tests for the three-page feedback screen: submit (page 0), the user's own feedback
 * (page 1) and everyone's feedback (page 2). Before each test a user is signed up with a head
 * file. The feedback helper saves top-level rows (parentId "NULL") and replies (parentId set to a
 * row's objectId). Pages are found through the fragment tags the pager's adapter gives them. The
 * tests check validation on submit, ordering, replies nested under their parent, the reply bar, a
 * failed reply, pull-to-refresh without duplicates and restoring the screen when it is recreated.
 */
package com.calverex.yoke;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.calverex.yoke.activity.setting.UserFeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackActivityTest {

    /**
     * Saved as the author of the user's own rows; page 1 must list only rows with this author.
     */
    private static final String PHONE = "13800000008";

    private AVUser user;

    /** A signed-in user with the default head file, as RegisterActivity leaves one. */
    @Before
    public void signInWithHead() throws Exception {
        user = TestSupport.signUp(PHONE, "secret", "tester");
        // Writes a three-byte head file to the cache dir and saves it on the user, so a submitted
        // row can be checked against its URL.
        File head = new File(RuntimeEnvironment.getApplication().getCacheDir(), "defaultHead.jpg");
        FileOutputStream out = new FileOutputStream(head);
        out.write(new byte[]{1, 2, 3});
        out.close();
        user.put("userHead", AVFile.withFile("defaultHead.jpg", head));
        user.save();
    }

    @Test
    public void submitChecksEmptyTextSavesFeedbackAndCountsCharactersLeft() throws Exception {
        UserFeedbackActivity activity = start();
        View submitPage = page(activity, 0);
        EditText text = (EditText) submitPage.findViewById(R.id.et_submit_feedback);
        Button submit = (Button) submitPage.findViewById(R.id.bt_feedback_submit);
        TextView left = (TextView) submitPage.findViewById(R.id.tv_submit_feedback_size);

        // Submitting empty text only shows a toast and saves no row.
        submit.performClick();
        TestSupport.idle();
        assertEquals("先说点什么吧(*^__^*) ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new AVQuery<>("feedback").find().size());

        text.setText("很好用");
        // Three characters typed leave "197", that is, a limit of 200 counted in characters.
        assertEquals("197", left.getText().toString());
        submit.performClick();
        TestSupport.idle();
        assertEquals("提交成功o(∩_∩)o ", ShadowToast.getTextOfLatestToast());
        // A successful submit clears the text box.
        assertEquals("", text.getText().toString());
        List<AVObject> rows = new AVQuery<>("feedback").find();
        assertEquals(1, rows.size());
        AVObject row = rows.get(0);
        assertEquals("很好用", row.getString("content"));
        assertEquals(PHONE, row.getString("author"));
        assertEquals("tester", row.getString("username"));
        // A new submission is top-level, so its parentId is "NULL".
        assertEquals("NULL", row.getString("parentId"));
        assertEquals(user.getAVFile("userHead").getUrl(), row.getString("userHeadUrl"));
    }

    @Test
    public void myPageListsOwnFeedbackAndOtherPageEveryonesNewestFirstWithReplies() throws Exception {
        String first = feedback(PHONE, "tester", "第一条", "NULL");
        feedback("13800000099", "someone", "别人的", "NULL");
        feedback(PHONE, "tester", "第二条", "NULL");
        // A reply to the first row, which must appear under that row rather than as a row of its
        // own.
        feedback("13800000099", "someone", "收到", first);

        UserFeedbackActivity activity = start();
        ListView mine = list(page(activity, 1));
        // Page 1 holds only the user's two top-level rows, newest first. The reply is nested and
        // reads "someone 回复 tester：收到".
        assertEquals(2, mine.getAdapter().getCount());
        assertEquals("第二条", content(row(mine, 0)));
        assertEquals("第一条", content(row(mine, 1)));
        assertEquals(0, replies(row(mine, 0)).getChildCount());
        assertEquals("someone 回复 tester：收到", ((TextView) replies(row(mine, 1)).getChildAt(0)).getText().toString());

        ListView others = list(page(activity, 2));
        // Page 2 holds all three top-level rows, newest first, and the oldest carries the one
        // reply.
        assertEquals(3, others.getAdapter().getCount());
        assertEquals("第二条", content(row(others, 0)));
        assertEquals("别人的", content(row(others, 1)));
        assertEquals("someone", ((TextView) row(others, 1).findViewById(R.id.tv_comment_nickname)).getText().toString());
        assertEquals(1, replies(row(others, 2)).getChildCount());
    }

    @Test
    public void replyButtonOpensBarAndSendingSavesReplyUnderThatRow() throws Exception {
        feedback("13800000099", "someone", "旧的", "NULL");
        String target = feedback("13800000099", "someone", "新的", "NULL");
        UserFeedbackActivity activity = start();
        View othersPage = page(activity, 2);
        ListView others = list(othersPage);
        View bar = othersPage.findViewById(R.id.ll_reply_parent);
        assertEquals(View.GONE, bar.getVisibility());

        // Row 0 is the newest row, "新的", so the reply must be saved under target.
        row(others, 0).findViewById(R.id.bt_comment_reply).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((EditText) othersPage.findViewById(R.id.commentEdit)).setText("谢谢");
        othersPage.findViewById(R.id.bt_reply_send).performClick();
        TestSupport.idle();

        assertEquals(View.GONE, bar.getVisibility());
        // The reply is found by its parentId. replyTarget is the nickname of the target row, and
        // username is that of the signed-in user.
        AVObject saved = new AVQuery<>("feedback").whereEqualTo("parentId", target).getFirst();
        assertNotNull(saved);
        assertEquals("谢谢", saved.getString("content"));
        assertEquals("someone", saved.getString("replyTarget"));
        assertEquals("tester", saved.getString("username"));
        assertEquals("tester 回复 someone：谢谢", ((TextView) replies(row(others, 0)).getChildAt(0)).getText().toString());
        // The older row stays without replies.
        assertEquals(0, replies(row(others, 1)).getChildCount());
    }

    @Test
    public void aFailedReplyKeepsItsTextInTheOpenBarAndSaysSo() throws Exception {
        feedback("13800000099", "someone", "旧的", "NULL");
        UserFeedbackActivity activity = start();
        View othersPage = page(activity, 2);
        row(list(othersPage), 0).findViewById(R.id.bt_comment_reply).performClick();
        TestSupport.idle();
        EditText edit = (EditText) othersPage.findViewById(R.id.commentEdit);
        edit.setText("谢谢");
        // An unreadable store makes the save fail.
        new FileOutputStream(new File(activity.getFilesDir(),
                "avoscloud/" + activity.getString(R.string.avos_app_id) + "/feedback.json")).close();
        // The failed save must keep the typed text, show a toast starting with "回复失败" and leave
        // the bar open.
        othersPage.findViewById(R.id.bt_reply_send).performClick();
        TestSupport.idle();
        assertEquals("谢谢", edit.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("回复失败"));
        assertEquals(View.VISIBLE, othersPage.findViewById(R.id.ll_reply_parent).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsWithoutDuplicates() throws Exception {
        feedback(PHONE, "tester", "第一条", "NULL");
        UserFeedbackActivity activity = start();
        View myPage = page(activity, 1);
        ListView mine = list(myPage);
        assertEquals(1, mine.getAdapter().getCount());
        feedback(PHONE, "tester", "第二条", "NULL");

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) myPage.findViewById(R.id.refresh_feedback);
        // Sets the refreshing state and calls the private listener directly, as a pull would.
        refresh.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        // The list hears of the new rows before any reply query answers.
        for (int i = 0; i < 9 && mine.getAdapter().getCount() < 2; i++) {
            // Runs at most 9 main-looper tasks and stops once the adapter shows two rows, so the
            // count is checked before the later reply queries run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2, mine.getCount());
        TestSupport.idle();
        assertEquals(2, mine.getAdapter().getCount());
        assertEquals("第二条", content(row(mine, 0)));
        // After the reload the spinner is turned off.
        assertFalse(refresh.isRefreshing());
        // A second refresh with no new rows must still give two rows, not duplicates.
        listener.onRefresh();
        TestSupport.idle();
        assertEquals(2, mine.getAdapter().getCount());
    }

    @Test
    public void pagesComeBackWhenTheScreenIsRecreated() throws Exception {
        feedback(PHONE, "tester", "第一条", "NULL");
        // The screen is recreated after setup, and its pages must show the saved row again after
        // idling.
        UserFeedbackActivity activity = Robolectric.buildActivity(UserFeedbackActivity.class).setup().recreate().get();
        TestSupport.idle();
        assertEquals("第一条", content(row(list(page(activity, 1)), 0)));
    }

    private UserFeedbackActivity start() {
        UserFeedbackActivity activity = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** The view of the pager's page at index (0 submit, 1 mine, 2 others). */
    private static View page(UserFeedbackActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_feedback);
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so the fragment for index is found by that tag.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + index).getView();
    }

    private static ListView list(View page) {
        return (ListView) page.findViewById(R.id.commentList);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view (no view to reuse) straight from the adapter, so no scrolling or
        // layout is needed.
        return list.getAdapter().getView(position, null, list);
    }

    private static String content(View row) {
        return ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString();
    }

    private static LinearLayout replies(View row) {
        return (LinearLayout) row.findViewById(R.id.ll_comment_replies);
    }

    /** Saves a feedback row (parentId "NULL") or a reply (parentId = a row's objectId). */
    private static String feedback(String author, String nickname, String content, String parentId) throws Exception {
        AVObject row = new AVObject("feedback");
        row.put("author", author);
        row.put("username", nickname);
        row.put("content", content);
        row.put("parentId", parentId);
        // Every reply gets replyTarget "tester", so reply text reads "<nickname> 回复
        // tester：<content>".
        if (!"NULL".equals(parentId)) {
            row.put("replyTarget", "tester");
        }
        row.save();
        return row.getObjectId();
    }
}
