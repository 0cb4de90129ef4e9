/*
 * Lets the user pick a range of whole seconds in a local video, through typed start and end boxes
 * or a two-thumb seek bar kept in step with them, and cuts that range out of the video. The video
 * path comes from the launching intent, and its length in seconds sets the seek bar's range. A
 * background thread builds the bar's background from six sampled frames. Trimming runs in an
 * AsyncTask that writes the parts outside the range to a file prefixed "trim", then reloads the
 * screen on that file. Save reports the result to a listener that must be registered statically
 * beforehand.
 */
package com.calverex.yoke.activity.trim;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calverex.yoke.R;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.custom.control.RangeSeekBar;
import com.calverex.yoke.custom.dialog.LoadingDialog;
import com.calverex.yoke.entities.BeanLocalVideo;
import com.calverex.yoke.interfaces.RVRefreshListener;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.bitmap.BitmapConformTo;
import com.calverex.yoke.util.bitmap.BitmapMaker;
import com.calverex.yoke.util.bitmap.BitmapSave;
import com.calverex.yoke.util.bitmap.FrameBitmap;
import com.calverex.yoke.util.mediaInfo.Duration;
import com.calverex.yoke.util.screem.ScreenPercentages;
import com.calverex.yoke.util.sdcard.SDPath;
import com.calverex.yoke.util.time.Format;
import com.calverex.yoke.util.video.VideoTrimUtils;

import java.io.File;
import java.io.IOException;

/**
 * Handles its three buttons itself through onClick; the text watchers and the seek bar listener
 * write the same selection fields, so a change in one control flows into the others.
 */
public class TrimActivity extends BackAppCompatActivity implements View.OnClickListener {

    private static final String TAG = "TrimActivity";
    /**
     * 传入的视频地址
     */
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_COVER_PATH = "cover_path";
    private Bundle mBundle;
    private String mVideoPath;
    private VideoView mVideoView;
    private TextView mTv_Progress;
    private LinearLayout mLl_Progress;
    private String mVideoName;
    private String mCoverPath;
    private File mSourceVideoFile;
    private TextView mTv_Selected;
    /**
     * Video length in seconds: whole seconds from initData, a fraction after a finished trim.
     */
    private float mVideoLength;
    private TextView mTv_VideoLength;
    private Button mBt_Save;
    private Button mBt_Trim;
    private Button mBt_Cancel;
    private long mDuration;
    /**
     * Playback position in milliseconds, derived from the thumb that last moved.
     */
    private long mSeekToPosition;
    /**
     * Last thumb values seen by the seek bar listener, compared on each callback to tell which
     * thumb moved.
     */
    private int mValuesMin;
    private int mValuesMax;
    private RangeSeekBar<Integer> mSeekBar;
    private ViewGroup mSeekBarLayout;
    private Bitmap mBpSeekBar;
    private EditText mEt_StartTime;
    private EditText mEt_EndTime;
    /**
     * Selection bounds in seconds as last parsed from the text boxes; these, not the seek bar
     * values, are handed to the trim task.
     */
    private int mStartTime;
    private int mEndTime;
    private int mSelectedTime;
    /**
     * Error text set on a box that is left empty.
     */
    private static final String ET_NULL = "空";
    /**
     * Created with the activity on the main thread, so runnables posted to it from the frame
     * thread run where views may be touched.
     */
    private Handler mHandler = new Handler();
    private AlertDialog loadingDialog;
    /**
     * Static, so it outlives any single activity and must be set through setFreshLocalVideoList
     * before Save follows a successful trim.
     */
    private static RVRefreshListener mRVRefreshListener;

