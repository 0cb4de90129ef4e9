/*
 * Records video from the device camera into MP4 segments and, when the user saves, merges them
 * into one file and hands that file to a list-refresh listener before closing the page. The
 * surface callback opens and configures the camera. A button starts a MediaRecorder on that
 * camera, and pausing stops the recorder so that the next start writes a new segment. recordState,
 * mLastRecordFilePath and mCurrentRecordFilePath carry the segment bookkeeping between these
 * calls; from the second pause on, the new segment is merged into the first one on a worker
 * thread. Handlers created with the activity bring work from that thread, and from delayed timers,
 * back onto the main thread.
 */
package com.calverex.yoke.activity.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.LogUtil;
import com.calverex.yoke.R;
import com.calverex.yoke.custom.CameraFocus;
import com.calverex.yoke.custom.dialog.TipDialog;
import com.calverex.yoke.entities.BeanLocalVideo;
import com.calverex.yoke.interfaces.RVRefreshListener;
import com.calverex.yoke.util.bitmap.BitmapMaker;
import com.calverex.yoke.util.bitmap.BitmapSave;
import com.calverex.yoke.util.sdcard.SDPath;
import com.calverex.yoke.util.time.Format;
import com.calverex.yoke.util.video.VideoTrimUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 *功能描述：录制视频类
 */
