/*
 * Shows the signed-in user's profile (head image, nickname, email, phone number and introduction)
 * and lets the user change the head image, nickname and introduction. onCreate looks up the views
 * and sets the click listeners. onResume then fills the views from the cached current AVUser each
 * time the screen comes back into view. A head change goes from the chooser dialog through
 * onActivityResult into saveInBackground, which uploads the image as an AVFile, stores it on the
 * user under "userHead" and reports progress through the handler. A text edit goes from
 * inputDialog into changeNickname or changeIntroduction, which put one field on the user and save
 * it while the shared loading dialog is shown.
 */
package com.calverex.yoke.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.squareup.picasso.Picasso;
import com.calverex.yoke.R;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.custom.dialog.LoadingDialog;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.bitmap.BitmapSave;
import com.calverex.yoke.util.sdcard.SDPath;

import java.io.File;
import java.io.FileNotFoundException;

public class UserInfoActivity extends BackAppCompatActivity implements View.OnClickListener {


    //声明日志
    private static final String TAG = "UserInfoActivity";
    //定义Context对象
    private Context mContext = this;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult;
     * despite the names they are request codes, not result codes.
     */
    private static final int RESULT_CAMERA = 0;
    private static final int RESULT_PHOTO = 1;

    private FrameLayout mFl_head;
    private FrameLayout mFl_userName;
    private FrameLayout mFl_email;
    private FrameLayout mFl_phoneNumb;
    private FrameLayout mFl_introduction;
    private FrameLayout mFl_userInfo_logout;

    private ImageView mIv_Head;
    private TextView mTv_Nickname;
    private TextView mTv_Email;
    private TextView mTv_PhoneNumb;
    private TextView mTv_Introduction;
    private ProgressBar mProgressBar;

    /**
     * Holds the latest upload, which saveInBackground's callbacks read. onDestroy cancels it when
     * it is set.
     */
    private AVFile avFile;
    /**
     * The Handler is created during construction on the main thread, so runnables sent through it
     * run on the thread that may touch the progress bar.
     */
    private Handler mHandler = new Handler();

    /**
     * Reassigned each time inputDialog opens, so they always refer to the views of the most recent
     * dialog.
     */
    private TextInputEditText mFet_input;
    private TextInputLayout mTil_input;


