/*
 * End-to-end test of uploading a local video from the main screen. Choosing the upload item in the
 * first list row's sheet first demands a login, then opens ActivityUpload with the name, size,
 * length and cover of the video. A Save is refused while the name is empty, and a valid save
 * stores one "course" row with both files. After the result comes back, the same sheet item turns
 * into share. putLocalVideo prepares the video on mounted external storage, and waitForUploadItem
 * polls the sheet label, because the courses load on a worker thread.
 */
package com.calverex.yoke;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.*;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.upload.ActivityUpload;
import com.calverex.yoke.activity.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void uploadNeedsUserAndNameThenSavesTheCourseAndTheItemOffersShare() throws Exception {
        // 2048 bytes are expected to show as "2KB", and 65000 ms as "01:05" (1 minute, 5 seconds).
        File video = putLocalVideo("lesson.mp4", 2048, 65000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = TestSupport.localList(main);
        TestSupport.chooseSheetItem(list, "上传");
        // Without a signed-in user, the upload item only shows a toast and starts LoginActivity.
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AVUser user = TestSupport.signUp("13800000071", "secret", "uploader");
        TestSupport.chooseSheetItem(list, "上传");
        // Once signed in, the same item starts ActivityUpload for a result. Its intent is reused
        // to build the upload screen, and the result is later sent back with it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityUpload upload = Robolectric.buildActivity(ActivityUpload.class, started.intent).setup().get();
        EditText name = (EditText) upload.findViewById(R.id.et_upload_video_name);
        // The name field starts with the file name less its ".mp4" extension.
        assertEquals("lesson", name.getText().toString());
        ViewGroup info = (ViewGroup) upload.findViewById(R.id.tv_upload_size).getParent();
        // Joins the text of every child of the size label's parent, so size and length are checked
        // as one string; each child must be a TextView.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < info.getChildCount(); i++) {
            shown.append(((TextView) info.getChildAt(i)).getText());
        }
        assertEquals("大小：2KB时长：01:05", shown.toString());
        ImageView cover = (ImageView) upload.findViewById(R.id.iv_upload_cover);
        // The cover is produced off the main thread, so the test waits for the drawable.
        TestSupport.waitFor("the cover", () -> cover.getDrawable() != null);
        assertTrue(upload.findViewById(R.id.ll_upload_parent).getBackground() instanceof BitmapDrawable);

        Button button = (Button) upload.findViewById(R.id.bt_upload);
        // An empty name puts an error on the field and leaves the button clickable.
        name.setText("");
        button.performClick();
        assertEquals("请填写视频名称", name.getError().toString());
        assertTrue(button.isClickable());
        name.setText("第一课");
        // With a valid name, the button stops being clickable at once, before the save is idled
        // through.
        button.performClick();
        assertFalse(button.isClickable());
        TestSupport.idle();
        assertEquals("100%", ((TextView) upload.findViewById(R.id.tv_upload_progress)).getText().toString());
        assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
        // Exactly one course row exists. belong holds the user's object id, and videoId holds the
        // file's lastModified time as a string.
        List<AVObject> courses = new AVQuery<AVObject>("course").find();
        assertEquals(1, courses.size());
        AVObject course = courses.get(0);
        assertEquals("第一课", course.getString("title"));
        assertEquals(user.getObjectId(), course.getString("belong"));
        assertEquals(String.valueOf(video.lastModified()), course.getString("videoId"));
        assertNotNull(course.getAVFile("video").getUrl());
        assertNotNull(course.getAVFile("cover").getUrl());

        // Delivered with the request code it was started with (RESULT_UPLOAD), as on return.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitForUploadItem(list, "分享");
    }

    /** Writes a video of that many bytes into PaiKe/Video and registers its length. */
    static File putLocalVideo(String fileName, int bytes, int durationMs) throws Exception {
        // Marks external storage as mounted, so the app treats the PaiKe/Video folder as readable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "PaiKe/Video");
        dir.mkdirs();
        File file = new File(dir, fileName);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        // The file is only zero bytes, so its length comes from metadata registered for its path.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    /** Waits until the fifth sheet item reads label (上传 or 分享): courses load on a worker thread. */
    static void waitForUploadItem(final ListView list, final String label) throws Exception {
        // Re-reads child 8 of the first row's sheet until its text equals the label.
        TestSupport.waitFor(label, () -> label.equals(((TextView) TestSupport.sheetOfFirstRow(list).getChildAt(8)).getText().toString()));
    }
}
