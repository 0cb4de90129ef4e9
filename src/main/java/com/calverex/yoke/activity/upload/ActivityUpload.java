/*
 * Shows a local video whose path, cover path, file name and id arrive as intent extras, and
 * uploads it as a "course" object to the AVOS cloud backend. onCreate runs the setup steps in a
 * fixed order. getData fills the fields that every later step reads, and initCover finds the
 * progress bar that upload hides. A background thread decodes and blurs the cover, then hands both
 * bitmaps to the main thread through mHandler. On a tap with a non-empty name, the video file is
 * saved first. The course object is saved only after that succeeds, and the screen closes when it
 * succeeds too.
 */
package com.calverex.yoke.activity.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.db.VideoDbHelper;
import com.calverex.yoke.util.FileUtil;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.bitmap.FastBlur;
import com.calverex.yoke.util.video.VideoInformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;

public class ActivityUpload extends BackAppCompatActivity {

    private static final String TAG = "ActivityUpload";

    private ImageView mIv_Cover;

    private EditText mEt_Name;

    private EditText mEt_Info;

    private Button bt_upload;

    /**
     * 视频路径
     */
    private String sPath;

    /**
     * 封面路径
     */
    private String sCoverPath;

    /**
     * 视频名称
     */
    private String sName;

    /**
     * 视频id
     */
    private String videoId;

    /**
     * 封面线程
     */
    private Thread mThread;

    /**
     * 传递过来的bundle
     */
    private Bundle mGetBundle;

    /**
     * Kept so the anonymous listeners, callbacks and the blur call can reach the activity as a
     * Context.
     */
    private Context mContext = this;

    /**
     * 视频背景
     */
    private LinearLayout mLl_Parent;

    /**
     * 上传进度条
     */
    private ProgressBar mPb_Upload;

    /**
     * Built with the no-argument constructor while the activity is created, so it is bound to the
     * main thread's Looper; runnables sent to it from the cover thread can touch views.
     */
    private Handler mHandler = new Handler();


    /**
     * 文件大小
     */
    private TextView mTv_Size;

    /**
     * 时间长度
     */
    private TextView mTv_Duration;

    /**
     * 视频数据库
     */
    private SQLiteDatabase video_db;

    /**
     * 视频数据库工具
     */
    private VideoDbHelper video_dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: getData sets sPath, sCoverPath, sName and videoId, which the
        // later steps read, and initCover assigns mPb_Upload before upload calls setVisibility on
        // it.
        setContentView(R.layout.activity_upload);


        //获取数据
        getData();

        //初始化封面
        initCover();

        //初始化editText
        initEditText();

        initText();

