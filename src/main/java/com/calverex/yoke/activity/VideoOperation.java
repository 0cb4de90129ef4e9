/*
 * Plays one local video whose path arrives as the "video_path" extra, with file details from
 * VideoInformation and a custom controller. The onCreate order matters: getData sets the path
 * before initTextView and initVideoView read it, and initButton must run before initVideoView
 * because pause() there sets mIma_play's image. Play and pause swap the icons and toggle isPlay,
 * which keeps a background thread copying the playback position into the SeekBar. A self-reposting
 * runnable shows the controller overlay and hides it after a countdown. The fullscreen button and
 * the back key switch orientation and window flags, and onConfigurationChanged resizes the video
 * frame.
 */
package com.calverex.yoke.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calverex.yoke.R;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.util.StringUtils;
import com.calverex.yoke.util.mediaInfo.Duration;
import com.calverex.yoke.util.screem.ScreenPercentages;
import com.calverex.yoke.util.video.VideoInformation;

public class VideoOperation extends BackAppCompatActivity implements MediaPlayer.OnPreparedListener, View.OnClickListener {

    private static final String TAG = "VideoOperation";
    /**
     * The number of one-second runnable ticks the controller stays visible after it is shown.
     */
    private final static int VISIBLE_TIME = 3;

    private VideoView mVideoView;
    private RelativeLayout mRl_mediacontroller, mRl_mediaParent, mRl_actionbar;
    private LinearLayout mRoot;
    private FrameLayout mFl_videoView;
    private TextView mTv_current, mTv_total, mTv_folder, mTv_size, mTv_length, mTv_time, mTv_actionTitle;
    private ImageButton mIma_play, mIma_fullScreen, mIma_back;
    private ImageView mIv_Play;
    private String mS_VideoPath;
    /**
     * Written on the UI thread and read by the polling thread started in start(), so it is
     * volatile.
     */
    private volatile boolean isPlay;
    private SeekBar mSeekBar;

    /**
     * Countdown read by the runnable: initMediacontrollerShow resets it to VISIBLE_TIME and
     * initMediacontrollerHide sets it to 0.
     */
    private int time = VISIBLE_TIME;
    /**
     * Both handlers are created on the main thread during construction, so the runnable's first
     * post through mHandler and its reposts through this handler all run on the UI thread.
     */
    private Handler handler = new Handler();

