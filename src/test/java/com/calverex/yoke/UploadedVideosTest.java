/*
 * Robolectric tests for the list of the signed-in user's uploaded courses and for the player it
 * opens. Courses are saved through ShareTest.saveCourse, and UpLoadedActivity is reached from the
 * main screen. The player is driven by intent extras, the "allowNoWifiPlay" flag in the
 * "settingInfo" preferences and media registered with ShadowMediaPlayer. surfaceCreated fires the
 * surface callbacks that let the player load. The tests read the player's private fields
 * mMediaPlayer, mPrepared and delaythread by reflection, to check playback, a failed load and how
 * the ticker thread ends on pause and destroy.
 */
package com.calverex.yoke;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.*;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.avos.avoscloud.AVObject;
import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.uploaded.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadedVideosTest {

    @Test
    public void myUploadsListsTheUsersCoursesAndATapOpensThePlayer() throws Exception {
        // Two courses belong to this user and one to another owner, so the list must hold two
        // rows.
        String user = TestSupport.signUp("13800000074", "secret", "owner").getObjectId();
        ShareTest.saveCourse(user, "第一课", "1");
        AVObject second = ShareTest.saveCourse(user, "第二课", "2");
        ShareTest.saveCourse("someoneElse", "别人的课", "3");
        // Mounted storage is set before the main screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_mine_uploaded).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpLoadedActivity.class.getName(), intent.getComponent().getClassName());
        UpLoadedActivity uploaded = Robolectric.buildActivity(UpLoadedActivity.class, intent).setup().get();
        TestSupport.idle();

        ListView list = (ListView) uploaded.findViewById(R.id.lv_uploaded_list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 holds the first course saved, so the list runs newest first.
        TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_item_name_uploaded);
        assertEquals("第一课", title.getText().toString());
        // Tapping position 0, the second course, must pass its name, object id and both file URLs
        // to the player as extras.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent play = shadowOf(uploaded).getNextStartedActivity();
        assertEquals(UpLoadedPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("第二课", play.getStringExtra("course_name"));
        assertEquals(second.getObjectId(), play.getStringExtra("object_id"));
        assertEquals(second.getAVFile("video").getUrl(), play.getStringExtra("course_path"));
        assertEquals(second.getAVFile("cover").getUrl(), play.getStringExtra("cover_path"));
    }

    @Test
    public void myUploadsStopsLoadingAndTipsWhenTheQueryFails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Overwrites the stored course rows with "not json", so the query fails. The loading bar
        // must then be hidden and the network error toast shown.
        File rows = new File(app.getFilesDir(), "avoscloud/" + app.getString(R.string.avos_app_id) + "/course.json");
        rows.getParentFile().mkdirs();
        Files.write(rows.toPath(), "not json".getBytes());
        UpLoadedActivity uploaded = Robolectric.buildActivity(UpLoadedActivity.class).setup().get();
        assertEquals(View.GONE, uploaded.findViewById(R.id.pb_loading_uploaded).getVisibility());
        assertEquals(app.getString(R.string.error_Net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingAnUploadOffWifiNeedsLeaveThenPlaysTogglesSeeksAndShares() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The active network is a connected mobile network, not wifi. Without the preference,
        // starting the player shows the tip dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        String video = "file:///uploaded/lesson.mp4";
        // A 200000 ms duration is 3 minutes 20 seconds, which matches the "/03:20" awaited below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(200000, 0));
        startPlayer(video);
        TextView tip = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_tip_content);
        assertEquals(app.getString(R.string.tip_txt), tip.getText().toString());

        // Clears the recorded dialogs, so the null check below proves the second start shows none.
        ShadowAlertDialog.reset();
        // commit writes the flag synchronously, before the player is built and reads it.
        app.getSharedPreferences("settingInfo", Context.MODE_PRIVATE).edit().putBoolean("allowNoWifiPlay", true).commit();
        ActivityController<UpLoadedPlayActivity> controller = startPlayer(video);
        UpLoadedPlayActivity player = controller.get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Loading starts only after the surface callbacks fire.
        surfaceCreated(player);
        TextView duration = (TextView) player.findViewById(R.id.tv_uploaded_duration);
        TestSupport.waitFor("the duration", () -> "/03:20".equals(duration.getText().toString()));
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        // Each tap on the play button flips between pause and play.
        player.findViewById(R.id.ib_uploaded_play).performClick();
        assertFalse(mediaPlayer.isPlaying());
        player.findViewById(R.id.ib_uploaded_play).performClick();
        assertTrue(mediaPlayer.isPlaying());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.sb_uploaded_video);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A user change to progress 25, then the end of tracking, must seek to 50000 ms, which is
        // 25% of the 200000 ms duration.
        listener.onProgressChanged(seekBar, 25, true);
        listener.onStopTrackingTouch(seekBar);
        TestSupport.idle();
        assertEquals(50000, mediaPlayer.getCurrentPosition());

        ArrayList<View> shareButtons = new ArrayList<View>();
        // Finds the share button by its visible text rather than by id.
        player.getWindow().getDecorView().findViewsWithText(shareButtons, "分享", View.FIND_VIEWS_WITH_TEXT);
        shareButtons.get(0).performClick();
        // Registers the share target's package as installed before its item is picked in the share
        // dialog.
        ShareTest.install("com.tencent.mm");
        ShareTest.clickShareItem(ShadowDialog.getLatestDialog(), "朋友圈");
        String sent = ShareTest.lastShare();
        // The sent text must carry the course name "课", the cover path and a link ending in the
        // object id "id1".
        assertTrue(sent, sent.startsWith("share to WechatMoments: ") && sent.contains("课视频")
                && sent.contains("imageUrl=file:///cover.jpg") && sent.contains("url=https://yoke.example.com/course/id1"));
        controller.pause().stop().destroy();
    }

    @Test
    public void playerLoadsOnlyWhereAllowedTellsAFailedLoadAndIgnoresTapsTillLoaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String video = "file:///uploaded/missing.mp4";
        // Loading this path throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video), new IOException());
        UpLoadedPlayActivity player = startPlayer(video).get();
        View loading = player.findViewById(R.id.pb_loading_uploaded_play);
        // Without the allowNoWifiPlay preference, the callback must leave the loading bar hidden.
        surfaceCreated(player);
        assertEquals(View.GONE, loading.getVisibility());

        app.getSharedPreferences("settingInfo", Context.MODE_PRIVATE).edit().putBoolean("allowNoWifiPlay", true).commit();
        // With the preference set, the same callback loads, fails and shows the "播放失败" toast, and
        // the loading bar is hidden again.
        surfaceCreated(player);
        TestSupport.waitFor("the failure", () -> "播放失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, loading.getVisibility());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        // ASSERT makes any player call made in an invalid state fail the test, so the tap after a
        // failed load must not touch the player.
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        player.findViewById(R.id.ib_uploaded_play).performClick();
        assertFalse(mediaPlayer.isPlaying());
    }

    @Test
    public void leavingThePlayerEndsItsTickerThenItResumesAndFreesAllOnDestroy() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settingInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("allowNoWifiPlay", true).commit();
        String video = "file:///uploaded/lesson.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ActivityController<UpLoadedPlayActivity> controller = startPlayer(video);
        UpLoadedPlayActivity player = controller.get();
        surfaceCreated(player);
        // Polls the private mPrepared flag until the player has finished preparing.
        TestSupport.waitFor("playback", () -> ReflectionHelpers.getField(player, "mPrepared"));
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Pausing must end the ticker thread within 2 seconds.
        Thread ticker = ReflectionHelpers.getField(player, "delaythread");
        controller.pause();
        ticker.join(2000);
        assertFalse(ticker.isAlive());
        // After resume, a tap plays again without an invalid-state call.
        controller.resume();
        player.findViewById(R.id.ib_uploaded_play).performClick();
        assertTrue(mediaPlayer.isPlaying());

        // The field is read again because the ticker in use after resume is checked this time, not
        // the one that already ended.
        ticker = ReflectionHelpers.getField(player, "delaythread");
        controller.pause().stop().destroy();
        ticker.join(2000);
        assertFalse(ticker.isAlive());
        // Destroy must end the ticker and leave the player in the END state, that is, released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    /**
     * Supplies every extra the list screen sends: path, name, object id and cover path.
     */
    private static ActivityController<UpLoadedPlayActivity> startPlayer(String video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpLoadedPlayActivity.class)
                .putExtra("course_path", video).putExtra("course_name", "课").putExtra("object_id", "id1")
                .putExtra("cover_path", "file:///cover.jpg");
        return Robolectric.buildActivity(UpLoadedPlayActivity.class, intent).setup();
    }

    /**
     * The fake holder does not create a surface by itself, so each registered callback is called
     * with it by hand.
     */
    private static void surfaceCreated(UpLoadedPlayActivity player) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) player.findViewById(R.id.sv_uploaded_play)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