    /**
     * Read once when the activity is built. If no one is signed in it stays null, every save path
     * skips its work, and getUserInfo shows only the fallback head.
     */
    private AVUser avUser = AVUser.getCurrentUser();

    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle(getResources().getString(R.string.user_info));
        // Both lookups must finish before onResume, because getUserInfo writes into the views they
        // find.
        initViewClick();
        initUserInfo();
        // Built once here and reused by changeNickname and changeIntroduction, which show it
        // before a save and dismiss it in both callback outcomes.
        loadingDialog = LoadingDialog.showLoadingDialog(UserInfoActivity.this, "修改中...");

    }

    /**
     * 修改完资料返回时此方法用于获取用户信息
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the rows show any user
        // data changed while another screen was in front.
        getUserInfo();
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {

        if (avUser != null) {
            String s_nickName = avUser.getString("nickName");
            String s_email = avUser.getEmail();
            String s_phoneNumb = avUser.getMobilePhoneNumber();
            String s_introduction = avUser.getString("introduction");
            // A local that shadows the field; it only decides between the remote image and the
            // default drawable.
            AVFile avFile = avUser.getAVFile("userHead");

            mTv_Nickname.setText(s_nickName);
            mTv_Email.setText(s_email);
            mTv_PhoneNumb.setText(s_phoneNumb);
            mTv_Introduction.setText(s_introduction);
            if (avFile != null) {
                Picasso.with(mContext).load(avFile.getUrl()).into(mIv_Head);
            } else {
                mIv_Head.setImageResource(R.drawable.default_head);
            }

            //设置手机电话数据（如果手机号码为空时设置可以点击）
            if (!mTv_PhoneNumb.getText().toString().equals("")) {
                mFl_phoneNumb.setClickable(false);
            } else {
                mFl_phoneNumb.setClickable(true);
                mTv_PhoneNumb.setText("未绑定手机");
                mTv_PhoneNumb.setTextColor(getResources().getColor(R.color.red));
            }

            //设置邮箱数据（如果邮箱为空时设置可以点击）
            if (!mTv_Email.getText().toString().equals("")) {
                mFl_email.setClickable(false);
            } else {
                mFl_email.setClickable(true);
                mTv_Email.setText("未绑定邮箱");
                mTv_Email.setTextColor(getResources().getColor(R.color.red));
            }


        } else {
            // With no signed-in user only the head image is set, and the text rows keep their
            // layout defaults.
            mIv_Head.setImageResource(R.drawable.ic_head);
        }
    }

    /**
     * 设置控件的点击事件
     */
    private void initViewClick() {
        //获取头像控件
        mFl_head = (FrameLayout) findViewById(R.id.userInfo_head);
        //获取昵称控件
        mFl_userName = (FrameLayout) findViewById(R.id.userInfo_nickName);
        //获取邮箱控件
        mFl_email = (FrameLayout) findViewById(R.id.userInfo_email);
        //获取手机号码控件
        mFl_phoneNumb = (FrameLayout) findViewById(R.id.userInfo_phoneNumb);
        //获取个性签名控件
        mFl_introduction = (FrameLayout) findViewById(R.id.userInfo_introduction);


        //设置监听器
        mFl_head.setOnClickListener(this);
        mFl_email.setOnClickListener(this);
        mFl_phoneNumb.setOnClickListener(this);
        mFl_userName.setOnClickListener(this);
        mFl_introduction.setOnClickListener(this);
    }

    /**
     * 获取显示用户信息的控件
     */
    private void initUserInfo() {
        mIv_Head = (ImageView) findViewById(R.id.iv_user_info_head);
        mTv_Nickname = (TextView) findViewById(R.id.tv_user_info_nickName);
        mTv_Email = (TextView) findViewById(R.id.tv_user_info_email);
        mTv_PhoneNumb = (TextView) findViewById(R.id.tv_user_info_phoneNumb);
        mTv_Introduction = (TextView) findViewById(R.id.tv_user_info_introduction);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_user_info);
    }

    /**
     * 控件的单击事件
     */
    @Override
    public void onClick(View v) {
        // Only the head, nickname, email and introduction ids have cases; a click from any other
        // registered view takes no action here.
        switch (v.getId()) {
            case R.id.userInfo_head:
                selectHead();
                break;
            case R.id.userInfo_nickName:
                //昵称修改
                inputDialog(getResources().getString(R.string.txt_chane_nickName), mTv_Nickname.getText().toString());
                break;
            case R.id.userInfo_email:
                ToastShow.showToast(mContext, "正在开发中");
                break;
            case R.id.userInfo_introduction:
                //个性签名修改
                inputDialog(getResources().getString(R.string.txt_chane_introduction), mTv_Introduction.getText().toString());
                break;
        }
    }

    /**
     * 选择头像
     */
    private void selectHead() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] sequence = {"拍摄", "相册"};
        builder.setItems(sequence, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into sequence: 0 opens the camera, 1 opens the gallery
                // picker.
                switch (which) {
                    //拍照
                    case 0:
                        // No output Uri extra is given, so a camera app usually returns a small
                        // bitmap in the "data" extra; onActivityResult handles both a Uri and that
                        // extra.
                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intentCamera, RESULT_CAMERA);
                        break;
                    //相册
                    case 1:
                        Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intentPhoto, RESULT_PHOTO);
                        break;

                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each branch that succeeds ends in saveInBackground with a local File. A failed lookup
        // shows the failure toast and breaks out before any upload starts.
        switch (requestCode) {
            case RESULT_CAMERA:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        //use bundle to get data
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            //获取到图片
                            Bitmap photo = (Bitmap) bundle.get("data"); //get bitmap
                            //保存到SD卡
                            File resultFile = BitmapSave.saveMyBitmap(photo, SDPath.getSDPathCache() + "head.jpg");
                            //上传到服务器
                            mProgressBar.setVisibility(View.VISIBLE);
                            // The bar is reset to 0 before the upload so the ProgressCallback
                            // fills it from empty.
                            mProgressBar.setProgress(0);

                            saveInBackground(resultFile);
                            // Shows the local image at once. After the user save succeeds it is
                            // replaced with a 200x200 thumbnail from the server.
                            Picasso.with(this).load(resultFile).into(mIv_Head);

                        } else {
                            Toast.makeText(this, getResources().getString(R.string.user_head_result_fail), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        File resultFile = getResultFile(uri);
                        if (resultFile == null) {
                            Toast.makeText(this, getResources().getString(R.string.user_head_result_fail), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(0);
                        saveInBackground(resultFile);
                        Picasso.with(this).load(resultFile).into(mIv_Head);
                    }
                }
                break;
            case RESULT_PHOTO:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // This branch sets no local preview, so the head only changes once the upload
                    // and the user save both succeed.
                    File resultFile = getResultFile(uri);
                    if (resultFile == null) {
                        Toast.makeText(this, getResources().getString(R.string.user_head_result_fail), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    saveInBackground(resultFile);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // avFile is only assigned inside saveInBackground, so it is null when no head was chosen
        // on this screen.
        if (avFile != null) {
            avFile.cancel();
        }
        super.onDestroy();
    }

    /**
     * 将文件转换为AVFile并保存
     *
     * @param resultFile 文件
     */
    private void saveInBackground(@NonNull File resultFile) {
        // withAbsoluteLocalPath throws FileNotFoundException when the path cannot be opened. In
        // that case the bar the caller made visible is hidden again and nothing is uploaded.
        try {
            avFile = AVFile.withAbsoluteLocalPath(resultFile.getName(), resultFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mProgressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Saving takes two steps: first the file upload, then, after it succeeds, the user record
        // pointing at it. If the upload succeeds while avUser is null, neither branch runs and no
        // message appears.
        avFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null && avUser != null) {
                    avUser.put("userHead", avFile);
                    avUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                Toast.makeText(mContext, "头像更换成功", Toast.LENGTH_SHORT).show();
                                Picasso.with(mContext).load(avFile.getThumbnailUrl(false, 200, 200)).into(mIv_Head);
                            } else {
                                Toast.makeText(mContext, "头像更换失败：" + e.getCode(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if (e != null) {
                    // The bar is hidden here only when the upload fails; after a successful upload
                    // the progress callback hides it when it reports 100.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(mContext, "头像更换失败：" + e.getCode(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(final Integer integer) {
                // setProgress is wrapped in a Runnable and sent through mHandler, so it runs on
                // the main thread's queue.
                Message msg = Message.obtain(mHandler, new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(integer);
                    }
                });
                mHandler.sendMessage(msg);
                // For example, reports of 40, 80 and 100 fill the bar in steps, and the report of
                // 100 also hides it.
                if (integer == 100) {
                    mProgressBar.setVisibility(View.INVISIBLE);

                }
            }
        });

    }

    /**
     * 将URI转换为File
     */
    public File getResultFile(Uri uri) {
        // Turns a content Uri into a file path through the DATA column, reading the first row.
        // managedQuery ties the cursor's life to this activity. Gives null when there is no
        // cursor, no row or no path.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
        if (actualimagecursor == null) {
            return null;
        }
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no DATA
        // column. Only a null cursor, an empty cursor or a null path lead to a null return.
        int actual_image_column_index = actualimagecursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (!actualimagecursor.moveToFirst()) {
            return null;
        }

        String img_path = actualimagecursor.getString(actual_image_column_index);
        if (img_path == null) {
            return null;
        }
        //创建一个file对象
        return new File(img_path);
    }

    /**
     * 弹出修改资料的输入对话框
     */
    private void inputDialog(final String s_change, final String s_content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);
        builder.setView(v);
        // No listener is given here, so the default click that would dismiss the dialog is
        // replaced after show(). getButton returns the button only once the dialog has been shown.
        builder.setPositiveButton(getResources().getString(R.string.sure), null);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //获取控件
        mFet_input = (TextInputEditText) v.findViewById(R.id.fet_input);
        //获取父类
        mTil_input = (TextInputLayout) v.findViewById(R.id.md_textInput);
        //设置父类的hint文字
        mTil_input.setHint(s_change);

        //将数据填入输入框
        mFet_input.setText(s_content);
        //请求焦点
        mFet_input.requestFocus();
        //将输入框里的值设置为常量

        final String s_Content = mFet_input.getText().toString();

        mFet_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // The error shows only while the field is empty, and it is replaced with an empty
                // message as soon as any character is typed.
                if (str.equals("")) {
                    mTil_input.setError(getResources().getString(R.string.txt_input_not_null));
                } else {
                    mTil_input.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //点击确认保存修改
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is trimmed before it is compared. For example, " Bob " matches "Bob",
                // and input made only of spaces counts as empty.
                String s = mFet_input.getText().toString().trim();
                if (s.equals(s_Content)) {
                    dialog.dismiss();
                } else {
                    if (s.equals("")) {
                        // Returning before dismiss keeps the dialog open, so the user can type a
                        // value into the empty field.
                        return;
                    } else {
                        //更改昵称
                        if (s_change.equals(getResources().getString(R.string.txt_chane_nickName))) {
                            //保存用户数据
                            changeNickname(s);
                        }
                        //更改个性签名
                        else if (s_change.equals(getResources().getString(R.string.txt_chane_introduction))) {
                            //保存用户数据
                            changeIntroduction(s);
                        }
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Skips the save when the text equals what is already displayed. Otherwise it puts
     * "introduction" on the cached user and saves it, and the TextView changes only after the
     * server confirms.
     */
    private void changeIntroduction(final String introduction) {
        if (avUser != null) {
            if (!introduction.equals(mTv_Introduction.getText().toString())) {
                loadingDialog.show();
                avUser.put("introduction", introduction);
                avUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            loadingDialog.dismiss();
                            mTv_Introduction.setText(introduction);
                        } else {
                            loadingDialog.dismiss();
                            ToastShow.showToast(mContext, e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Follows the same flow as changeIntroduction, for the "nickName" key; the loading dialog is
     * dismissed whether the save succeeds or fails.
     */
    private void changeNickname(final String nickName) {
        if (avUser != null) {
            if (!nickName.equals(mTv_Nickname.getText().toString())) {
                loadingDialog.show();
                avUser.put("nickName", nickName);
                avUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            loadingDialog.dismiss();
                            mTv_Nickname.setText(nickName);
                        } else {
                            loadingDialog.dismiss();
                            ToastShow.showToast(mContext, e.getMessage());
                        }
                    }
                });
            }
        }
    }
}