    private boolean isTrimSuccess = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);
        setTitle("剪辑");
        // initData must run first, because the video file and its length feed the view, the labels
        // and the seek bar range. The boxes get their watchers before the seek bar exists, but
        // their initial text is set before the watchers are added, so no watcher reaches a null
        // bar.
        initData();
        initVideoView();
        initLiteralShow();
        initInput();
        initFunctionButton();
        initRangeSeekBar();
        // Kept for reuse: doTrimVideoAsyncTack shows it and the task's onPostExecute dismisses it.
        loadingDialog = LoadingDialog.showLoadingDialog(this, "正在剪辑...");
    }

    private void initData() {
        mBundle = getIntent().getExtras();

        mVideoPath = mBundle.getString(EXTRA_VIDEO_PATH);
        mSourceVideoFile = new File(mVideoPath);

        String time = Duration.extractDuration(mSourceVideoFile.getAbsolutePath());
        // The duration string is in milliseconds, and integer division keeps whole seconds, e.g.
        // "65432" gives 65.0. A non-numeric duration makes parseInt throw out of onCreate.
        mVideoLength = Integer.parseInt(time) / 1000;

        mVideoName = mSourceVideoFile.getName();
    }

    private void initVideoView() {
        mVideoView = (VideoView) findViewById(R.id.vv_trim);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        // Height is 9/16 of the first value from getScreenWidthHeight, e.g. 1080 gives 607.
        params.height = ScreenPercentages.getScreenWidthHeight(this)[0] * 9 / 16;
        mVideoView.setLayoutParams(params);
        //加载本地URI
        mVideoView.setVideoURI(Uri.fromFile(mSourceVideoFile));
    }


    private void initLiteralShow() {
        mTv_Selected = (TextView) findViewById(R.id.tv_trim_selected);
        mTv_VideoLength = (TextView) findViewById(R.id.tv_videoLength);
        // The default selection is the first second, 0..1, matching the boxes and the seek bar's
        // initial max.
        mStartTime = 0;
        mEndTime = 1;

        mTv_Selected.setText(getString(R.string.trim_selected_time) + Format.durationFormat(1));
        mTv_VideoLength.setText(getString(R.string.trim_video_length) + Format.durationFormat((int) mVideoLength));
    }

    private void initFunctionButton() {
        mBt_Save = (Button) findViewById(R.id.bt_trim_save);
        mBt_Trim = (Button) findViewById(R.id.bt_trim);
        mBt_Cancel = (Button) findViewById(R.id.bt_trim_cancel);

        mBt_Save.setOnClickListener(this);
        mBt_Trim.setOnClickListener(this);
        mBt_Cancel.setOnClickListener(this);
    }


    /**
     * 初始化输入框
     */
    private void initInput() {
        mEt_StartTime = (EditText) findViewById(R.id.et_StartTime);
        mEt_EndTime = (EditText) findViewById(R.id.et_EndTime);

        mEt_StartTime.setText(String.valueOf(0));
        mEt_EndTime.setText(String.valueOf(1));

        mEt_StartTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including those made by this activity's own setText calls.
                // An empty or non-numeric box makes parseInt throw; the exception is caught, the
                // last values stay, and afterTextChanged marks the box.
                if (s.toString() != null) {
                    try {
                        mStartTime = Integer.parseInt(s.toString());
                        mSelectedTime = mEndTime - mStartTime;
                        // When start equals end, the start is pulled one second below the bar's
                        // max. Setting the text re-enters this watcher: with end 1 and a typed
                        // start of 1, the start is rewritten to 0, and the nested call finds a
                        // one-second selection.
                        if (mSelectedTime == 0) {
                            mSeekBar.setSelectedMinValue(mSeekBar.getSelectedMaxValue() - 1);
                            mEt_StartTime.setText(String.valueOf(mSeekBar.getSelectedMaxValue() - 1));
                            mSelectedTime = mEndTime - (mSeekBar.getSelectedMaxValue() - 1);
                            mTv_Selected.setText(getString(R.string.trim_selected_time) + Format.durationFormat(mSelectedTime));
                        } else if (mSelectedTime < 0) {
                            // A start past the end pushes the end one second above the start, e.g.
                            // end 1 and typed start 3 gives end 4; the end watcher shows the selection.
                            mEt_EndTime.setText(String.valueOf(mStartTime + 1));
                            mSeekBar.setSelectedMinValue(mStartTime);
                        } else {
                            mSeekBar.setSelectedMinValue(mStartTime);
                            mTv_Selected.setText(getString(R.string.trim_selected_time) + Format.durationFormat(mSelectedTime));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(mEt_StartTime.getText().toString())) {
                    mEt_StartTime.setError(ET_NULL);
                }
            }
        });
        mEt_EndTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString() != null) {
                    try {
                        // Mirrors the start watcher, but when end equals start it pushes the end
                        // one second above the bar's min and re-enters this watcher with that
                        // text. Any other value goes straight to the bar.
                        mEndTime = Integer.parseInt(s.toString());
                        mSelectedTime = mEndTime - mStartTime;
                        if (mSelectedTime == 0) {
                            mSeekBar.setSelectedMaxValue(mSeekBar.getSelectedMinValue() + 1);
                            mEt_EndTime.setText(String.valueOf(mSeekBar.getSelectedMinValue() + 1));
                            mSelectedTime = (mSeekBar.getSelectedMinValue() + 1) - mStartTime;
                            mTv_Selected.setText(getString(R.string.trim_selected_time) + Format.durationFormat(mSelectedTime));
                        } else {
                            mSeekBar.setSelectedMaxValue(mEndTime);
                            mTv_Selected.setText(getString(R.string.trim_selected_time) + Format.durationFormat(mSelectedTime));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(mEt_EndTime.getText().toString())) {
                    mEt_EndTime.setError(ET_NULL);
                }
            }
        });

    }


    /**
     * Also called after each trim. It resets the change-tracking values to the 0..1 selection. The
     * bar spans whole seconds from 0 to the truncated length and takes whatever mBpSeekBar holds
     * at this moment, which is null on the first call.
     */
    public void initRangeSeekBar() {
        mValuesMin = 0;
        mValuesMax = 1;

        mSeekBarLayout = (ViewGroup) findViewById(R.id.ll_RangeSeekBar);

        mSeekBar = new RangeSeekBar<Integer>(0, (int) mVideoLength, mBpSeekBar, this);
        mSeekBar.setSelectedMaxValue(1);
        mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Read on each callback, since a VideoView only reports its duration once the
                // video is prepared.
                mDuration = mVideoView.getDuration();

                // Only one thumb is handled per callback, and the min thumb is checked first. Its
                // value is written to the matching box, which runs that box's watcher. The video
                // then seeks to the proportional point, e.g. a 60000 ms, 60 s video with the min
                // at 15 seeks to 15000 ms.
                if (mValuesMin != minValue) {
                    mValuesMin = minValue;
                    mEt_StartTime.setText(String.valueOf(minValue));
                    mSeekToPosition = (long) (mDuration * minValue / mVideoLength);
                } else if (mValuesMax != maxValue) {
                    mValuesMax = maxValue;
                    mEt_EndTime.setText(String.valueOf(maxValue));
                    mSeekToPosition = (long) (mDuration * maxValue / mVideoLength);
                }
                mVideoView.seekTo((int) mSeekToPosition);
            }
        });

        mSeekBarLayout.addView(mSeekBar);

        // 在后台截取 6 帧拼成进度条背景
        new Thread(new Runnable() {
            @Override
            public void run() {
                int frameInterval;
                // Six frames are taken at equal whole-second steps, e.g. a 45 s video gives a step
                // of 7 and frames at 0, 7, 14, 21, 28 and 35 s. Videos under 6 s use a step of 1.
                if (mVideoLength < 6) {
                    frameInterval = 1;
                } else {
                    frameInterval = (int) (mVideoLength / 6);
                }
                // Cleared so frames from a previous video are not joined onto the new strip.
                mBpSeekBar = null;

                for (int i = 0; i < 6; i++) {
                    Bitmap btm1 = FrameBitmap.getBitmapsFromVideoTrim(mVideoPath, i * frameInterval);
                    // Each frame is scaled to 60 by 30 and joined to the strip built so far.
                    mBpSeekBar = BitmapConformTo.toConformBitmap(mBpSeekBar, BitmapMaker.comp(btm1, 60, 30));
                    mVideoView.seekTo((int) mSeekToPosition);
                }

                // The strip is drawn on the main thread by posting through mHandler, and the
                // posted runnable also puts the min thumb back at 0.
                final Message msg = Message.obtain(mHandler, new Runnable() {
                    @Override
                    public void run() {
                        mSeekBar.drawBackground(mBpSeekBar);
                        mSeekBar.setSelectedMinValue(0);
                    }
                });
                mHandler.sendMessage(msg);
            }
        }).start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_trim_save:
                refreshLocalVideoList();
                break;
            case R.id.bt_trim:
                doTrimVideoAsyncTack();
                break;
            case R.id.bt_trim_cancel:
                // Discards any trimmed output before closing; this is the same path the trim task
                // writes.
                File mTrimFile = new File(SDPath.getSDPath() + "trim" + mVideoName);
                if (mTrimFile.exists()) {
                    mTrimFile.delete();
                }
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Must be called before Save follows a successful trim, or refreshLocalVideoList has no
     * listener to report to.
     */
    public static void setFreshLocalVideoList(RVRefreshListener rvRefreshListener) {
        mRVRefreshListener = rvRefreshListener;
    }

    /**
     * 调用刷新列表的方法
     */
    private void refreshLocalVideoList() {

        // Without a successful trim, Save only closes the screen. After one, mSourceVideoFile
        // already points at the trimmed file, so the cover and the record describe that file.
        if (isTrimSuccess) {
            //通过视频地址，生成视频截帧
            //生成地址
            String s_cover_path = "/" + mSourceVideoFile.getName() + ".jpg";
            // A 160 by 90 cover is cached in the thumbnail folder as the video name plus ".jpg"
            // and reused if it already exists.
            File coverImgFile = new File(SDPath.getSDPath_cache_thumb() + s_cover_path);
            //判断是否存在，如果存在则跳过
            if (!coverImgFile.exists()) {
                //生成截帧
                Bitmap coverImgBitmap = BitmapMaker.getBitmap(this, mSourceVideoFile.getAbsolutePath(), 160, 90);
                //保存截帧
                BitmapSave.saveMyBitmap(coverImgBitmap, SDPath.getSDPath_cache_thumb() + s_cover_path);
            }

            BeanLocalVideo data =
                    new BeanLocalVideo(mSourceVideoFile.getName(), mSourceVideoFile.getAbsolutePath(),
                            coverImgFile.getAbsolutePath(), Format.getModifyTime(mSourceVideoFile.getAbsolutePath()), String.valueOf(mSourceVideoFile.lastModified()));

            // Throws if no listener was registered.
            mRVRefreshListener.recordVideoRefresh(data);
        }
        finish();
    }


    private void doTrimVideoAsyncTack() {

        // The task copies start and end now, so later edits do not change a trim in progress.
        // onPostExecute runs on the main thread after this method returns, so the dialog is shown
        // before it can be dismissed.
        new TrimVideoAsyncTack(mStartTime, mEndTime).execute();
        loadingDialog.show();
    }

    /**
     * Removes the selected seconds and keeps the rest. A selection at the start keeps end..length,
     * and one reaching the end keeps 0..start. A middle selection joins 0..start and end..length
     * through two temporary files.
     */
    private class TrimVideoAsyncTack extends AsyncTask<Void, Integer, Void> {
        private String sTrimFileA = SDPath.getSDPath() + "trimtrim_1.mp4";
        private String sTrimFileB = SDPath.getSDPath() + "trimtrim_2.mp4";
        private File trimFileA;
        private File trimFileB;
        int progress = 0;
        /** Set when the cut fails, so its output is not taken up. */
        private boolean isTrimFailed = false;
        /**
         * Copies of the selection, shadowing the activity's fields of the same names.
         */
        private int mStartTime;
        private int mEndTime;

        public TrimVideoAsyncTack(int mStartTime, int mEndTime) {
            this.mStartTime = mStartTime;
            this.mEndTime = mEndTime;
        }

        @Override
        protected void onPreExecute() {
            progress = 0;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // On a 60 s video, selecting 0..10 keeps 10..60, selecting 50..60 keeps 0..50, and
                // selecting 20..30 keeps 0..20 joined to 30..60. Only an IOException marks the
                // trim as failed.
                if (mStartTime == 0) {
                    VideoTrimUtils.TrimVideo(mSourceVideoFile, SDPath.getSDPath() + "trim" + mVideoName, mEndTime, (int) mVideoLength);
                } else if (mEndTime == (int) mVideoLength) {
                    VideoTrimUtils.TrimVideo(mSourceVideoFile, SDPath.getSDPath() + "trim" + mVideoName, 0, mStartTime);
                } else {
                    VideoTrimUtils.TrimVideo(mSourceVideoFile, sTrimFileA, 0, mStartTime);
                    VideoTrimUtils.TrimVideo(mSourceVideoFile, sTrimFileB, mEndTime, (int) mVideoLength);
                    String[] paths = {sTrimFileA, sTrimFileB};
                    VideoTrimUtils.appendVideo(TrimActivity.this, SDPath.getSDPath() + "trim" + mVideoName, paths);
                }
            } catch (IOException e) {
                e.printStackTrace();
                isTrimFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The temporary parts exist only for a middle selection, and they are deleted only
            // once the joined output is present.
            if (!(mStartTime == 0) && !(mEndTime == mVideoLength)) {
                trimFileA = new File(sTrimFileA);
                trimFileB = new File(sTrimFileB);
                File trimFile = new File(SDPath.getSDPath() + "trim" + mVideoName);
                if (trimFile.exists()) {
                    trimFileA.delete();
                    trimFileB.delete();
                }
            }

            // On failure the screen keeps the current video and selection, and isTrimSuccess keeps
            // its previous value.
            loadingDialog.dismiss();
            if (isTrimFailed) {
                ToastShow.showToast(TrimActivity.this, "剪辑失败");
                return;
            }

            isTrimSuccess = true;

            // From here on the trimmed file is the working video, so another trim cuts it further
            // and Save reports it.
            mVideoPath = SDPath.getSDPath() + "trim" + mVideoName;
            mSourceVideoFile = new File(mVideoPath);

            String time = Duration.extractDuration(mSourceVideoFile.getAbsolutePath());
            // Float division keeps the fractional second here, unlike initData.
            mVideoLength = Integer.parseInt(time) / 1000f;


            // The old bar is removed before initRangeSeekBar adds one sized to the new length and
            // starts a fresh frame strip.
            if (mSeekBarLayout.getChildCount() > 0) {
                mSeekBarLayout.removeViewAt(0);
            }
            initRangeSeekBar();

            //加载本地URI
            mVideoView.setVideoURI(Uri.fromFile(mSourceVideoFile));

            // Resetting the boxes runs their watchers, which push the 0..1 selection into the new
            // bar.
            mEt_StartTime.setText(String.valueOf(0));
            mEt_EndTime.setText(String.valueOf(1));
            mTv_Selected.setText(getString(R.string.trim_selected_time) + Format.durationFormat(1));
            mTv_VideoLength.setText(getString(R.string.trim_video_length) + Format.durationFormat((int) mVideoLength));

            super.onPostExecute(aVoid);
        }
    }


}
