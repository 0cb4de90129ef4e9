/*
 * Drives the user profile screen under Robolectric against a freshly signed-up user whose
 * introduction is saved before the activity is built. The edit helper types into the dialog a row
 * opens and confirms it. The pick helper chooses a camera or gallery item from the avatar dialog,
 * asserts the launched intent's action, returns a fake OK result and reads the toast. changeHead
 * resolves the stored userHead to a local file. storedUser queries the user again by phone number,
 * so the assertions check what was saved, not only what is shown.
 */
package com.calverex.yoke;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.calverex.yoke.activity.user.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /**
     * Both the sign-up number and the key storedUser searches by, so the profile on screen and the
     * record read back are the same user.
     */
    private static final String PHONE = "13800000050";
    private UserInfoActivity activity;

    /** The media store: a picked image's Uri gives the file path in its DATA column. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself, so tests set it before
         * registering the provider. When it is null, the row's DATA is null too.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Uri, projection and selection are ignored: any query gets this one single-column
            // row, so every image id resolves to the same path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void signUpAndOpen() throws Exception {
        // Set before the activity is built, so it starts with external storage reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AVUser user = TestSupport.signUp(PHONE, "secret", "tester");
        // Saved before launch, so the "hello" expected on screen can only have come from the
        // stored user.
        user.put("introduction", "hello");
        user.save();
        activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    private AVObject storedUser() throws Exception {
        return new AVQuery<AVObject>("_User").whereEqualTo("mobilePhoneNumber", PHONE).getFirst();
    }

    private AlertDialog edit(int rowId, String text) {
        activity.findViewById(rowId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.fet_input)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending work so that whatever the button started has finished before the caller
        // checks the screen or the store.
        TestSupport.idle();
        // Returned so the caller can tell from isShowing whether the input was accepted; a
        // rejected input leaves the dialog open.
        return dialog;
    }

    /**
     * item is the position in the avatar dialog's list; the tests pair 0 with ACTION_IMAGE_CAPTURE
     * and 1 with ACTION_PICK. The outcome is read from the latest toast.
     */
    private String pick(int item, String action, Intent result) {
        activity.findViewById(R.id.userInfo_head).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Delivers result as the OK answer to exactly the request that was started, which is how
        // the activity receives the picture.
        shadow.receiveResult(request, Activity.RESULT_OK, result);
        TestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private File changeHead(int item, String action, Intent result) throws Exception {
        assertEquals("头像更换成功", pick(item, action, result));
        return new File(Uri.parse(storedUser().getAVFile("userHead").getUrl()).getPath());
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProfileAndSavesNicknameAndIntroductionEdits() throws Exception {
        assertEquals("tester", shown(R.id.tv_user_info_nickName));
        assertEquals(PHONE, shown(R.id.tv_user_info_phoneNumb));
        assertEquals("hello", shown(R.id.tv_user_info_introduction));

        // Two spaces count as blank input, so the dialog must stay open.
        assertTrue(edit(R.id.userInfo_nickName, "  ").isShowing());
        assertFalse(edit(R.id.userInfo_nickName, "newName").isShowing());
        assertFalse(edit(R.id.userInfo_introduction, "new words").isShowing());
        assertEquals("newName", shown(R.id.tv_user_info_nickName));
        assertEquals("new words", shown(R.id.tv_user_info_introduction));
        assertEquals("newName", storedUser().getString("nickName"));
        assertEquals("new words", storedUser().getString("introduction"));
    }

    @Test
    public void cameraAndGalleryAvatarsAreUploadedAsUserHead() throws Exception {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The camera result carries the 8 by 8 bitmap in the "data" extra. The activity has to
        // write that bitmap out itself, hence the check that a real file was stored.
        File cameraHead = changeHead(0, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", photo));
        assertTrue(cameraHead.isFile());

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        // PNG bytes under a .jpg name. Only the length matters below, and the upload copies the
        // file byte for byte.
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        GalleryProvider.path = picked.getAbsolutePath();
        Robolectric.buildContentProvider(GalleryProvider.class).create("media");
        Intent picture = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        File galleryHead = changeHead(1, Intent.ACTION_PICK, picture);
        assertFalse(galleryHead.equals(cameraHead));
        // The gallery avatar must be a separate upload from the camera one and exactly as long as
        // the picked file.
        assertEquals(picked.length(), galleryHead.length());
    }

    @Test
    public void unreadablePicksAndFailedUploadsSayFailedAndNoUserDoesNotCrash() throws Exception {
        GalleryProvider.path = null;
        Robolectric.buildContentProvider(GalleryProvider.class).create("media");
        Intent picture = new Intent().setData(Uri.parse("content://media/external/images/media/8"));
        // With a null path in DATA, the screen must show its failure-to-get-photo toast.
        assertEquals("获取照片失败", pick(1, Intent.ACTION_PICK, picture));

        // The test treats this as the upload folder. With a plain file in its place, the camera
        // pick below is expected to fail, end on the failure toast and leave the progress bar
        // invisible.
        File files = new File(activity.getFilesDir(), "avoscloud/" + activity.getString(R.string.avos_app_id) + "/files");
        files.delete();
        files.createNewFile();
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(pick(0, MediaStore.ACTION_IMAGE_CAPTURE, photo).startsWith("头像更换失败"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_user_info).getVisibility());

        // Removes the blocking file, logs out and reopens the screen with no current user. The
        // last pick has no assertion, because getting through it without an exception is the
        // check.
        files.delete();
        AVUser.logOut();
        activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        pick(0, MediaStore.ACTION_IMAGE_CAPTURE, photo);
    }
}
