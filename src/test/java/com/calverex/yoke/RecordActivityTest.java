/*
 * Robolectric tests of the recording screen and its hand-off to the main screen's list. The tests
 * create and destroy the preview by calling the fake surface holder's callbacks, and read the
 * activity's private mCamera and mMediaRecorder fields. A sample MP4 is copied to each recorder's
 * output path, and the main looper's clock is moved to watch the timer. Segments recorded between
 * pauses are expected to be joined in the background into the first segment's file, which save
 * puts at the top of MainActivity's list.
 */
package com.calverex.yoke;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.record.RecordActivity;
import com.calverex.yoke.custom.CameraFocus;
import com.calverex.yoke.entities.BeanLocalVideo;
import com.calverex.yoke.util.sdcard.SDPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom Camera.Parameters shadow below applies to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordActivityTest.ShadowCameraParameters.class)
public class RecordActivityTest {

    /** The device's cameras: Robolectric's, listing supported values; the front one (1) has no scene modes, fixed focus. */
    @Implements(Camera.Parameters.class)
    public static class ShadowCameraParameters extends ShadowCamera.ShadowParameters {
        /**
         * For camera 1 this returns null, not an empty list, so the screen must cope with a camera
         * that reports no scene modes.
         */
        @Implementation
        protected List<String> getSupportedSceneModes() { return ShadowCamera.getLastOpenedCameraId() == 1 ? null : Arrays.asList("auto", "auto_hdr"); }

        /**
         * Only camera 1 reports "fixed" focus; the lens test expects its focus mode not to be
         * continuous-picture.
         */
        @Implementation
        protected List<String> getSupportedFocusModes() { return Arrays.asList(ShadowCamera.getLastOpenedCameraId() == 1 ? "fixed" : "continuous-picture"); }

        /**
         * Single-entry lists, so the values the screen can pick are fixed.
         */
        @Implementation
        protected List<String> getSupportedAntibanding() { return Arrays.asList("auto"); }

        @Implementation
        protected List<String> getSupportedColorEffects() { return Arrays.asList("none"); }
    }

    /** Starts the main screen and waits until its scan has filled the local list. */
    static MainActivity startMainWithLocalList() throws Exception {
        // Storage must be mounted for the list to scan and for recordings to be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The returned ListView is not needed; the call is made only to wait until the list has
        // its adapter.
        TestSupport.localList(main);
        return main;
    }

    static BeanLocalVideo topOfLocalList(MainActivity main) {
        // Row 0 holds the newest entry, where a saved recording is expected.
        return (BeanLocalVideo) ((ListView) main.findViewById(R.id.gv_video_list)).getAdapter().getItem(0);
    }

