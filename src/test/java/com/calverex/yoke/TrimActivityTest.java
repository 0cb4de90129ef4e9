/*
 * Exercises the trim screen under Robolectric against a real sample clip. A cut removes the
 * selected range and keeps the rest, and save or cancel then decide what happens to the output.
 * The shadowed media retriever reports only the metadata it is given, so each test registers the
 * durations it wants reported for the clip and the output. open waits for the frame strip thread
 * and cut waits for the loading dialog to close, so the assertions see finished work.
 */
package com.calverex.yoke;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.trim.TrimActivity;
import com.calverex.yoke.custom.control.RangeSeekBar;
import com.calverex.yoke.util.sdcard.SDPath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {

    /**
     * Paths of the copied clip and of the file every cut writes.
     */
    private String clip;
    private String output;

    /** A 4 s clip in the video folder, whose length the device reports. */
    @Before
    public void putClipInVideoFolder() throws Exception {
        // External storage is marked mounted before SDPath is asked for the folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clip = SDPath.getSDPath() + "clip.mp4";
        output = SDPath.getSDPath() + "trimclip.mp4";
        new File(clip).getParentFile().mkdirs();
        Files.copy(VideoTrimUtilsTest.sample().toPath(), new File(clip).toPath());
        // The shadow returns only registered metadata, so the clip's 4000 ms must be set for its
        // path.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
    }

    /** Opens the screen (the device will report the cut's length) and lets its frame strip thread finish. */
    private TrimActivity open(Intent intent, String lengthOfCut) throws InterruptedException {
        // The output's length is registered in advance, because the shadow reports no duration for
        // a path that has none registered.
        ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_DURATION, lengthOfCut);
        // Takes a snapshot of the live threads so that those the screen starts can be told apart
        // after setup.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TrimActivity activity = Robolectric.buildActivity(TrimActivity.class, intent).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default Thread-N name are joined, each for up to 5 s,
            // which leaves named threads alone.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
        TestSupport.idle();
        return activity;
    }

    private static EditText field(TrimActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void cut(TrimActivity activity) throws Exception {
        activity.findViewById(R.id.bt_trim).performClick();
        final Dialog loading = ShadowDialog.getLatestDialog();
        // Asserting that the dialog is up first ties the wait to this cut's dialog rather than an
        // older one.
        assertTrue(loading.isShowing());
        TestSupport.waitFor("the cut", () -> !loading.isShowing());
    }

    @Test
    public void cutFromTheListJoinsHeadAndTailAndSaveAddsItToTheList() throws Exception {
        MainActivity main = RecordActivityTest.startMainWithLocalList();
        TestSupport.chooseSheetItem((ListView) main.findViewById(R.id.gv_video_list), "剪辑");
        TrimActivity activity = open(shadowOf(main).getNextStartedActivity(), "2000");

        // The end field moves the bar; dragging the start thumb a quarter along fills the start field.
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) ((ViewGroup) activity.findViewById(R.id.ll_RangeSeekBar)).getChildAt(0);
        field(activity, R.id.et_EndTime).setText("3");
        assertEquals(Integer.valueOf(3), bar.getSelectedMaxValue());
        // Converts the 12 dp thumb width to pixels; the values map onto the track between the two
        // half-thumb margins.
        float thumb = 12 * activity.getResources().getDisplayMetrics().density;
        // DOWN lands at the start thumb's centre (value 0), then MOVE and UP land a quarter of the
        // way along the track: a quarter of the 0..4 s range is 1.
        float[] xs = {thumb / 2, thumb / 2 + (bar.getWidth() - thumb) / 4};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Math.min(i, 1) picks positions 0, 1, 1 for DOWN, MOVE and UP.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], xs[Math.min(i, 1)], bar.getHeight() / 2f, 0));
        }
        assertEquals(Integer.valueOf(1), bar.getSelectedMinValue());
        assertEquals("1", field(activity, R.id.et_StartTime).getText().toString());
        // The selection 1..3 lasts two seconds.
        assertTrue(((TextView) activity.findViewById(R.id.tv_trim_selected)).getText().toString().endsWith("00:02"));

        cut(activity);
        // Removing 1..3 from the 4 s clip keeps 0..1 and 3..4, so the output is 2 s long and no
        // intermediate pieces are left behind.
        VideoTrimUtilsTest.assertLength(2, output);
        assertFalse(new File(SDPath.getSDPath() + "trimtrim_1.mp4").exists());
        assertFalse(new File(SDPath.getSDPath() + "trimtrim_2.mp4").exists());

        activity.findViewById(R.id.bt_trim_save).performClick();
        assertTrue(activity.isFinishing());
        // Save finishes the screen and puts the output at the top of the main screen's local list.
        assertEquals(output, RecordActivityTest.topOfLocalList(main).getVideoPath());
    }

    @Test
    public void cutFromStartKeepsTailToEndKeepsHeadEmptyFieldErrsCancelDeletes() throws Exception {
        Intent intent = new Intent().putExtra(TrimActivity.EXTRA_VIDEO_PATH, clip);
        TrimActivity activity = open(intent, "3000");
        cut(activity); // 0..1
        // Removing the first second of 4 leaves 3.
        VideoTrimUtilsTest.assertLength(3, output);
        // Cancel deletes the output and closes the screen.
        activity.findViewById(R.id.bt_trim_cancel).performClick();
        assertFalse(new File(output).exists());
        assertTrue(activity.isFinishing());

        activity = open(intent, "2000");
        field(activity, R.id.et_StartTime).setText("2"); // past the end (1), which moves to 3
        assertEquals("3", field(activity, R.id.et_EndTime).getText().toString());
        // With the end at 4, the cut removes 2..4 and keeps the head 0..2, which is 2 s.
        field(activity, R.id.et_EndTime).setText("4");
        cut(activity);
        VideoTrimUtilsTest.assertLength(2, output);
        // The next cut from 0 reads the trimmed file and writes it again: 0..1 of its 2 s leaves 1 s.
        field(activity, R.id.et_StartTime).setText("0");
        field(activity, R.id.et_EndTime).setText("1");
        cut(activity);
        VideoTrimUtilsTest.assertLength(1, output);
        // Clearing either field sets its error text.
        for (int id : new int[]{R.id.et_StartTime, R.id.et_EndTime}) {
            field(activity, id).setText("");
            assertEquals("空", field(activity, id).getError().toString());
        }
    }

    @Test
    public void failedCutSaysSoAndSaveOnlyCloses() throws Exception {
        // The device reports 0.8 s: cutting the first second leaves nothing.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "800");
        // Both the clip and the output report 800 ms.
        TrimActivity activity = open(new Intent().putExtra(TrimActivity.EXTRA_VIDEO_PATH, clip), "800");
        cut(activity);
        assertEquals("剪辑失败", ShadowToast.getTextOfLatestToast());
        // After a failed cut, save only finishes the screen.
        activity.findViewById(R.id.bt_trim_save).performClick();
        assertTrue(activity.isFinishing());
    }
}
