/*
 * Checks the video player activity under Robolectric. openPlayer writes a 3072-byte file into
 * PaiKe/Video with storage reported as mounted, and sets the file's modification time. It gives
 * the file a 65000 ms duration through the metadata shadow and starts the activity with the path
 * and file name as extras. The tests then share controller and activity, driving the VideoView
 * shadow, the play/pause and fullscreen buttons, the seek bar and the back key. turnDevice
 * completes each requested rotation.
 */
package com.calverex.yoke;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calverex.yoke.activity.VideoOperation;
import com.calverex.yoke.fragment.FragmentLocalVideoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoOperationTest {

    private File video;
    private ActivityController<VideoOperation> controller;
    private VideoOperation activity;

    /** Opens the player on a 3 KB, 65 s video in PaiKe/Video, as the list's 播放 does. */
    @Before
    public void openPlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File directory = new File(Environment.getExternalStorageDirectory() + "/PaiKe/Video/");
        directory.mkdirs();
        video = new File(directory, "lecture.mp4");
        FileOutputStream out = new FileOutputStream(video);
        // 3072 bytes, which the details show as "3KB" since 3072 / 1024 = 3.
        out.write(new byte[3072]);
        out.close();
        // The details must show this modification time to the minute, with ":00" seconds added.
        video.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2016-05-09 08:30").getTime());
        // The file holds only zero bytes, so the length has to come from the retriever. 65000 ms
        // is 1 min 5 s, which shows as "01:05" both in the details and as the total time.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoOperation.class)
                .putExtra(FragmentLocalVideoList.EXTRA_VIDEO_PATH, video.getAbsolutePath())
                .putExtra(FragmentLocalVideoList.ARG_SECTION_TITLE, video.getName());
        // setup runs create, start and resume, so the views exist before any test touches them.
        controller = Robolectric.buildActivity(VideoOperation.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void showsDetailsTogglesPlayAndSeekBarSpansDurationAndSeeksOncePrepared() {
        // The title is the file name without its ".mp4" extension.
        assertEquals("lecture", text(R.id.tv_action_title));
        assertEquals(video.getAbsolutePath(), text(R.id.tv_video_folder));
        assertEquals("3KB", text(R.id.tv_video_size));
        assertEquals("01:05", text(R.id.tv_video_length));
        assertEquals("2016-05-09 08:30:00", text(R.id.tv_video_time));
        assertEquals("01:05", text(R.id.mediacontroller_time_total));

        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.vv_video_play));
        assertEquals(video.getAbsolutePath(), player.getVideoPath());
        player.setDuration(65000);
        // No real media loads, so the test sets the duration and fires the prepared callback
        // itself. The seek bar's max must then equal the duration in milliseconds.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(65000, ((SeekBar) activity.findViewById(R.id.mediacontroller_seekbar)).getMax());

        View playPause = activity.findViewById(R.id.mediacontroller_play_pause);
        playPause.performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        playPause.performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());

        // Dragging the bar to 30 s and letting go plays on from there.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.mediacontroller_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Calls the listener as a drag would: start tracking, move to 30000 ms, then release.
        // After the release the video must stand at 30 s and be playing.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(30000);
        drag.onStopTrackingTouch(bar);
        assertEquals(30000, ((VideoView) activity.findViewById(R.id.vv_video_play)).getCurrentPosition());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        playPause.performClick();
    }

    @Test
    public void barFollowsPlayTappedBeforePreparedAndStopsOnceClosed() throws Exception {
        VideoView view = (VideoView) activity.findViewById(R.id.vv_video_play);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.mediacontroller_seekbar);
        // Play is tapped before the video is prepared, so the bar updates must still start once
        // onPrepared fires.
        activity.findViewById(R.id.mediacontroller_play_pause).performClick();
        shadowOf(view).setDuration(65000);
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        view.seekTo(5000);
        // The bar catches up with the position asynchronously, so the test polls until it reads
        // 5000.
        TestSupport.waitFor("the bar at 5 s", () -> bar.getProgress() == 5000);
        // Full teardown. After it, a seek to 9000 with time to act must leave the bar at 5000,
        // which shows the updates stopped with the activity.
        controller.pause().stop().destroy();
        Thread.sleep(50);
        view.seekTo(9000);
        Thread.sleep(50);
        assertEquals(5000, bar.getProgress());
    }

    @Test
    public void fullscreenTurnsToLandscapeAndBack() {
        View fullscreen = activity.findViewById(R.id.mediacontroller_FullScreen);
        fullscreen.performClick();
        // Requesting landscape already hides the support action bar. The custom bar's visibility
        // is checked only once the device has turned.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.getSupportActionBar().isShowing());
        turnDevice("land");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_action_bar).getVisibility());

        fullscreen.performClick();
        TestSupport.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());
        turnDevice("port");
        assertEquals(View.GONE, activity.findViewById(R.id.rl_action_bar).getVisibility());
    }

    @Test
    public void backInLandscapeReturnsToPortraitAndInPortraitCloses() {
        activity.findViewById(R.id.mediacontroller_FullScreen).performClick();
        turnDevice("land");
        // Back in landscape must restore portrait and keep the activity open; the same key in
        // portrait then finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());

        turnDevice("port");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** The device's part: the screen turns to the requested orientation. */
    private void turnDevice(String orientation) {
        // Robolectric does not rotate on a requested orientation. The helper therefore switches
        // the orientation qualifier ("+" keeps the others), delivers the configuration change and
        // then idles.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