        //上传
        upload();

    }

    /**
     * Fills the size and length labels from VideoInformation using the video path from getData.
     */
    private void initText() {
        mTv_Duration = (TextView) findViewById(R.id.tv_upload_time);
        mTv_Size = (TextView) findViewById(R.id.tv_upload_size);
        // Each call to getVideoInformation reads the file again. Element 2 (the size) goes into
        // tv_upload_size and element 3 (the length) into tv_upload_time.
        mTv_Size.setText(VideoInformation.getVideoInformation(sPath)[2]);
        mTv_Duration.setText(VideoInformation.getVideoInformation(sPath)[3]);
    }

    /**
     * Wires the upload button. The percentage label and progress bar start hidden and are shown
     * only once an upload starts.
     */
    private void upload() {
        bt_upload = (Button) findViewById(R.id.bt_upload);
        final TextView tv_upload = (TextView) findViewById(R.id.tv_upload_progress);
        if (tv_upload != null) {
            tv_upload.setVisibility(View.INVISIBLE);
            mPb_Upload.setVisibility(View.INVISIBLE);
        }
        if (bt_upload != null) {
            bt_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank name uploads nothing; the else branch marks the name field with an
                    // error instead.
                    if (!mEt_Name.getText().toString().isEmpty()) {
                        mPb_Upload.setVisibility(View.VISIBLE);

                        // Disabling the button stops a second tap from starting another upload
                        // while this one runs. canClickable re-enables it when a file is missing or
                        // either save fails.
                        unClickable();

                        final AVObject avObject = new AVObject("course");

                        if (avObject != null) {
                            try {
                                // Both AVFile factories can throw FileNotFoundException, for
                                // example when the path from the extras no longer exists; the
                                // catch below restores the button. The typed name becomes the
                                // video file's name, and the cover gets the same name plus
                                // "_cover".
                                final AVFile file = AVFile.withAbsoluteLocalPath(mEt_Name.getText().toString(), sPath);

                                AVFile coverFile = AVFile.withFile(mEt_Name.getText().toString() + "_cover", new File(sCoverPath));
                                // The byte sizes are summed and divided by 1024, giving kilobytes;
                                // for example 3,145,728 + 102,400 bytes gives 3172, which is over
                                // 1024, so it is logged as 3172/1024 = 3.0977 formatted to
                                // "3.10mb". A 500 KB total is logged as "500.00kb". The value is
                                // only logged.
                                float size = (file.getSize() + coverFile.getSize()) / 1024;
                                DecimalFormat decimalFormat = new DecimalFormat(".00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
                                String sSize;
                                if (size > 1024) {
                                    sSize = decimalFormat.format(size / 1024) + "mb";
                                } else {
                                    sSize = decimalFormat.format(size) + "kb";
                                }
                                Log.d(TAG, "总大小: " + sSize);

                                tv_upload.setVisibility(View.VISIBLE);

                                avObject.put("title", mEt_Name.getText().toString());
                                // The owner is stored as the current user's objectId;
                                // UpLoadedActivity finds a user's courses by matching this
                                // "belong" field.
                                avObject.put("belong", AVUser.getCurrentUser().getObjectId());
                                avObject.put("video", file);
                                avObject.put("cover", coverFile);
                                avObject.put("videoId",videoId);
                                FileUtil.fileMD5(sPath);

                                // Only the video file is saved directly. Its progress callback
                                // drives the bar, and its completion callback decides whether the
                                // course object is saved.
                                file.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            // Saving the object only after the video upload
                                            // succeeds keeps a course row from pointing at a file
                                            // that never arrived.
                                            avObject.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(AVException e) {
                                                    if (e == null) {
                                                        ToastShow.showToast(mContext, "上传完成");
                                                        // Closing the activity on success returns the user
                                                        // to the previous screen.
                                                        finish();
                                                    } else {
                                                        Log.e(TAG, "提交course失败: " + e.getMessage());
                                                        ToastShow.showToast(mContext, "上传失败");
                                                        canClickable();
                                                    }
                                                }
                                            });

                                        } else {
                                            // Every failure path re-enables the button, so the
                                            // user can retry with the same data.
                                            canClickable();
                                            ToastShow.showToast(mContext, "上传失败");
                                            Log.e(TAG, "上传失败: " + e.getMessage());
                                        }
                                    }
                                }, new ProgressCallback() {
                                    @Override
                                    public void done(Integer integer) {
                                        // The callback's value is taken as a percentage, which
                                        // fits the maximum of 100 set in initCover.
                                        mPb_Upload.setProgress(integer);
                                        tv_upload.setText(integer + "%");
                                    }
                                });

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // Here the upload never started, so the progress bar is hidden
                                // again.
                                mPb_Upload.setVisibility(View.INVISIBLE);
                                canClickable();
                                ToastShow.showToast(mContext, "上传失败");
                            }

                        }


                    } else {
                        mEt_Name.setError("请填写视频名称");
                    }


                }
            });
        }

    }

    /**
     * Grey colour, "上传中..." text and no clicks show that an upload is running.
     */
    private void unClickable() {
        bt_upload.setBackgroundColor(Color.GRAY);
        bt_upload.setText("上传中...");
        bt_upload.setClickable(false);
    }

    /**
     * Restores the orange colour, the normal label and clicks after a failure.
     */
    private void canClickable() {
        bt_upload.setBackgroundColor(getResources().getColor(R.color.orange));
        bt_upload.setText("上传");
        bt_upload.setClickable(true);
    }

    /**
     * 初始化editText
     */
    private void initEditText() {
        mEt_Name = (EditText) findViewById(R.id.et_upload_video_name);
        mEt_Info = (EditText) findViewById(R.id.et_upload_video_info);
        // Prefills the name with the file name minus its extension, so the user can upload without
        // typing.
        mEt_Name.setText(sName);

    }

    /**
     * 拿到数据
     */
    private void getData() {
        // Requires the extras to be present, and "video_name" must be non-null because it is split
        // below.
        mGetBundle = getIntent().getExtras();
        sPath = mGetBundle.getString("video_path");
        sCoverPath = mGetBundle.getString("video_cover_path");
        // Keeps only the text before the first dot: "lesson.v2.mp4" gives "lesson" and a name
        // without a dot stays whole. A name starting with a dot, such as ".mp4", gives an empty
        // string.
        sName = mGetBundle.getString("video_name").split("\\.")[0];
        videoId = mGetBundle.getString("video_id");
    }

    /**
     * 初始化封面图片
     */
    private void initCover() {
        mIv_Cover = (ImageView) findViewById(R.id.iv_upload_cover);
        mLl_Parent = (LinearLayout) findViewById(R.id.ll_upload_parent);
        mPb_Upload = (ProgressBar) findViewById(R.id.pb_upload);
        // The maximum is 100 so the upload callback's percentage maps onto the bar directly.
        mPb_Upload.setMax(100);
        // Decoding and blurring run off the main thread; only the view updates are sent back
        // through mHandler.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(sCoverPath);
                final Bitmap blurBitmap = FastBlur.blur(mContext, bitmap,
                        25);
                Message msg = Message.obtain(mHandler, new Runnable() {
                    @Override
                    public void run() {
                        // setBackground exists only from API 16 (JELLY_BEAN) on; on older devices
                        // neither the cover nor the background is set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mIv_Cover.setImageBitmap(bitmap);
                            mLl_Parent.setBackground(new BitmapDrawable(blurBitmap));
                        }
                    }
                });
                mHandler.sendMessage(msg);

            }
        });
        mThread.start();
    }
}
