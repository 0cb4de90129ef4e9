package com.calverex.yoke;

import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordActivityTest.ShadowCameraParameters.class, RecordActivityTest.ShadowPhoneAudioManager.class})
public class RecordActivityTest {

    /** The device's camera: Robolectric's, listing supported values (scene modes, antibanding, effects). */
    @Implements(Camera.Parameters.class)
    public static class ShadowCameraParameters extends ShadowCamera.ShadowParameters {
        @Implementation
        protected List<String> getSupportedSceneModes() { return Arrays.asList("auto", "auto_hdr"); }

        @Implementation
        protected List<String> getSupportedAntibanding() { return Arrays.asList("auto"); }

        @Implementation
        protected List<String> getSupportedColorEffects() { return Arrays.asList("none"); }
    }

    /** The device's audio: like most phones, it offers Bluetooth SCO outside calls, which recording asks for. */
    @Implements(AudioManager.class)
    public static class ShadowPhoneAudioManager extends ShadowAudioManager {
        @Implementation
        protected boolean isBluetoothScoAvailableOffCall() { return true; }
    }

    /** Starts the main screen and waits until its scan has filled the local list. */
    static MainActivity startMainWithLocalList() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.localList(main);
        return main;
    }

    static BeanLocalVideo topOfLocalList(MainActivity main) {
        return (BeanLocalVideo) ((ListView) main.findViewById(R.id.gv_video_list)).getAdapter().getItem(0);
    }

    /** The device records: the sample lands where the recorder was told to write. */
    private static String deviceRecords(RecordActivity activity) throws Exception {
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
        String path = shadowOf(recorder).getOutputPath();
        Files.copy(VideoTrimUtilsTest.sample().toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    /** The device creates the preview surface; returns the camera once its preview runs. */
    private static Camera openCamera(RecordActivity activity) throws Exception {
        SurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.sf_record)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        final Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        TestSupport.waitFor("the camera preview", () -> shadowOf(camera).isPreviewing());
        return camera;
    }

    private static void advanceSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void recordPauseResumeJoinsSegmentsAndSaveAddsToTopOfList() throws Exception {
        MainActivity main = startMainWithLocalList();
        main.findViewById(R.id.ib_local_record).performClick();
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        openCamera(activity);

        activity.findViewById(R.id.ib_record).performClick();
        TestSupport.idle();
        String first = deviceRecords(activity);
        assertTrue(first.startsWith(SDPath.getSDPath()) && first.endsWith(".mp4"));
        TextView time = (TextView) activity.findViewById(R.id.tv_record_time);
        advanceSeconds(2);
        String shown = time.getText().toString();
        activity.findViewById(R.id.ib_record).performClick();
        advanceSeconds(3);
        assertEquals("the timer stops on pause", shown, time.getText().toString());
        assertNull(ReflectionHelpers.getField(activity, "mMediaRecorder"));

        Thread.sleep(1100); // segments are named by the wall clock's second, which the looper's does not move
        activity.findViewById(R.id.ib_record).performClick();
        final String second = deviceRecords(activity);
        assertFalse(second.equals(first));
        advanceSeconds(2);
        assertFalse(shown.equals(time.getText().toString()));
        activity.findViewById(R.id.ib_record).performClick();
        TestSupport.waitFor("the join", () -> !new File(second).exists());
        VideoTrimUtilsTest.assertLength(8, first);

        activity.findViewById(R.id.ib_record_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(first, topOfLocalList(main).getVideoPath());
    }

    @Test
    public void flashLensAndTouchWorkOnThePreview() throws Exception {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Camera back = openCamera(activity);

        activity.findViewById(R.id.ib_record_flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        activity.findViewById(R.id.ib_record_flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

        activity.findViewById(R.id.ib_record_switchLens).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        Camera front = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(shadowOf(front).isPreviewing());
        activity.findViewById(R.id.ib_record_switchLens).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());

        ViewGroup root = (ViewGroup) activity.findViewById(R.id.camera_focus_rootView);
        int children = root.getChildCount();
        // The marker removes itself after a second, so it is counted before the clock moves.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertEquals(children + 1, root.getChildCount());
        assertTrue(root.getChildAt(children) instanceof CameraFocus);
    }
}
