/*
 * Robolectric tests of the local video list on MainActivity. Before each test, external storage is
 * mounted and the PaiKe/Video folder is created. Each test writes dummy files there and registers
 * a duration and frame size for each path on Robolectric's MediaMetadataRetriever shadow. It then
 * opens the main screen and drives the list through its item sheet. The tests check order, covers,
 * date labels, the dropping of empty files, play, rename, delete and properties. They also check
 * that a recording handed over during the scan survives a recreated view.
 */
package com.calverex.yoke;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.VideoOperation;
import com.calverex.yoke.entities.BeanLocalVideo;
import com.calverex.yoke.fragment.FragmentLocalVideoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoListTest {

    /**
     * Set before each test by mountStorage; the folder the list scans.
     */
    private File videoDirectory;
    /**
     * Set by openList; the tests read started intents from its shadow.
     */
    private MainActivity activity;

    @Before
    public void mountStorage() {
        // Unmounted storage gives an empty list, which MainActivityTest checks; every test here
        // needs it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        videoDirectory = new File(Environment.getExternalStorageDirectory() + "/PaiKe/Video/");
        // mkdirs returns false when the folder already exists, and that result is ignored.
        videoDirectory.mkdirs();
    }

    @Test
    public void listsVideosNewestFirstWithCoverMonthAndDayAndPlayOpensThePlayer() throws Exception {
        // No time is given here, because the dates are set below once the folder's own listing
        // order is known.
        putVideo("alpha.mp4", 2048, null);
        putVideo("beta.3gp", 2048, null);
        putVideo("gamma.wmv", 2048, null);
        // The scan is expected to delete this zero-byte video and to leave the .txt file in place
        // without listing it.
        File empty = putVideo("empty.mp4", 0, null);
        File notes = putVideo("notes.txt", 16, null);
        // Dated in the order the folder lists them, so the last file scanned is the newest.
        File[] listed = videoDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The filter keeps the three listable videos, in whatever order the file system
                // returns them.
                return file.length() > 0 && !file.getName().endsWith(".txt");
            }
        });
        // The dates rise, so listed[2] is the newest. The list is expected newest first, with row
        // i showing listed[2 - i].
        String[] dates = {"2016-01-05 09:00", "2016-03-12 09:00", "2016-11-28 09:00"};
        for (int i = 0; i < 3; i++) {
            listed[i].setLastModified(time(dates[i]));
        }

        ListView list = openList();
        assertEquals(3, list.getAdapter().getCount());
        // The labels come from the "yyyy-MM-dd HH:mm:ss" text of Format.getModifyTime: for
        // 2016-11-28 the month is "11" plus a suffix and the day is "28".
        String[] months = {"11月", "03月", "01月"};
        String[] days = {"28", "12", "05"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            BeanLocalVideo video = (BeanLocalVideo) list.getAdapter().getItem(i);
            // The row name is the text before the first dot, so alpha.mp4 shows as alpha.
            assertEquals(listed[2 - i].getName().split("\\.")[0], text(row, R.id.tv_item_name_local));
            assertEquals(months[i], text(row, R.id.tv_item_video_moon));
            assertEquals(days[i], text(row, R.id.tv_item_video_day_uploaded));
            // The scan must write a cover image for every listed video.
            assertTrue(new File(video.getvideoCoverPath()).exists());
        }
        assertFalse(empty.exists());
        assertTrue(notes.exists());

        // The play entry must start VideoOperation with the absolute path of the newest video.
        TestSupport.chooseSheetItem(list, "播放");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoOperation.class.getName(), play.getComponent().getClassName());
        // listed[2] is the newest, so it is the top row.
        assertEquals(listed[2].getAbsolutePath(), play.getStringExtra(FragmentLocalVideoList.EXTRA_VIDEO_PATH));
    }

    @Test
    public void renameKeepsDialogOpenOnEmptyNameAndMovesFile() throws Exception {
        // The source is .3gp but the renamed file is expected as lesson.mp4, so the new name
        // always gets .mp4.
        File original = putVideo("talk.3gp", 2048, "2016-05-09 08:30");
        ListView list = openList();
        TestSupport.chooseSheetItem(list, "重命名");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.fet_rename);
        // The field starts out with the name minus its extension.
        assertEquals("talk", name.getText().toString());

        name.setText("");
        // An empty name is refused: the dialog stays open and the file is not moved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(original.exists());

        name.setText("lesson");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(original.exists());
        assertTrue(new File(videoDirectory, "lesson.mp4").exists());
        // The adapter must show the new name straight away, without another scan.
        assertEquals("lesson", text(list.getAdapter().getView(0, null, list), R.id.tv_item_name_local));
    }

    @Test
    public void renameOntoAnotherVideoKeepsBoth() throws Exception {
        // talk is a day newer than lesson, so it is the top row.
        File other = putVideo("lesson.mp4", 1024, "2016-05-08 08:30");
        File talk = putVideo("talk.mp4", 2048, "2016-05-09 08:30");
        TestSupport.chooseSheetItem(openList(), "重命名");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.fet_rename)).setText("lesson");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Renaming onto an existing name is refused. The dialog stays open, and the other file
        // keeps its 1024 bytes, so it was not overwritten.
        assertTrue(dialog.isShowing());
        assertEquals(1024, other.length());
        assertTrue(talk.exists());
    }

    @Test
    public void recordingSavedBeforeScanEndsIsListedAndARecreatedViewKeepsTheList() throws Exception {
        // Opening the list sets activity, which this test uses to host a second fragment.
        openList();
        // Added without a container, so the fragment gets its own view and scan but is not placed
        // on screen.
        FragmentLocalVideoList fragment = new FragmentLocalVideoList();
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.beginTransaction().add(fragment, null).commit();
        manager.executePendingTransactions();
        // The recording is handed over before this fragment's scan has set its adapter, and it
        // must still be listed afterwards.
        fragment.recordVideoRefresh(new BeanLocalVideo("new.mp4", "/new.mp4", "/new.jpg", "2016-06-01 10:00:00", "1"));
        ListView list = (ListView) fragment.getView().findViewById(R.id.gv_video_list);
        // The lambda keeps this first ListView, which is no longer shown once the view is
        // recreated below.
        TestSupport.waitFor("the scan", () -> list.getAdapter() != null);
        // Detaching and then attaching destroys and rebuilds the fragment's view, so the new
        // ListView must get the same list back.
        manager.beginTransaction().detach(fragment).commit();
        manager.beginTransaction().attach(fragment).commit();
        manager.executePendingTransactions();
        ListView shown = (ListView) fragment.getView().findViewById(R.id.gv_video_list);
        // No files are written in this test, so the handed-over recording is the only row.
        assertEquals(1, shown.getAdapter().getCount());
        TestSupport.chooseSheetItem(shown, "播放");
        assertEquals("/new.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra(FragmentLocalVideoList.EXTRA_VIDEO_PATH));
    }

    @Test
    public void deleteAsksThenRemovesRowFileAndCover() throws Exception {
        File video = putVideo("talk.mp4", 2048, "2016-05-09 08:30");
        ListView list = openList();
        File cover = new File(((BeanLocalVideo) list.getAdapter().getItem(0)).getvideoCoverPath());
        TestSupport.chooseSheetItem(list, "删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation names the file with its extension.
        assertEquals("是否删除\ntalk.mp4文件?", text(confirm.getWindow().getDecorView(), R.id.tv_alert_msg));
        // The confirm button belongs to the dialog's own layout, not to AlertDialog's standard
        // buttons.
        confirm.findViewById(R.id.bt_alert_positive).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(video.exists());
        // Deleting removes the cover image as well as the video.
        assertFalse(cover.exists());
    }

    @Test
    public void propertiesListNamePathSizeLengthTimeAndFrameSize() throws Exception {
        File video = putVideo("talk.mp4", 3072, "2016-05-09 08:30");
        ListView list = openList();
        TestSupport.chooseSheetItem(list, "属性");
        Dialog properties = ShadowDialog.getLatestDialog();
        // The entries are separated by blank lines: the name without extension, the path, 3072
        // bytes shown as 3KB, 65000 ms shown as 01:05 through Format.durationFormat(65), the
        // modified time with seconds, and then width * height.
        assertEquals("talk\n\n" + video.getAbsolutePath() + "\n\n3KB\n\n01:05\n\n2016-05-09 08:30:00\n\n1280 * 720\n\n",
                text(properties.getWindow().getDecorView(), R.id.tv_alert_msg));
    }

    /** A file of the given size in PaiKe/Video with a 65 s, 1280 * 720 video registered (the device's part). */
    private File putVideo(String name, int size, String modified) throws Exception {
        File file = new File(videoDirectory, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        // With null the file keeps its current time, for tests that date the files afterwards.
        if (modified != null) {
            file.setLastModified(time(modified));
        }
        String path = file.getAbsolutePath();
        // The shadow matches metadata by data source path, so these values reach the app only when
        // it opens this same absolute path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return file;
    }

    private static long time(String text) throws Exception {
        // Parsed in the JVM's default time zone, which is also the zone Format uses to print it
        // back, so 08:30 reads as 08:30:00.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text).getTime();
    }

    /** Opens the main screen and waits for the scan thread to hand the list its adapter. */
    private ListView openList() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestSupport.localList(activity);
    }


    private static String text(View parent, int id) {
        // A missing id or a view that is not a TextView throws, and that fails the test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
