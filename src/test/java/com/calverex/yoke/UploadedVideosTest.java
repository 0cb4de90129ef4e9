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
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadedVideosTest {

    @Test
    public void myUploadsListsTheUsersCoursesAndATapOpensThePlayer() throws Exception {
        String user = TestSupport.signUp("13800000074", "secret", "owner").getObjectId();
        ShareTest.saveCourse(user, "第一课", "1");
        AVObject second = ShareTest.saveCourse(user, "第二课", "2");
        ShareTest.saveCourse("someoneElse", "别人的课", "3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_mine_uploaded).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpLoadedActivity.class.getName(), intent.getComponent().getClassName());
        UpLoadedActivity uploaded = Robolectric.buildActivity(UpLoadedActivity.class, intent).setup().get();
        TestSupport.idle();

        ListView list = (ListView) uploaded.findViewById(R.id.lv_uploaded_list);
        assertEquals(2, list.getAdapter().getCount());
        TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_item_name_uploaded);
        assertEquals("第一课", title.getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent play = shadowOf(uploaded).getNextStartedActivity();
        assertEquals(UpLoadedPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("第二课", play.getStringExtra("course_name"));
        assertEquals(second.getObjectId(), play.getStringExtra("object_id"));
        assertEquals(second.getAVFile("video").getUrl(), play.getStringExtra("course_path"));
        assertEquals(second.getAVFile("cover").getUrl(), play.getStringExtra("cover_path"));
    }

    @Test
    public void playingAnUploadOffWifiNeedsLeaveThenPlaysTogglesSeeksAndShares() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        String video = "file:///uploaded/lesson.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(200000, 0));
        startPlayer(video);
        TextView tip = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_tip_content);
        assertEquals(app.getString(R.string.tip_txt), tip.getText().toString());

        ShadowAlertDialog.reset();
        app.getSharedPreferences("settingInfo", Context.MODE_PRIVATE).edit().putBoolean("allowNoWifiPlay", true).commit();
        UpLoadedPlayActivity player = startPlayer(video);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) player.findViewById(R.id.sv_uploaded_play)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        TextView duration = (TextView) player.findViewById(R.id.tv_uploaded_duration);
        TestSupport.waitFor("the duration", () -> "/03:20".equals(duration.getText().toString()));
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        player.findViewById(R.id.ib_uploaded_play).performClick();
        assertFalse(mediaPlayer.isPlaying());
        player.findViewById(R.id.ib_uploaded_play).performClick();
        assertTrue(mediaPlayer.isPlaying());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.sb_uploaded_video);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onProgressChanged(seekBar, 25, true);
        listener.onStopTrackingTouch(seekBar);
        TestSupport.idle();
        assertEquals(50000, mediaPlayer.getCurrentPosition());

        ArrayList<View> shareButtons = new ArrayList<View>();
        player.getWindow().getDecorView().findViewsWithText(shareButtons, "分享", View.FIND_VIEWS_WITH_TEXT);
        shareButtons.get(0).performClick();
        ShareTest.install("com.tencent.mm");
        ShareTest.clickShareItem(ShadowDialog.getLatestDialog(), "朋友圈");
        String sent = ShareTest.lastShare();
        assertTrue(sent, sent.startsWith("share to WechatMoments: ") && sent.contains("课视频")
                && sent.contains("imageUrl=file:///cover.jpg") && sent.contains("url=https://yoke.example.com/course/id1"));
    }

    private static UpLoadedPlayActivity startPlayer(String video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpLoadedPlayActivity.class)
                .putExtra("course_path", video).putExtra("course_name", "课").putExtra("object_id", "id1")
                .putExtra("cover_path", "file:///cover.jpg");
        return Robolectric.buildActivity(UpLoadedPlayActivity.class, intent).setup().get();
    }
}