@SuppressWarnings("deprecation")
public class RecordActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG="RecordActivity";
    private ImageButton mIb_back ,mIb_Flashlight, mIb_RecordStart_Pause, mIb_SwitchLens, mIb_save;
    /**
     * Static, so it is shared by every instance. It must be set through setFreshLocalVideoList
     * before a recording is saved, because refreshLocalVideoList calls it without a check.
     */
    private static RVRefreshListener mRVRefreshListener;
    private SurfaceView mSurfaceView;
    private TextView mTv_recordTime;
    private Camera mCamera;
    private SurfaceHolder mSf_Holder;
    private MediaRecorder mMediaRecorder;
    /**
     * Only FLASH_MODE_OFF and FLASH_MODE_TORCH are ever stored here; doFlashLightON flips between
     * the two.
     */
    private String mCurrentFlashLightMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Camera id passed to Camera.open. doSwitchLens alternates it between 0 and 1, and
     * surfaceCreated reopens the camera with it.
     */
    private int mCurrentSwitchLens = 0;
    private Parameters mParameters;
    /**
     * Created with the activity, so it runs on the main thread. It carries the one-second timer
     * ticks and the delayed Bluetooth SCO retries, which onDestroy clears together.
     */
    private Handler mHandler_recordTime = new Handler();
    /**
     * Lets worker threads run code on the main thread: the merge's closing step and the
     * camera-failure dialog are both posted through it.
     */
    private Handler mHandler_FinishRecord = new Handler();
    /** Waits for the Bluetooth SCO channel of the recording being started; null when none waits. */
    private BroadcastReceiver mScoReceiver;

    /**
     * Seconds shown in mTv_recordTime. Pausing stops the ticks without resetting the count, so
     * after resuming the display keeps counting from the paused value.
     */
    private int mRecordTime = 0;
    /**
     * The string "null" marks that nothing has been recorded yet. Otherwise it holds the file that
     * a save hands to the list: the running segment, or after a merge the first segment that
     * received it.
     */
    private String mCurrentRecordFilePath = "null";
    /**
     * First recorded segment, set at the first pause. Every later merge writes into this file, and
     * "null" here means no pause has happened yet.
     */
    private String mLastRecordFilePath = "null";
    private int recordState = 1;//录制状态(0:正在录制2:录制暂停1:录制停止)

    private AudioManager mAudioManager = null;// 避免其他音频应用程序与视频同时播放音频

    /**
     * Kept so the anonymous Runnable and receiver classes below can reach the activity, where this
     * would name the inner object.
     */
    private Context mContext = this;

    /**
     * Counts one second per run and reposts itself on mHandler_recordTime, so it ticks until
     * removeCallbacks takes it off. For example, after 65 runs mRecordTime is 65 and that value is
     * formatted for display.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            mRecordTime++;//对时间进行累加计算
            mTv_recordTime.setVisibility(View.VISIBLE);
            mTv_recordTime.setText(Format.durationFormat(mRecordTime));
            mHandler_recordTime.postDelayed(this, 1000);
        }
    };
    Paint paint = new Paint();
    Canvas canvas = new Canvas();

    /**
     * 功能描述: 进入界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        initImageButton();
        initSurfaceView();

        //音频管理器
        this.mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void initSurfaceView(){
        mSurfaceView = (SurfaceView) findViewById(R.id.sf_record);
        mTv_recordTime = (TextView) findViewById(R.id.tv_record_time);
        mSf_Holder = mSurfaceView.getHolder();
        mSf_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);    // 设置Surface的缓冲类型
        mSf_Holder.setKeepScreenOn(true); // screen on while camera preview.
        mSurfaceView.setFocusable(true);
        mSurfaceView.setBackgroundColor(40);
        // Adding the callback is what drives camera setup: surfaceCreated opens the camera and
        // surfaceDestroyed releases it.
        mSf_Holder.addCallback(this);//为surfaceview的 holder绑定监听事件
    }

    private void initImageButton(){
        // 实例化视图对象
        mIb_back            = (ImageButton) findViewById(R.id.ib_record_back);
        mIb_Flashlight      = (ImageButton) findViewById(R.id.ib_record_flashlight);
        mIb_RecordStart_Pause = (ImageButton) findViewById(R.id.ib_record);
        mIb_SwitchLens      = (ImageButton) findViewById(R.id.ib_record_switchLens);
        mIb_save            = (ImageButton) findViewById(R.id.ib_record_save);
        // 绑定视图事件
        mIb_back.setOnClickListener(this);
        mIb_Flashlight.setOnClickListener(this);
        mIb_RecordStart_Pause.setOnClickListener(this);
        mIb_SwitchLens.setOnClickListener(this);
        mIb_save.setOnClickListener(this);
    }

    /**
     * 功能描述: 页面点击事件监听器
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_record_back://返回(1:录制停止,直接返回;否则保存视频，返回本地视频页面,自动刷新视频列表)
                // In the stopped state nothing has been recorded, so the page closes without
                // calling the listener.
                if(recordState==1) finish();
                else {
                    doSaveRecordVideo();
                }
                break;
            case R.id.ib_record_switchLens://切换前后摄像头镜头
                doSwitchLens();
                break;
            case R.id.ib_record_flashlight://闪光灯亮
                doFlashLightON();
                break;
            case R.id.ib_record://暂停、启动录制
                doRecordStartOrPause();
                break;
            case R.id.ib_record_save://保存视频、返回本地视频页面,自刷新视频列表
                doSaveRecordVideo();
                break;
        }
    }

    /**
     * 功能描述: 点击物理按键事件监听器
     * @param keyCode 返回键
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK://返回(1:录制停止,直接返回;否则保存视频，返回本地视频页面,自动刷新视频列表)
                // With nothing recorded, mCurrentRecordFilePath is still "null", so
                // refreshLocalVideoList only finishes the page.
                if(recordState==1)   refreshLocalVideoList();
                else {
                    doSaveRecordVideo();
                }
                break;
        }
        // Only the back key is taken here; volume and other keys keep their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * 功能描述: 保存录制视频
     */
    private void doSaveRecordVideo(){
        //(录制状态) 停止录制并保存视频
        if(recordState==0){
            // While recording with no earlier segment, the running file is complete once stopped
            // and goes straight to the list. Otherwise it is first merged into the earlier
            // segment, and the merge thread refreshes the list when it ends.
            if(mLastRecordFilePath.equals("null")){
                recordStop();
                refreshLocalVideoList();
            } else{
                recordStop();
                appendRecordVideo(true);//合并
            }
        }else {//(暂停状态) 录制暂停时视频保存
            // In the paused state the recorder is already stopped and mCurrentRecordFilePath
            // already names the first segment, so that path is handed over as it is.
            refreshLocalVideoList();
        }
    }

    /**
     * 功能描述：设置本地视频列表刷新监听
     */
    public static void setFreshLocalVideoList(RVRefreshListener listener){
        // Stores into the static field, so the listener also applies to any RecordActivity opened
        // later.
        mRVRefreshListener = listener;
    }

    /**
     * 功能描述: 刷新新增视频到本地列表并退页面
     */
    private void refreshLocalVideoList(){
        // Skips the listener when no file has been recorded yet; the page closes in either case.
        if(!mCurrentRecordFilePath.equals("null")){
            //刷新新增视频到本地列表
            File file_v = new File(mCurrentRecordFilePath);

            //获取视频封面
            String s_cover_path = "/"+file_v.getName()+".jpg";
            // Cover images live in the thumbnail cache and take the video's name plus ".jpg", so
            // X.mp4 gets X.mp4.jpg. An existing cover is reused instead of being rebuilt.
            File coverImgFile = new File(SDPath.getSDPath_cache_thumb()+s_cover_path);
            if(!coverImgFile.exists()){//封面图片不存在, 则创建
                // A missing cover is made from the video at 160 by 90 and written to that path
                // before the bean refers to it.
                Bitmap coverImgBitmap = BitmapMaker.getBitmap(this, file_v.getAbsolutePath(), 160, 90);
                BitmapSave.saveMyBitmap(coverImgBitmap,SDPath.getSDPath_cache_thumb()+s_cover_path);
            }

            BeanLocalVideo data = new BeanLocalVideo(file_v.getName(),file_v.getAbsolutePath(),coverImgFile.getAbsolutePath(),Format.getModifyTime(file_v.getAbsolutePath()),String.valueOf(file_v.lastModified()));
            mRVRefreshListener.recordVideoRefresh(data);

        }
        finish();
    }

    /**
     * 功能描述：录制暂停或启动
     */
    private void doRecordStartOrPause(){
        // Stopped and paused both start a fresh recorder, so resuming after a pause writes a new
        // segment file instead of continuing the old one.
        if(recordState==1||recordState==2){
            // The "超清" label selects 4423680 bit/s video at 30 frames per second in recordStart.
            mMediaRecorder = recordStart(mCamera,mParameters,mSurfaceView,"超清");
            //当前页面三个控件的可见性初始化
            if(mMediaRecorder!=null){
                mIb_save.setVisibility(View.VISIBLE);
                mIb_Flashlight.setVisibility(View.INVISIBLE);
                mIb_SwitchLens.setVisibility(View.INVISIBLE);
                //修改录制按钮背景图片
                mIb_RecordStart_Pause.setBackgroundResource(R.mipmap.icon_record_pause);
                recordState = 0;
                // post runs the first tick at once, so resuming at 10 seconds shows 11
                // immediately.
                mHandler_recordTime.post(timeRunnable);
            }

        }else if(recordState==0){
            //修改录制按钮背景图片
            mIb_RecordStart_Pause.setBackgroundResource(R.mipmap.icon_record);
            // 录制暂停后, 停止时间显示
            mHandler_recordTime.removeCallbacks(timeRunnable);
            recordStop();//视频录制停止
            // On the first pause the finished segment becomes the merge target. Later pauses merge
            // the segment just stopped into it without closing the page.
            if(mLastRecordFilePath.equals("null")){//第一次暂停
                mLastRecordFilePath = mCurrentRecordFilePath;
            }else {
                appendRecordVideo(false);//合并视频片段
            }
            recordState = 2;
        }
    }

    /**
     * 功能描述: 合并已录制视频片段
     */
    private void appendRecordVideo(final boolean isFinishRecord){
        // The merge runs off the UI thread; the closing step is posted back through
        // mHandler_FinishRecord, which was created with the activity and so runs
        // refreshLocalVideoList on the main thread.
        // 待合并的视频片段路径: taken here, since a resumed recording sets a new current path
        // while the merge runs; the current path points at the file that receives the merge.
        final String[] filePaths = {mLastRecordFilePath, mCurrentRecordFilePath};
        // Example: segments A then B give filePaths {A, B} and leave the current path at A.
        // Resuming then writes C, and saving merges {A, C} into A again.
        mCurrentRecordFilePath = mLastRecordFilePath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every merge writes to the same fixed name "append.mp4" and into the first
                // segment, so merges run one at a time.
                synchronized (RecordActivity.class) {
                    try {
                        // Called with the output path append.mp4 in the SD root directory and the
                        // two segment paths in recording order.
                        VideoTrimUtils.appendVideo(RecordActivity.this, SDPath.getSDPath()+"append.mp4", filePaths);

                        File lastFile = new File(filePaths[0]);
                        File appendFile = new File(SDPath.getSDPath()+"append.mp4");

                        // The merged file replaces the first segment; only when that file exists
                        // afterwards are the temporary file and the new segment deleted.
                        appendFile.renameTo(lastFile);
                        if(lastFile.exists()) {
                            appendFile.delete();
                            new File(filePaths[1]).delete();//删除当前已录制视频片段
                        }

                        //(录制暂停状态下)刷新新增视频到本地列表并退页面
                        if(isFinishRecord)
                            mHandler_FinishRecord.sendMessage(Message.obtain(mHandler_FinishRecord, new Runnable() {
                                @Override
                                public void run() {
                                    refreshLocalVideoList();
                                }
                            }));

                    } catch (IOException e) {
                        // Only appendVideo throws here, so on failure nothing is renamed or
                        // deleted and no refresh is posted; a save that reached this point leaves
                        // the page open.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds, prepares and starts a MediaRecorder on the given camera, then returns it. The
     * parameters shadow the fields of the same names, so the assignments below to
     * mCurrentRecordFilePath are the only field writes.
     */
    private MediaRecorder recordStart(Camera mCamera, Camera.Parameters mParameters, SurfaceView mSurfaceView,String which){
        MediaRecorder mMediaRecorder = new MediaRecorder();
        if(mCamera!=null&&mMediaRecorder!=null) {
            // The camera must be unlocked before setCamera so the recorder can use it;
            // surfaceDestroyed locks it again before release.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);

            // MediaRecorder requires this order: sources first, then output format, then encoders
            // and sizes, then prepare and start.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);//视频源
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);//录音源
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//录制视频文件格式
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//视频编码
            //设置视频尺寸、画面比例、视频帧频率、音频声道数、音频编码格式、视频编码位率等
            int[] w_h = getMaxCameraSize(mParameters);
            int width = w_h[0];
            if(width==1920){
                mMediaRecorder.setVideoSize(1920,1080);
            }else if(width==1280){
                mMediaRecorder.setVideoSize(1280,720);
            }else {
                mMediaRecorder.setVideoSize(1280,720);
            }
            mMediaRecorder.setAudioEncodingBitRate(128000);//设置音频位率
            mMediaRecorder.setAudioChannels(2);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//音频编码
            // A label not listed here sets neither bitrate nor frame rate, so the recorder keeps
            // its own defaults.
            switch (which){
                case "高清":
                    mMediaRecorder.setVideoEncodingBitRate(1843200);
                    mMediaRecorder.setVideoFrameRate(20);
                    break;
                case "普通":
                    mMediaRecorder.setVideoEncodingBitRate(1105920);
                    mMediaRecorder.setVideoFrameRate(15);
                    break;
                case "超清":
                    mMediaRecorder.setVideoEncodingBitRate(4423680);//设置位率
                    mMediaRecorder.setVideoFrameRate(30);//设置帧频率
                    break;
            }
            // Gives the recorder the same surface the camera previews on.
            mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());// 预览
            // File names have the form yyyyMMdd_HHmmss_SSS.mp4 with millisecond resolution, so a
            // segment resumed within the same second gets a path of its own.
            mCurrentRecordFilePath = SDPath.getSDPath()+getModifyTime()+".mp4";// 指定视频文件输出路径
            mMediaRecorder.setOutputFile(mCurrentRecordFilePath);
            final MediaRecorder recorder = mMediaRecorder;
            // The recorder is captured in a final local so the listener can release it. On any
            // error the listener stops, resets and releases it, then closes the page.
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    try {
                        recorder.stop();
                    } catch (RuntimeException e) {
                        // A recorder in its error state cannot stop; it is still reset and released.
                    }
                    recorder.reset();
                    recorder.release();

                    finish();
                }
            });
            try {
                // A failed prepare is only logged. The start that follows then throws, and on the
                // direct path that closes the page.
                mMediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 此处检查是否开启蓝牙设备，若开启则使用，避免其他音频应用程序与视频同时播放音频
            if (mAudioManager.isBluetoothScoAvailableOffCall() && mAudioManager.isBluetoothA2dpOn()) {
                // 如果是已开启蓝牙设备则开始录制音频
                // 开始录制
                mAudioManager.startBluetoothSco();
                // Recording waits here for the SCO channel. The receiver is kept in mScoReceiver
                // so onDestroy can unregister it if SCO never connects.
                registerReceiver(mScoReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra reads as -1, which takes the retry branch.
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                            // 打开SCO通道
                            mAudioManager.setBluetoothScoOn(true);
                            mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
                            if (mAudioManager.isBluetoothScoOn()) {
                                // Starts only once SCO reports on, then stops listening so later
                                // SCO broadcasts cannot start the same recorder again.
                                recorder.start();
                                unregisterReceiver(this);
                                mScoReceiver = null;
                            }
                        } else {
                            // Any SCO state other than connected asks for SCO again one second later,
                            // posted so the main thread does not wait, so this retries until a
                            // connected state arrives or the page is destroyed.
                            mHandler_recordTime.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mAudioManager.startBluetoothSco();
                                }
                            }, 1000);
                        }
                    }
                }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            } else {
                try{
                    // Without Bluetooth the recorder starts at once; a start that throws closes
                    // the page.
                    mMediaRecorder.start();
                } catch (RuntimeException e){
                    Log.e(TAG,"开始录制 - 失败");
                    finish();
                }
            }
        }

        // Returned so the caller can store it in mMediaRecorder, which recordStop and
        // surfaceDestroyed release.
        return mMediaRecorder;
    }

    /**
     * 功能描述：录制停止
     */
    private void recordStop(){
        // 释放资源
        if(mMediaRecorder!=null) {
            try {
                // The order is stop, reset, release; any exception on the way releases the
                // recorder and closes the page.
                // Stopping very soon after start can throw because no data was written.
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                // Clearing the field makes a second recordStop, and the null check in
                // surfaceDestroyed, skip this recorder.
                mMediaRecorder = null;

                mHandler_recordTime.removeCallbacks(timeRunnable);//录制停止后, 停止时间显示
            } catch (Exception e) {
                LogUtil.log.e(TAG,e.getMessage());
                mMediaRecorder.release();
                mMediaRecorder = null;
                finish();
            }
        }
    }

    /**
     * 切换前后摄像头镜头
     */
    private void doSwitchLens(){
        try {
            // Does nothing without an open camera. The old camera is stopped and released before
            // Camera.open, because a camera that is still held cannot be opened again.
            if (mCamera != null) {
                mCamera.stopPreview(); //停掉原来摄像头的预览
                mCamera.release(); //释放资源
                mCamera = null;    //取消原来摄像头
                // Example: starting on id 0, one click opens id 1 and shows the back-lens icon;
                // the next click returns to id 0 and the front-lens icon.
                if (mCurrentSwitchLens == 0) {
                    mCurrentSwitchLens = 1;
                    mCamera = Camera.open(mCurrentSwitchLens); //打开当前选中的摄像头
                    mIb_SwitchLens.setBackgroundResource(R.mipmap.icon_record_back_lens); //改变点击按钮样式后镜头
                } else if (mCurrentSwitchLens == 1) {
                    mCurrentSwitchLens = 0;
                    mCamera = Camera.open(mCurrentSwitchLens); //打开当前选中的摄像头
                    mIb_SwitchLens.setBackgroundResource(R.mipmap.icon_record_front_lens); //改变点击按钮样式前镜头
                }
                // Parameters belong to each camera, so they are read again from the newly opened
                // one. configureCameraParameters then sets the preview size and starts the
                // preview.
                mParameters = mCamera.getParameters();
                mCamera.setPreviewDisplay(mSf_Holder);// 通过surfaceview显示取景画面
                configureCameraParameters();// 配置CameraParameters
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /*
     * 闪光灯亮、灭
     * */
    private void doFlashLightON(){
        if(mCamera!=null&&mParameters!=null){
            // Each click writes the changed flash mode back to the camera and swaps the icon; a
            // mode other than off or torch leaves everything unchanged.
            if(mCurrentFlashLightMode.equals(Parameters.FLASH_MODE_OFF)){
                mCurrentFlashLightMode =Parameters.FLASH_MODE_TORCH;
                mParameters.setFlashMode(mCurrentFlashLightMode);
                mCamera.setParameters(mParameters);
                mIb_Flashlight.setBackgroundResource(R.mipmap.icon_record_flashlight_on);
            }else if(mCurrentFlashLightMode.equals(Parameters.FLASH_MODE_TORCH)){
                mCurrentFlashLightMode =Parameters.FLASH_MODE_OFF;
                mParameters.setFlashMode(mCurrentFlashLightMode);
                mCamera.setParameters(mParameters);
                mIb_Flashlight.setBackgroundResource(R.mipmap.icon_record_flashlight_off);
            }
        }
    }

    /**
     * 功能描述: 配置相机
     */
    private void configureCameraParameters(){
        //设置预览大小(根据摄像头支持的最大分辨率来设置)
        mParameters = mCamera.getParameters();
        // Preview size follows the same width rule as recordStart, so preview and recording both
        // use 1920 by 1080 or 1280 by 720.
        int[] w_h = getMaxCameraSize(mParameters);
        int width = w_h[0];
        if(width==1920){
            mParameters.setPreviewSize(1920,1080);
        }else if(width==1280){
            mParameters.setPreviewSize(1280,720);
        }else {
            mParameters.setPreviewSize(1280,720);
        }

        // 设置捕景模式
        List<String> sceneModes =   mParameters.getSupportedSceneModes();// null when the camera has none
        // The null check sits in the loop condition, so a camera without scene modes skips the
        // loop; auto_hdr is set only when it is listed.
        for(int i=0;sceneModes!=null&&i<sceneModes.size();i++){
            if(sceneModes.get(i).equals("auto_hdr"))
                mParameters.setSceneMode("auto_hdr");
        }
        // 设置50Hz或60Hz抑制，以减少条纹
        for(int i=0;i< mParameters.getSupportedAntibanding().size();i++){
            // Antibanding is set to auto only when the camera lists it.
            if( mParameters.getSupportedAntibanding().get(i).equals("auto")) {
                mParameters.setAntibanding("auto");
            }
        }

        //设置连续对焦(摄像头支持时)
        if(mParameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            mParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        //解开曝光和白平衡锁
        mParameters.setAutoExposureLock(false);
        // Both locks are cleared so exposure and white balance keep adjusting during the preview.
        mParameters.setAutoWhiteBalanceLock(false);

        //计算支持的帧频率范围
        int minData = Integer.MAX_VALUE;
        // The scan starts from the extremes so the first value seen replaces both. Ranges are in
        // thousandths of a frame per second, so {15000, 15000} and {7000, 30000} end with minData
        // 7000 and maxData 30000.
        int maxData = -1;
        List<int[]> supportFpsRangeList = mParameters.getSupportedPreviewFpsRange();
        for(int i=0;i<supportFpsRangeList.size();i++){
            int[] supportFpsRange = supportFpsRangeList.get(i);
            for(int ii=0;ii<supportFpsRange.length;ii++){
                if(supportFpsRange[ii]>maxData) maxData = supportFpsRange[ii];
                if(supportFpsRange[ii]<minData) minData = supportFpsRange[ii];
            }
        }

        //setColorEffect：为图片设置色彩效果。
        List<String> colorEffects =  mParameters.getSupportedColorEffects();
        // Selects the plain "none" effect only when the camera lists it.
        for(String s:colorEffects){
            if(s.equals("none")) mParameters.setColorEffect("none");
        }

        //////////////////////摄像头设置完毕!!!
        mCamera.setParameters(mParameters);
        //开启预览
        mCamera.startPreview();
    }

    /**
     * Widest width and tallest height are taken separately, so the pair need not be one listed
     * size; callers read only the width.
     */
    private int[] getMaxCameraSize(Camera.Parameters parameters){
        int width,height;
        List<Camera.Size> size = parameters.getSupportedPreviewSizes();

        List<Integer> width_list = new ArrayList<>(0);
        List<Integer> height_list = new ArrayList<>(0);
        for(int i=0; i<size.size(); i++){
            height = size.get(i).height;
            width = size.get(i).width;
            height_list.add(height);
            width_list.add(width);
        }
        // Collections.max throws NoSuchElementException on an empty list, so this relies on the
        // camera reporting at least one preview size.
        height = Collections.max(height_list);
        width = Collections.max(width_list);
        return new int[]{width,height};
    }


    /**
     * 功能描述: 当surface视图创建完毕
     * @param holder
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Opens the chosen lens only if no camera is held, so a camera kept across surface
        // recreation is reused and one released while recording comes back with the same lens.
        if(mCamera==null)
            mCamera = Camera.open(mCurrentSwitchLens);

        // Preview setup runs off the main thread after the camera was opened on it, and
        // configureCameraParameters starts the preview from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mCamera!=null){
                        mCamera.setPreviewDisplay(mSf_Holder);
                        configureCameraParameters();
                    }else {
                        // The failure dialog is shown on the main thread through
                        // mHandler_FinishRecord, using mContext to reach the activity.
                        Message msg = Message.obtain(mHandler_FinishRecord, new Runnable() {
                            @Override
                            public void run() {
                                TipDialog tip = new TipDialog();
                                tip.showTipDialog(mContext,"打开摄像头失败");
                            }
                        });
                        mHandler_FinishRecord.sendMessage(msg);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 功能描述: surfaceview 数据、格式改变时
     * @param holder
     * @param format
     * @param width
     * @param height
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged ");

    }

    /**
     * 功能描述: surfaceView销毁
     * @param holder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // While recording, the recorder and the camera are released and the timer stops, and
        // surfaceCreated opens the camera again; without a recorder the camera itself is released
        // and the page closes.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
                // The camera was unlocked for the recorder, so it is locked back to this process
                // before release.
                mCamera.lock();
                mCamera.release();
                mCamera = null;
                mHandler_recordTime.removeCallbacks(timeRunnable);
            }catch (Exception e){
                Log.e(TAG, "surfaceDestroyed: "+e.getMessage() );
                finish();
            }
        }else {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            finish();
        }
    }

    /**
     * SCO retries and the timer stop with the page, and a receiver still waiting for SCO is
     * unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler_recordTime.removeCallbacksAndMessages(null);
        if(mScoReceiver!=null) unregisterReceiver(mScoReceiver);
    }

    /**
     * Creates a new SimpleDateFormat on each call, since that class keeps state while formatting;
     * the pattern is the one described at the output path in recordStart.
     */
    private String getModifyTime() {
        SimpleDateFormat dd = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        return dd.format(new Date(System.currentTimeMillis()));
    }


    /**
     * 功能描述: 控制摄像头聚焦问题
     * @param event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press adds a view: a 40 by 40 CameraFocus built from the touch coordinates and
        // added to camera_focus_rootView. Each press adds another view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            CameraFocus cf = new CameraFocus(mContext,
                    event.getX(), event.getY());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(40, 40);
            cf.setLayoutParams(params);
            RelativeLayout rootView = (RelativeLayout)this.findViewById(R.id.camera_focus_rootView);

            rootView.addView(cf);
        }

        // Returning true consumes every touch event that reaches the activity, not only presses.
        return true;

    }
}
