/*
 * Plays one video, whose path comes from the launching intent, on a SurfaceView, and lets the user
 * share it to Weibo, WeChat, Moments or QQ. When the surface is created and playing is allowed, a
 * background thread prepares and starts the player. It then posts its result to the UI thread
 * through mHandler, which sets mPrepared and unlocks the button and seek bar. While mIsPlaying is
 * true, a DelayThread ticker posts a position update every 400 ms. mProgress holds a 0–100
 * percentage that is shared by the seek bar drag, onPause and play(). onDestroy nulls the player,
 * and every posted runnable checks for that.
 */
package com.calverex.yoke.activity.uploaded;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.calverex.yoke.R;
import com.calverex.yoke.custom.dialog.ShareDialog;
import com.calverex.yoke.custom.dialog.TipDialog;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.Util;
import com.calverex.yoke.util.screem.ScreenPercentages;
import com.calverex.yoke.util.time.Format;

import java.util.HashMap;

public class UpLoadedPlayActivity extends AppCompatActivity implements View.OnClickListener, PlatformActionListener{
    private static final String TAG = "UpLoadedPlayActivity";
    /**
     * Filled by getData from the intent extras, and null when there are no extras. Only the share
     * messages use these three.
     */
    private String courseName, courseObjectId, coverUrl;
    private String playPath;
    /**
     * Created during field initialisation on the thread that builds the activity, so the runnables
     * posted through it run on the UI thread, where the views may be touched.
     */
    private Handler mHandler = new Handler();
    ImageView ib_uploaded_play;
    private ProgressBar mPb_Loading;
    private SeekBar mSeekBar;
    private TextView mTv_Current, mTv_Duration;
    /**
     * Playback position as a percentage, written by a user drag or by onPause and read by play()
     * and onStopTrackingTouch to seek.
     */
    int mProgress;
    MediaPlayer mMediaPlayer;
    SurfaceView surfaceView;
    // Written by the UI thread and read by the ticker thread between its sleeps.
    private volatile boolean mIsPlaying;
    // True once a load has prepared and started the player; start and seek are legal only then.
    private boolean mPrepared;
    /**
     * The activity itself, used for toasts, dialogs and the Wi-Fi check.
     */
    private Context mContext=this;
    private TipDialog tipDialog;
    private SharedPreferences sp_setting;
    private ShareDialog shareDialog;
    /**
     * Set to this activity in onCreate, so every share platform reports back to the empty
     * callbacks at the end.
     */
    private PlatformActionListener mListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploaded_play);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mListener=this;
        // Must run before any isPlayAllowed call, because it sets sp_setting, which that check
        // reads.
        getData();
        ib_uploaded_play = (ImageView) findViewById(R.id.ib_uploaded_play);
        mPb_Loading = (ProgressBar) findViewById(R.id.pb_loading_uploaded_play);
        mSeekBar = (SeekBar) findViewById(R.id.sb_uploaded_video);
        mTv_Current = (TextView) findViewById(R.id.tv_uploaded_current);
        mTv_Duration = (TextView) findViewById(R.id.tv_uploaded_duration);

        // Both labels start at zero seconds, and the duration label carries its "/" separator.
        mTv_Current.setText(Format.durationFormat(0));
        mTv_Duration.setText("/" + Format.durationFormat(0));
        mPb_Loading.setVisibility(View.GONE);
        ib_uploaded_play.setOnClickListener(this);

        mMediaPlayer = new MediaPlayer();
        mIsPlaying = false;
        // The buffered percentage goes straight into the secondary progress, on the same
        // percentage scale the code uses for the primary progress.
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mSeekBar.setSecondaryProgress(percent);
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.sv_uploaded_play);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // Nine sixteenths of the first value returned, in integer division: 1080 gives 9720 / 16 =
        // 607.
        params.height = ScreenPercentages.getScreenWidthHeight(this)[0] * 9 / 16;
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // surfaceCreated fires again each time the surface is re-created. Loading starts
                // only while nothing is marked as playing, and, as the play button's gate asks, on
                // Wi-Fi or with "allowNoWifiPlay" on.
                if (!mIsPlaying && isPlayAllowed()) {
                    // Cleared before loading, so the button and seek bar ignore input while the
                    // background thread resets the player.
                    mPrepared = false;
                    mPb_Loading.setVisibility(View.VISIBLE);
                    // prepare() blocks until the media is ready, so loading runs off the UI thread
                    // and only its result comes back.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean started = play();
                            // A message carrying a runnable runs that runnable on the handler's
                            // thread, so every view change below happens on the UI thread.
                            Message msg = Message.obtain(mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    // After onDestroy the player is released and nothing is shown.
                                    if (mMediaPlayer == null) {
                                        return;
                                    }
                                    mPb_Loading.setVisibility(View.GONE);
                                    if (!started) {
                                        ToastShow.showToast(mContext, "播放失败");
                                        return;
                                    }
                                    mPrepared = true;
                                    // getDuration is in milliseconds and the formatter takes
                                    // seconds: 125000 ms shows as 125 seconds.
                                    mTv_Duration.setText("/" + Format.durationFormat(mMediaPlayer.getDuration() / 1000));
                                    ib_uploaded_play.setImageResource(android.R.drawable.ic_media_pause);
                                }
                            });
                            mHandler.sendMessage(msg);
                        }
                    }).start();

                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags count. The ticker's setProgress calls arrive with fromUser false, so
                // mProgress keeps the last drag or pause value.
                if (fromUser) {
                    mProgress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking and starting are not legal before a load has prepared the player.
                if (!mPrepared) {
                    return;
                }
                // Multiplying before dividing keeps precision: 25 percent of 200000 ms gives
                // 5000000 / 100 = 50000 ms. The int product stays in range for durations up to
                // about 21474836 ms.
                mMediaPlayer.seekTo(mProgress * mMediaPlayer.getDuration() / 100);
                mMediaPlayer.start();
                ib_uploaded_play.setImageResource(android.R.drawable.ic_media_pause);
                // The ticker ends when playback stops, so each start runs a new one.
                startTicker();
            }
        });
        tipDialog = new TipDialog();
        // Warns on opening when playing is not allowed; in that case the surface callback does not
        // load anything.
        if (!isPlayAllowed()) {
            tipDialog.showTipDialog(mContext, getResources().getString(R.string.tip_txt));
        }
    }

    private void getData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key yields null for that field.
            playPath = bundle.getString("course_path");
            courseName = bundle.getString("course_name");
            courseObjectId = bundle.getString("object_id");
            coverUrl = bundle.getString("cover_path");
        }
        // The "settingInfo" preferences hold the allowNoWifiPlay switch read by isPlayAllowed.
        sp_setting = getSharedPreferences("settingInfo", Context.MODE_APPEND);
    }

    /** Playing is allowed on Wi-Fi, or anywhere once the user has turned on "allowNoWifiPlay". */
    private boolean isPlayAllowed() {
        return Util.isWifiConnected(mContext) || sp_setting.getBoolean("allowNoWifiPlay", false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_uploaded_play:
                // The button applies the same Wi-Fi gate before toggling between pause and start,
                // and toggles only once a load has prepared the player.
                if (!isPlayAllowed()) {
                    tipDialog.showTipDialog(mContext, getResources().getString(R.string.tip_txt));
                } else if (mPrepared) {
                    // Uses the player's own state rather than mIsPlaying, which the ticker clears
                    // only up to one tick later.
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        ib_uploaded_play.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        mMediaPlayer.start();
                        ib_uploaded_play.setImageResource(android.R.drawable.ic_media_pause);
                        // The ticker ends when playback stops, so each start runs a new one.
                        startTicker();
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // The position is stored, as a percentage like the seek bar's, only when the player was
        // actually playing. Clearing the flag ends the ticker and makes the re-created surface
        // load the video again, from that position.
        if (mMediaPlayer.isPlaying()) {
            // Float division keeps the fraction: 30000 / 120000 * 100 gives 25. Integer division
            // would give 0.
            mProgress = (int) ((float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() * 100);
            mMediaPlayer.pause();
            mIsPlaying = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The ticker ends and the player's decoder is freed with the screen.
        if (delaythread != null) {
            delaythread.interrupt();
        }
        // Nulling after release lets the runnables already queued on mHandler see that the screen
        // is gone and do nothing.
        mMediaPlayer.release();
        mMediaPlayer = null;
        super.onDestroy();
    }

    /** Loads and starts playPath at mProgress percent; returns whether playback started. */
    private boolean play() {
        try {
            // Returns the player to its idle state, so it can be loaded again each time the
            // surface is re-created after a pause.
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(playPath);
            // The display is attached before prepare, so decoded frames go to this surface.
            mMediaPlayer.setDisplay(surfaceView.getHolder());
            mMediaPlayer.prepare();
            // Resumes at the stored percentage; the first load, with mProgress 0, starts at the
            // beginning.
            mMediaPlayer.seekTo(mProgress * mMediaPlayer.getDuration() / 100);
            mMediaPlayer.start();
            // The flag and the ticker are set only after start succeeds. If any step throws,
            // mIsPlaying stays false, no ticker runs and false is returned.
            startTicker();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Marks the player as playing and runs a new progress ticker every 400 ms; one left from an earlier start is ended. */
    private void startTicker() {
        // Set before the thread starts, so its loop condition holds on the first check.
        mIsPlaying = true;
        if (delaythread != null) {
            delaythread.interrupt();
        }
        delaythread = new DelayThread(400);
        delaythread.start();
    }

    DelayThread delaythread;
    /**
     * Position in milliseconds seen at the last tick that moved. The next tick compares against it
     * to tell whether playback is still moving.
     */
    int nextCurrentPosition = 0;

    /**
     * Sleeps, then posts one update to the UI thread, looping until mIsPlaying is cleared or it is
     * interrupted. All player and view access happens in the posted runnable, not on this thread.
     */
    class DelayThread extends Thread {
        int milliseconds;

        public DelayThread(int i) {
            milliseconds = i;
        }

        @Override
        public void run() {
            // The flag is rechecked after each post. A clear by onPause, or by a stalled-position
            // tick, ends the loop within one more sleep.
            while (mIsPlaying) {
                try {
                    // Uses the length given to the constructor, which startTicker always sets to
                    // 400 ms.
                    sleep(milliseconds);
                } catch (InterruptedException e) {
                    // An interrupt from a newer ticker's start or from onDestroy ends this one.
                    return;
                }
                Message msg = Message.obtain(mHandler, new Runnable() {
                    @Override
                    public void run() {

                        // The player is null once onDestroy has run, and the update is then
                        // skipped.
                        if (mMediaPlayer != null) {
                            // If the position has not moved since the last tick, playback is
                            // treated as stopped. This happens at the end or on pause, the play
                            // icon is shown and the ticker ends.
                            if (nextCurrentPosition != mMediaPlayer.getCurrentPosition()) {
                                Log.d(TAG, "progress:  current" + mMediaPlayer.getCurrentPosition() + " / " + mMediaPlayer.getDuration());
                                mTv_Current.setText(Format.durationFormat(mMediaPlayer.getCurrentPosition() / 1000));
                                // Same percentage scale as mProgress and the buffering progress.
                                mSeekBar.setProgress((int) ((float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() * 100));
                                // Remembers this position for the next tick's comparison. Any tick
                                // without movement, including one spent buffering, takes the
                                // stopped branch.
                                nextCurrentPosition = mMediaPlayer.getCurrentPosition();
                                mIsPlaying = true;
                            } else {
                                // The bar shows where playback stopped: full at the end, the
                                // paused position otherwise.
                                mSeekBar.setProgress((int) ((float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() * 100));
                                // Clearing the flag ends this ticker's loop after its current
                                // sleep.
                                mIsPlaying = false;
                                ib_uploaded_play.setImageResource(android.R.drawable.ic_media_play);
                            }
                        }
                    }
                });
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Opens the share dialog; each call builds a fresh one.
     */
    public void onclickShare(View view) {
        //分享部分开始
        shareDialogShow();
    }

    private void shareDialogShow() {
        // A new dialog is built and its listeners bound each time. Both the cancel button and a
        // finished item selection dismiss it.
        shareDialog=new ShareDialog(UpLoadedPlayActivity.this);
        shareDialog.setCancelButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        shareDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //判断是否是微博
                @SuppressWarnings("unchecked")
                HashMap<String,Object> item=(HashMap<String,Object>)parent.getItemAtPosition(position);
                // The labels are compared as shown to the user: 微博 is Weibo, 微信好友 is WeChat
                // friends, 朋友圈 is WeChat Moments, plus QQ. Any other label shares nothing and just
                // closes the dialog.
                if(item.get("ItemText").equals("微博")){
                    //判断是否安装微博客户端
                    if(Util.isInstalled(mContext,"com.sina.weibo")){
                        Platform.ShareParams sp=new Platform.ShareParams();
                        sp.setTitle(getResources().getString(R.string.share_title));
                        sp.setText("我正在使用示例#优课TV#录制视频，"+courseName+"视频，快来看看吧！");
                        sp.setImageUrl(coverUrl);
                        // The link is the share_url string resource followed by the object id, so
                        // a missing id yields the text "null" at the end.
                        sp.setUrl(getResources().getString(R.string.share_url)+ courseObjectId);
                        Platform weibo= ShareSDK.getPlatform(SinaWeibo.NAME);
                        weibo.setPlatformActionListener(mListener);
                        weibo.share(sp);
                    }else{
                        ToastShow.showToast(UpLoadedPlayActivity.this,"请先安装新浪微博客户端，才可分享");
                        return;
                    }
                }else if(item.get("ItemText").equals("微信好友")){
                    //判断是否安装微信
                    if(Util.isInstalled(mContext,"com.tencent.mm")){
                        Platform.ShareParams sp=new Platform.ShareParams();
                        // WeChat receives the post as a webpage share, with the title, text, cover
                        // image and link.
                        sp.setShareType(Platform.SHARE_WEBPAGE);
                        sp.setTitle(getResources().getString(R.string.share_title));
                        sp.setText("我正在使用示例#优课TV#录制视频，"+courseName+"视频，快来看看吧！");
                        sp.setImageUrl(coverUrl);
                        sp.setUrl(getResources().getString(R.string.share_url)+ courseObjectId);
                        Platform wechat= ShareSDK.getPlatform(Wechat.NAME);
                        wechat.setPlatformActionListener(mListener);
                        wechat.share(sp);
                    }else{
                        ToastShow.showToast(mContext,"请先安装微信，才可分享");
                        return;
                    }
                }else if(item.get("ItemText").equals("朋友圈")){
                    //判断是否安装微信
                    if(Util.isInstalled(mContext,"com.tencent.mm")){
                        // Same parameters as the WeChat friends share; only the platform differs.
                        Platform.ShareParams sp=new Platform.ShareParams();
                        sp.setShareType(Platform.SHARE_WEBPAGE);
                        sp.setTitle(getResources().getString(R.string.share_title));
                        sp.setText("我正在使用示例#优课TV#录制视频，"+courseName+"视频，快来看看吧！");
                        sp.setImageUrl(coverUrl);
                        sp.setUrl(getResources().getString(R.string.share_url)+ courseObjectId);
                        Platform wechatMoments= ShareSDK.getPlatform(WechatMoments.NAME);
                        wechatMoments.setPlatformActionListener(mListener);
                        wechatMoments.share(sp);
                    }else{
                        ToastShow.showToast(mContext,"请先安装微信，才可分享");
                        return;
                    }
                }else if (item.get("ItemText").equals("QQ")){
                     //判断是否安装QQ
                     if(Util.isInstalled(mContext,"com.tencent.mobileqq")){
                         Platform.ShareParams sp=new Platform.ShareParams();
                         sp.setTitle(getResources().getString(R.string.share_title));
                         sp.setText("我正在使用示例#优课TV#录制视频，"+courseName+"视频，快来看看吧！");
                         sp.setImageUrl(coverUrl);
                         // QQ takes the link through setTitleUrl rather than setUrl.
                         sp.setTitleUrl(getResources().getString(R.string.share_url)+ courseObjectId);
                         Platform qq= ShareSDK.getPlatform(QQ.NAME);
                         qq.setPlatformActionListener(mListener);
                         qq.share(sp);
                     }else{
                         ToastShow.showToast(mContext,"请先安装QQ，才可分享");
                         return;
                     }
                }
                // Reached after a share has been started or when no label matched; every
                // missing-client branch returns before this.
                shareDialog.dismiss();
            }
        });
    }
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {

    }

    @Override
    public void onCancel(Platform platform, int i) {

    }
}
