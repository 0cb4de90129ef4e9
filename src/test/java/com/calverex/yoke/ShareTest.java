/*
 * Follows sharing a local video from the main list. A signed-up user owns a saved course tied to a
 * local video, and the first row's action sheet opens the share dialog. A share target is tapped
 * once before and once after its client package counts as installed, and what was sent is read
 * from the newest ShareSDK log message.
 */
package com.calverex.yoke;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.ListView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.calverex.yoke.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareFromTheListNeedsTheAppThenSendsTheCourse() throws Exception {
        String user = TestSupport.signUp("13800000073", "secret", "sharer").getObjectId();
        File video = UploadTest.putLocalVideo("shared.mp4", 2048, 5000);
        // The course's videoId is the local video's modification time written as text.
        AVObject course = saveCourse(user, "分享课", String.valueOf(video.lastModified()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = TestSupport.localList(main);
        UploadTest.waitForUploadItem(list, "分享");
        TestSupport.chooseSheetItem(list, "分享");
        TestSupport.idle();
        Dialog share = ShadowDialog.getLatestDialog();
        // The share targets are read from the grid's adapter and must appear in this order.
        assertEquals(Arrays.asList("微博", "微信好友", "朋友圈", "QQ"), shareItems(share));

        clickShareItem(share, "微博");
        assertEquals("请先安装新浪微博客户端，才可分享", ShadowToast.getTextOfLatestToast());
        // Without the Weibo package the tap only shows a toast, and the dialog stays open.
        assertTrue(share.isShowing());
        install("com.sina.weibo");
        clickShareItem(share, "微博");
        String sent = lastShare();
        // The share text is passed as the assertion message, so a failure prints the whole share.
        assertTrue(sent, sent.startsWith("share to SinaWeibo: ") && sent.contains("title=优课TV"));
        assertTrue(sent, sent.contains("分享课视频") && sent.contains("imageUrl=" + course.getAVFile("cover").getUrl()));
        assertTrue(sent, sent.contains("url=https://yoke.example.com/course/" + course.getObjectId()));
        // A completed share closes the dialog.
        assertFalse(share.isShowing());
    }

    /** Saves a course with a video and a cover file, as ActivityUpload does. */
    static AVObject saveCourse(String belong, String title, String videoId) throws Exception {
        // A single 512-byte file in the cache folder, named after the title, backs both the video
        // and the cover; save blocks until the object is stored.
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".mp4");
        FileOutputStream out = new FileOutputStream(local);
        out.write(new byte[512]);
        out.close();
        AVObject course = new AVObject("course");
        course.put("title", title);
        course.put("belong", belong);
        course.put("video", AVFile.withFile(title, local));
        course.put("cover", AVFile.withFile(title + "_cover", local));
        course.put("videoId", videoId);
        course.save();
        return course;
    }

    static List<Object> shareItems(Dialog share) {
        GridView grid = (GridView) share.findViewById(R.id.gv_share);
        List<Object> texts = new ArrayList<Object>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid item is a map whose ItemText entry holds the label.
            texts.add(((Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"));
        }
        return texts;
    }

    static void clickShareItem(Dialog share, String text) {
        GridView grid = (GridView) share.findViewById(R.id.gv_share);
        // text must be one of the items, because indexOf returns -1 otherwise and that position
        // goes to getView.
        int position = shareItems(share).indexOf(text);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        TestSupport.idle();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so a lookup of that name finds
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static String lastShare() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareSDK");
        // Returns the newest message; if there is no ShareSDK log line, the index is -1 and get
        // throws.
        return logs.get(logs.size() - 1).msg;
    }
}