    int count = 0;
    int firClick = 0;
    int secClick = 0;
    private Handler mHandler = new Handler();
    /**
     * True while the countdown chain is pending; initMediacontrollerShow checks it so it never
     * starts a second chain.
     */
    private boolean isRun = false;
    /**
     * Trace from time 3: the tick at 0 s shows the overlay, reposts and leaves 2; the ticks at 1 s
     * and 2 s leave 1 and 0; the tick at 3 s finds 0, hides the overlay and clears isRun. The
     * overlay therefore hides about three seconds after the last show.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (time != 0) {
                isRun = true;
                mRl_mediaParent.setVisibility(View.VISIBLE);
                handler.postDelayed(this, 1000);
                // handler自带方法实现定时器
            } else {
                isRun = false;
                mRl_mediaParent.setVisibility(View.GONE);
            }
            time--;
        }
    };
    private Bundle mGetBundle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_operation);

        getData();

        initButton();

        initTextView();

        initVideoView();
    }

    private void initTextView() {
        mTv_current = (TextView) findViewById(R.id.mediacontroller_time_current);
        mTv_total = (TextView) findViewById(R.id.mediacontroller_time_total);
        // The duration comes back as a string parsed by Long.valueOf, so a non-numeric value
        // throws NumberFormatException here.
        String time = Duration.extractDuration(mS_VideoPath);
        mTv_total.setText(StringUtils.generateTime(Long.valueOf(time)));
        mTv_current.setText("00:00");

        mTv_folder = (TextView) findViewById(R.id.tv_video_folder);
        mTv_size = (TextView) findViewById(R.id.tv_video_size);
        mTv_length = (TextView) findViewById(R.id.tv_video_length);
        mTv_time = (TextView) findViewById(R.id.tv_video_time);
        mTv_actionTitle = (TextView) findViewById(R.id.tv_action_title);

        // Expects at least five entries: 0 title, 1 folder, 2 size, 3 length, 4 time.
        String[] info = VideoInformation.getVideoInformation(mS_VideoPath);
        mTv_actionTitle.setText(info[0]);
        mTv_size.setText(info[2]);
        mTv_length.setText(info[3]);
        mTv_folder.setText(info[1]);
        mTv_time.setText(info[4]);

    }

    private void initButton() {
        mIma_play = (ImageButton) findViewById(R.id.mediacontroller_play_pause);
        mIma_play.setOnClickListener(this);

        mIma_fullScreen = (ImageButton) findViewById(R.id.mediacontroller_FullScreen);
        mIma_fullScreen.setOnClickListener(this);

        mIma_back = (ImageButton) findViewById(R.id.img_localVideo_back);
        mIma_back.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    private void initVideoView() {
        mVideoView = (VideoView) findViewById(R.id.vv_video_play);
        mFl_videoView = (FrameLayout) findViewById(R.id.fl_videoView);
        mRl_actionbar = (RelativeLayout) findViewById(R.id.rl_action_bar);
        mRl_mediacontroller = (RelativeLayout) findViewById(R.id.rl_mediacontroller);
        mRl_mediaParent = (RelativeLayout) findViewById(R.id.rl_actionbar_mediacontroller);
        mRoot = (LinearLayout) findViewById(R.id.fl_container_video_play);
        mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFl_videoView.getLayoutParams();
        // A 16:9 frame taken from element 0 of getScreenWidthHeight with integer division: 1080
        // gives 1080*9/16 = 607.
        params.height = ScreenPercentages.getScreenWidthHeight(this)[0] * 9
                / 16;
        mFl_videoView.setLayoutParams(params);

        mIv_Play = (ImageView) findViewById(R.id.iv_video_play);
        mIv_Play.setOnClickListener(this);


        // 设置播放地址
        mVideoView.setVideoPath(mS_VideoPath);
        // 设置监听
        mVideoView.setOnPreparedListener(this);
        // 暂停
        pause();

        // Each ACTION_DOWN toggles the overlay. While the countdown runs, setting time to 0 makes
        // the next tick hide it; otherwise a new countdown starts. Returning false means this view
        // gets no further events of that gesture, and only the down event is used.
        mFl_videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d(TAG, "onTouch " + count);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if(isRun){
                        initMediacontrollerHide();
                    }else{
                        initMediacontrollerShow();
                    }
                }
                return false;
            }
        });


    }

    /**
     * 暂停
     */
    public void pause() {

        // Clears the running animation first so the pause animation replaces it instead of
        // stacking on it.
        mIv_Play.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_media_pause);
        mIv_Play.startAnimation(animation);
        mIv_Play.setImageResource(R.drawable.icon_play);

        mVideoView.pause();

        // 更改底部状态按钮
        mIma_play.setImageResource(R.drawable.mediacontroller_play);

