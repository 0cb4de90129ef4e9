/*
 * Robolectric tests for the app's update check, seen from the about screen and from the main
 * screen. Each test first saves an "AppInfo" row through AVObject, or writes an unreadable store
 * file, and then opens a screen. The helpers write an APK file, wrap it in an AVFile, save the
 * row, tap the check-update row and return the newest alert dialog. The assertions read that
 * dialog's tip text or title, the activity the screen started and the APK file under SDPath.
 */
package com.calverex.yoke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.activity.setting.AboutYkActivity;
import com.calverex.yoke.util.sdcard.SDPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Content of the uploaded APK; the download test compares the file on disk with these bytes to
     * show the download copied this upload.
     */
    private static final byte[] APK_BYTES = "new apk".getBytes();

    /**
     * Creates missing parent folders first, because subfolders such as "upload/" or
     * "avoscloud/<app id>/" do not exist in a fresh sandbox. Any existing file is overwritten, and
     * the same File is returned so calls can be chained.
     */
    private static File writeFile(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /**
     * Writes APK_BYTES under the app's files dir and wraps that local file as the AVFile a row can
     * point to.
     */
    private static AVFile updateFile() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        return AVFile.withFile("app.apk", writeFile(new File(context.getFilesDir(), "upload/app.apk"), APK_BYTES));
    }

    /**
     * The row is saved before it is returned, so a check started afterwards can find it. A null
     * file gives a row with no update file.
     */
    private static AVObject appInfo(String version, AVFile file) throws Exception {
        AVObject row = new AVObject("AppInfo");
        row.put("platform", "Android");
        row.put("version", version);
        row.put("updateFile", file);
        row.save();
        return row;
    }

    /** Taps "check update" and gives the dialog it leads to. */
    private static AlertDialog checkUpdate(AboutYkActivity about) {
        // The click starts the query. TestSupport.idle lets the answer be handled before the
        // newest dialog is read.
        about.findViewById(R.id.ll_check_update).performClick();
        TestSupport.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String tip(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_tip_content)).getText().toString();
    }

    private static String promptTitle(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void aboutShowsVersionAndPromptsOnlyForAnotherVersionWithAFile() throws Exception {
        AboutYkActivity about = Robolectric.buildActivity(AboutYkActivity.class).setup().get();
        assertEquals("当前版本：1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        String latest = about.getString(R.string.update_now_latestVersion);

        // With no AppInfo row at all, the tip says the app is already the latest version.
        assertEquals(latest, tip(checkUpdate(about)));

        // A different version with no update file still counts as up to date.
        AVObject row = appInfo("2.0", null);
        assertEquals(latest, tip(checkUpdate(about)));

        // An update file whose version equals the shown 1.0 still counts as up to date.
        row.put("version", "1.0");
        row.put("updateFile", updateFile());
        row.save();
        assertEquals(latest, tip(checkUpdate(about)));

        // Only a different version together with a file brings up the prompt, which is recognised
        // by its title rather than by a tip.
        row.put("version", "2.0");
        row.save();
        assertEquals(about.getString(R.string.custom_update_title), promptTitle(checkUpdate(about)));
    }

    @Test
    public void aboutTipsNetworkErrorWhenTheQueryFails() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Puts "not json" where the AppInfo rows are read from, so the query fails and the about
        // screen shows the network error tip.
        writeFile(new File(context.getFilesDir(),
                "avoscloud/" + context.getString(R.string.avos_app_id) + "/AppInfo.json"), "not json".getBytes());
        AboutYkActivity about = Robolectric.buildActivity(AboutYkActivity.class).setup().get();
        assertEquals(about.getString(R.string.error_Net), tip(checkUpdate(about)));
    }

    @Test
    public void noPromptOnceTheScreenIsClosedBeforeTheAnswer() throws Exception {
        appInfo("2.0", updateFile());
        AboutYkActivity about = Robolectric.buildActivity(AboutYkActivity.class).setup().get();
        // The screen is finished before the looper runs, so the query's answer arrives after the
        // screen has closed.
        about.findViewById(R.id.ll_check_update).performClick();
        about.finish();
        TestSupport.idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void yesDownloadsTheApkAndStartsTheInstaller() throws Exception {
        appInfo("2.0", updateFile());
        AboutYkActivity about = Robolectric.buildActivity(AboutYkActivity.class).setup().get();
        // Tapping the prompt's positive button starts the download.
        checkUpdate(about).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The download runs on its own thread and posts the installer start to the main looper.
        final ShadowActivity shadowAbout = shadowOf(about);
        // Polls, under the label "the installer", until the shadow has recorded a started
        // activity.
        TestSupport.waitFor("the installer", () -> shadowAbout.peekNextStartedActivity() != null);
        Intent installer = shadowAbout.getNextStartedActivity();
        // The download target is the path SDPath.apkPath builds for "/app.apk".
        File apk = new File(SDPath.apkPath("/app.apk"));
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file matches APK_BYTES, not some older content.
        assertArrayEquals(APK_BYTES, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void mainPromptsOnStartAndDeletesALeftoverApk() throws Exception {
        // An old APK with different bytes sits at the download path before the main screen starts.
        File leftover = writeFile(new File(SDPath.apkPath("/app.apk")), "old apk".getBytes());
        appInfo("2.0", updateFile());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the startup check answer; by then the leftover file must be deleted and the update
        // prompt shown.
        TestSupport.idle();
        assertFalse(leftover.exists());
        assertEquals(main.getString(R.string.custom_update_title), promptTitle(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