    /** The device records: the sample lands where the recorder was told to write. */
    private static String deviceRecords(RecordActivity activity) throws Exception {
        // mMediaRecorder is private and null while paused, so this must be called while recording.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
        // The shadow keeps the path given to setOutputFile. The copy puts real MP4 data there for
        // the join to read.
        String path = shadowOf(recorder).getOutputPath();
        // REPLACE_EXISTING overwrites a file already at the path instead of failing.
        Files.copy(VideoTrimUtilsTest.sample().toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    /** The device creates (or destroys) the preview surface. */
    private static void surface(RecordActivity activity, boolean created) {
        // Robolectric's SurfaceView hands out a fake holder, and calling its registered callbacks
        // is how the surface is created or destroyed.
        SurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.sf_record)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
    }

    /** The device creates the preview surface; returns the camera once its preview runs. */
    private static Camera openCamera(RecordActivity activity) throws Exception {
        surface(activity, true);
        // The field is read once the callbacks have run; the preview can start later, so the check
        // waits for it.
        final Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        TestSupport.waitFor("the camera preview", () -> shadowOf(camera).isPreviewing());
        return camera;
    }

    private static void advanceSeconds(int seconds) {
        // This moves only the main looper's clock and runs what falls due.
        // System.currentTimeMillis does not move, which is why some steps below sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void recordPauseResumeJoinsSegmentsAndSaveAddsToTopOfList() throws Exception {
        MainActivity main = startMainWithLocalList();
        // The record button on the list starts RecordActivity, and the started intent is reused to
        // build it.
        main.findViewById(R.id.ib_local_record).performClick();
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        openCamera(activity);

        activity.findViewById(R.id.ib_record).performClick();
        // Lets the recorder start before its output path is read.
        TestSupport.idle();
        String first = deviceRecords(activity);
        assertTrue(first.startsWith(SDPath.getSDPath()) && first.endsWith(".mp4"));
        TextView time = (TextView) activity.findViewById(R.id.tv_record_time);
        // Two looper seconds tick the record timer.
        advanceSeconds(2);
        String shown = time.getText().toString();
        // A second click pauses: the recorder is released and the timer stops.
        activity.findViewById(R.id.ib_record).performClick();
        advanceSeconds(3);
        assertEquals("the timer stops on pause", shown, time.getText().toString());
        assertNull(ReflectionHelpers.getField(activity, "mMediaRecorder"));

        Thread.sleep(1100); // segments are named by the wall clock's second, which the looper's does not move
        // Resuming makes a new recorder with a new segment path.
        activity.findViewById(R.id.ib_record).performClick();
        final String second = deviceRecords(activity);
        assertFalse(second.equals(first));
        advanceSeconds(2);
        assertFalse(shown.equals(time.getText().toString()));
        // Pausing again joins the second segment onto the first, and the appended file is deleted
        // once the join is done.
        activity.findViewById(R.id.ib_record).performClick();
        TestSupport.waitFor("the join", () -> !new File(second).exists());
        // The two joined copies of the sample are expected to last 8 s.
        VideoTrimUtilsTest.assertLength(8, first);

        activity.findViewById(R.id.ib_record_save).performClick();
        // Save finishes the screen, and the first segment's path, now holding the joined video,
        // must top the list.
        assertTrue(activity.isFinishing());
        assertEquals(first, topOfLocalList(main).getVideoPath());
    }

    @Test
    public void resumeAndSaveWhileJoiningKeepEveryPart() throws Exception {
        MainActivity main = startMainWithLocalList();
        // Built without the main screen's intent; the saved recording must still reach the main
        // screen's list.
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        openCamera(activity);
        View record = activity.findViewById(R.id.ib_record);
        String[] parts = new String[3];
        for (int i = 0; i < 3; i++) {
            Thread.sleep(5); // parts are named by the millisecond
            record.performClick();
            parts[i] = deviceRecords(activity);
            record.performClick(); // from the second on, a pause joins while the next part records
        }
        // Save comes while joins may still be running, yet the list already shows parts[0].
        activity.findViewById(R.id.ib_record_save).performClick();
        assertEquals(parts[0], topOfLocalList(main).getVideoPath());
        // Each join deletes the part it appended, so both later parts must disappear.
        TestSupport.waitFor("the joins", () -> !new File(parts[1]).exists() && !new File(parts[2]).exists());
        VideoTrimUtilsTest.assertLength(12.2, parts[0]); // audio runs a little over in each part
    }

    @Test
    public void backgroundWhileRecordingReleasesCameraAndStopsTimer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Camera back = openCamera(activity);
        activity.findViewById(R.id.ib_record).performClick();
        // Destroying the surface while recording must release the camera and stop the timer.
        surface(activity, false);
        assertTrue(shadowOf(back).isReleased());
        TextView time = (TextView) activity.findViewById(R.id.tv_record_time);
        String shown = time.getText().toString();
        advanceSeconds(2);
        assertEquals(shown, time.getText().toString());
        // A new surface must open a new Camera rather than reuse the released one.
        assertFalse(openCamera(activity) == back);
    }

    /** With a Bluetooth headset, recording waits for SCO: the wait holds neither the screen nor, once it closes, a receiver. */
    @Test
    public void scoWaitHoldsNeitherTheScreenNorItsReceiver() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // SCO is reported as usable and A2DP is on, which makes recording wait for the SCO
        // broadcast.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        audio.setBluetoothA2dpOn(true);
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
        openCamera(controller.get());
        controller.get().findViewById(R.id.ib_record).performClick();
        // A disconnected SCO state ends the wait without SCO audio.
        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        // Wall-clock timing: handling the broadcast must return within one second, so the wait
        // does not hold the main thread.
        long start = System.nanoTime();
        controller.get().sendBroadcast(sco);
        TestSupport.idle();
        assertTrue(System.nanoTime() - start < 1000_000_000L);
        // destroy runs the activity's teardown, after which no receiver may remain registered for
        // the SCO action.
        controller.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(sco));
    }

    @Test
    public void flashLensAndTouchWorkOnThePreview() throws Exception {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Camera back = openCamera(activity);
        // The shadow gives camera 0 continuous-picture focus, so the screen must pick that mode.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, back.getParameters().getFocusMode());

        // The flash button switches the live parameters between torch and off.
        activity.findViewById(R.id.ib_record_flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        activity.findViewById(R.id.ib_record_flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

        // Switching lenses releases camera 0 and opens and previews camera 1; switching back
        // releases camera 1.
        activity.findViewById(R.id.ib_record_switchLens).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        Camera front = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(shadowOf(front).isPreviewing());
        assertFalse(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(front.getParameters().getFocusMode()));
        activity.findViewById(R.id.ib_record_switchLens).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());

        // The focus marker is added as the last child of this root.
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.camera_focus_rootView);
        int children = root.getChildCount();
        // The marker removes itself after a second, so it is counted before the clock moves.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // A touch at (100, 200) must add exactly one CameraFocus view at the end.
        assertEquals(children + 1, root.getChildCount());
        assertTrue(root.getChildAt(children) instanceof CameraFocus);
    }
}