        // Ends the polling loop in start(), so the bar stops following playback while paused.
        isPlay = false;
    }

    /**
     * 开始
     */
    public void start() {

        mIv_Play.clearAnimation();
        mIv_Play.setImageResource(R.drawable.icon_pause);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_media_resum);
        mIv_Play.startAnimation(animation);

        mVideoView.start();

        // 更改底部状态按钮
        mIma_play.setImageResource(R.drawable.mediacontroller_pause);

        // Set before the thread starts, or its loop would exit at once.
        isPlay = true;
        // Polls the position while isPlay holds, about once per millisecond. pause() and
        // onDestroy clear isPlay, which ends the loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPlay) {
                    try {
                        // 得到当前播放进度
                        int current = mVideoView.getCurrentPosition();
                        // 设置进度
                        mSeekBar.setProgress(current);
                        // 睡眠
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    /**
     * SeekBar Event
     */
    public void initSeekBar() {
        // Called from onPrepared, where getDuration is valid; the max and getCurrentPosition are
        // both in milliseconds, so progress maps directly.
        mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        mSeekBar.setMax(mVideoView.getDuration());
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag, the player seeks to the bar's value and always resumes, even if it
                // was paused before.
                mVideoView.seekTo(seekBar.getProgress());
                start();
                initMediacontrollerShow();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing clears isPlay and stops the polling thread, so it cannot overwrite the
                // bar while the user drags it.
                pause();
                initMediacontrollerShow();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Fires both for user drags and for the polling thread's setProgress, so the
                // current-time label follows playback too.
                mTv_current.setText(StringUtils.generateTime(progress));
            }
        });
    }

    private void initMediacontrollerShow() {
        // If a countdown is already running it only gets extended: a show at time 1 resets it to
        // 3, leaving three more ticks.
        time = VISIBLE_TIME;
        if (!isRun) {
            mHandler.postDelayed(runnable, 0);
        }
    }

    private void initMediacontrollerHide() {
        // No callbacks are removed; the running chain hides the overlay on its next tick, up to
        // one second later.
        time = 0;

    }

    /**
     * 接收数据
     */
    private void getData() {
        // Requires the launching Intent to carry extras containing "video_path"; without extras
        // getExtras returns null.
        mGetBundle = getIntent().getExtras();
        mS_VideoPath = mGetBundle.getString("video_path");
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek bar is set up only once the player is prepared and knows the duration.
        initSeekBar();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                pause();
                // pause() stops the polling first, then the bar is set to its max so it shows the
                // end rather than the last value polled.
                mSeekBar.setProgress(mSeekBar.getMax());
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_video_play: // 点击大图标播放
                initMediacontrollerShow();
                // The large icon and the bottom button toggle play the same way, and both restart
                // the overlay countdown.
                if (isPlay) {
                    pause();
                } else {
                    start();
                }
                break;
            case R.id.img_localVideo_back: // 后退
                // In landscape, back returns to portrait and restores the window and action bar
                // instead of leaving; the back key in onKeyDown does the same.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
                    WindowManager.LayoutParams attrs = getWindow()
                            .getAttributes();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // AND with the complement clears only the fullscreen bit and keeps the other
                    // window flags.
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(attrs);
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    getSupportActionBar().show();
                } else {
                    finish();
                }
                break;
            case R.id.mediacontroller_play_pause: // 播放暂停
                initMediacontrollerShow();
                if (isPlay) {
                    pause();
                } else {
                    start();
                }
                break;
            case R.id.mediacontroller_FullScreen: // 全屏

                int mCurrentOrientation = getResources().getConfiguration().orientation;
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // The orientation is read once before any change, so only one of the two ifs runs;
                // any orientation other than portrait or landscape does nothing.
                if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    getSupportActionBar().hide();
                }
                if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(attrs);
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    getSupportActionBar().show();
                }
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // In landscape, back exits fullscreen as in onClick; only in portrait does it finish
            // the activity.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(attrs);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getSupportActionBar().show();
            } else {
                finish();
            }
            // Consuming the key keeps the default back action from also finishing the activity
            // while in landscape.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // This runs only when the activity handles orientation changes itself through
        // configChanges in the manifest; otherwise Android recreates the activity.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏

            // 重新设置参数
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // In landscape the frame fills its parent, and the video view is sized to both
            // elements of getScreenWidthHeight.
            mFl_videoView.setLayoutParams(lp);
            ViewGroup.LayoutParams videoViewParams = mVideoView
                    .getLayoutParams();
            videoViewParams.width = ScreenPercentages
                    .getScreenWidthHeight(this)[0];
            videoViewParams.height = ScreenPercentages
                    .getScreenWidthHeight(this)[1];

            mIma_fullScreen.setImageResource(R.drawable.icon_quit_quanping);

            // 判空
            if (getSupportActionBar() != null) {
                // 隐藏Actionbar
                getSupportActionBar().hide();
                // In landscape the action bar is hidden, so the custom top bar and the controller
                // take its place.
                mRl_mediaParent.setVisibility(View.VISIBLE);
                mRl_actionbar.setVisibility(View.VISIBLE);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
            // 重新设置参数
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFl_videoView
                    .getLayoutParams();
            // Restores the same 16:9 height that initVideoView sets, pinned to the top.
            lp.gravity = Gravity.TOP;
            lp.height = ScreenPercentages.getScreenWidthHeight(this)[0] * 9 / 16;
            mFl_videoView.setLayoutParams(lp);

            ViewGroup.LayoutParams videoViewParams = mVideoView
                    .getLayoutParams();
            videoViewParams.width = ScreenPercentages
                    .getScreenWidthHeight(this)[0];
            videoViewParams.height = ScreenPercentages
                    .getScreenWidthHeight(this)[0] * 9 / 16;

            mIma_fullScreen.setImageResource(R.drawable.icon_quanping);

            // 判空
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
                mRl_mediaParent.setVisibility(View.VISIBLE);
                // In portrait the action bar is back, so the custom top bar is hidden.
                mRl_actionbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isPlay ends the polling thread so it stops touching the player and seek bar
        // after the activity is gone.
        isPlay = false;
    }

}
