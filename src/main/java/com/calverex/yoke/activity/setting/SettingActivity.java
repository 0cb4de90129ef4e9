/*
 * Settings screen that shows the login state, the cache size and two playback switches stored in
 * the "settingInfo" preferences, and routes row taps to user info, login, feedback, about and
 * logout. onCreate opens the preferences before reading them into the toggles. onResume re-reads
 * the current user on every return, so the nickname and logout row follow logins made on other
 * screens. Tapping a switch row writes the flipped value through setToggleButton before updating
 * the toggle. Logout goes through a confirm dialog that resets the same views as the logged-out
 * branch of onResume.
 */
package com.calverex.yoke.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVUser;
import com.calverex.yoke.R;
import com.calverex.yoke.activity.user.LoginActivity;
import com.calverex.yoke.activity.user.UserInfoActivity;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.custom.dialog.TipDialog;
import com.calverex.yoke.util.DataCleanManager;
import com.calverex.yoke.util.ToastShow;

/**
 * 设置
 */
public class SettingActivity extends BackAppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SettingActivity";
    private Context mContext = this;

    private RelativeLayout mRl_click_login;
    private RelativeLayout mRl_quit_login;
    private RelativeLayout mRl_clear_cache;
    private RelativeLayout mRl_allow_wifi_play;
    private RelativeLayout mRl_video_auto_play;
    private RelativeLayout mRl_about_yk;
    private RelativeLayout mRl_feedback;

    private TextView mTv_nickName;
    private TextView mTv_click_Login;
    private TextView mTv_clear_cache;

    private ToggleButton mTbt_allow_wifi_play;
    private ToggleButton mTbt_auto_play;

    private SharedPreferences sp_setting;
    /**
     * One editor created with the preferences and reused for every commit made by setToggleButton.
     */
    private SharedPreferences.Editor editor_setting;

    private AVUser avUser;
    private TipDialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(getResources().getString(R.string.txt_setting));

        // Must run before initToggleButton, which reads sp_setting to set the initial toggle
        // states.
        initSharedPreferences();
        initRelativeLayout();
        initTextView();
        initToggleButton();
        tipDialog = new TipDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 检测用户是否登录
         * 登录了显示昵称，
         * 没有登录则显示点击登录
         */
        avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            mTv_click_Login.setVisibility(View.GONE);
            mRl_quit_login.setVisibility(View.VISIBLE);
            // The displayed name comes from the user object's "nickName" field.
            mTv_nickName.setText(avUser.getString("nickName"));
        } else {
            mTv_click_Login.setVisibility(View.VISIBLE);
            mRl_quit_login.setVisibility(View.GONE);
            mTv_nickName.setText(getResources().getString(R.string.txt_nickName));
        }
    }

    /**
     * 初始化轻量级存储
     */
    private void initSharedPreferences() {
        sp_setting = getSharedPreferences("settingInfo", MODE_APPEND);
        editor_setting = sp_setting.edit();
    }

    private void initToggleButton() {
        mTbt_allow_wifi_play = (ToggleButton) findViewById(R.id.tbt_allow_wifi_play);
        mTbt_auto_play = (ToggleButton) findViewById(R.id.tbt_auto_play);
        // Missing keys default to false, so both toggles start unchecked until a value has been
        // saved.
        if (sp_setting.getBoolean("allowNoWifiPlay", false)) {
            mTbt_allow_wifi_play.setChecked(true);
        } else {
            mTbt_allow_wifi_play.setChecked(false);
        }
        if (sp_setting.getBoolean("autoPlay", false)) {
            mTbt_auto_play.setChecked(true);
        } else {
            mTbt_auto_play.setChecked(false);
        }
    }

    private void initTextView() {
        mTv_nickName = (TextView) findViewById(R.id.tv_nickName);
        mTv_click_Login = (TextView) findViewById(R.id.tv_click_login);
        mTv_clear_cache = (TextView) findViewById(R.id.tv_clear_cache);
        try {
            // Shows the size text computed by DataCleanManager; any exception is only logged and
            // the layout's default text stays.
            mTv_clear_cache.setText(DataCleanManager.getTotalCacheSize(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRelativeLayout() {
        mRl_click_login = (RelativeLayout) findViewById(R.id.rl_click_login);
        // All seven rows send their taps to onClick, which switches on the view id.
        mRl_click_login.setOnClickListener(this);

        mRl_clear_cache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        mRl_clear_cache.setOnClickListener(this);

        mRl_allow_wifi_play = (RelativeLayout) findViewById(R.id.rl_allow_wifi_play);
        mRl_allow_wifi_play.setOnClickListener(this);

        mRl_video_auto_play = (RelativeLayout) findViewById(R.id.rl_video_auto_play);
        mRl_video_auto_play.setOnClickListener(this);

        mRl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
        mRl_feedback.setOnClickListener(this);

        mRl_about_yk = (RelativeLayout) findViewById(R.id.rl_about_yk);
        mRl_about_yk.setOnClickListener(this);

        mRl_quit_login = (RelativeLayout) findViewById(R.id.rl_quit_login);
        mRl_quit_login.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 昵称
            case R.id.rl_click_login:
                // The current user is checked again at click time instead of using the avUser
                // cached in onResume.
                if (AVUser.getCurrentUser() != null) {
                    Intent intent_Info = new Intent(mContext, UserInfoActivity.class);
                    startActivity(intent_Info);
                } else {
                    Intent intent_login = new Intent(mContext, LoginActivity.class);
                    startActivity(intent_login);
                }
                break;
            // 清理缓存
            case R.id.rl_clear_cache:
                DataCleanManager.clearAllCache(mContext);
                // The label is set to "0kB" directly and is not recomputed from the cache after
                // clearing.
                mTv_clear_cache.setText("0kB");
                break;
            // 非WiFi环境下播放
            case R.id.rl_allow_wifi_play:
                // The tap inverts the current state: a checked toggle stores false and then
                // unchecks, and an unchecked one stores true and then checks. The preference is
                // written before the view changes.
                if (mTbt_allow_wifi_play.isChecked()) {
                    setToggleButton("allowNoWifiPlay", false);
                    mTbt_allow_wifi_play.setChecked(false);
                } else {
                    setToggleButton("allowNoWifiPlay", true);
                    mTbt_allow_wifi_play.setChecked(true);
                }
                break;
            // 视频自动播放
            case R.id.rl_video_auto_play:
                if (mTbt_auto_play.isChecked()) {
                    setToggleButton("autoPlay", false);
                    mTbt_auto_play.setChecked(false);
                } else {
                    setToggleButton("autoPlay", true);
                    mTbt_auto_play.setChecked(true);
                }
                break;
            // 意见反馈
            case R.id.rl_feedback:
                // Feedback needs a logged-in user; without one the login screen opens instead.
                if (AVUser.getCurrentUser() != null) {
                    Intent intent = new Intent(this, UserFeedbackActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            // 关于
            case R.id.rl_about_yk:
                Intent intent_yk = new Intent(mContext, AboutYkActivity.class);
                startActivity(intent_yk);
                break;
            // 退出登录
            case R.id.rl_quit_login:
                // This row is visible only while a user is logged in, as set in onResume and reset
                // after logout.
                showQuitDialog("确定要退出帐号吗？");
                break;
        }
    }
    /**
     * Builds a confirm dialog from the dialog_tip layout with s as its message; the positive
     * button logs out and the negative one only dismisses.
     */
    public void showQuitDialog(String s) {
        final AlertDialog.Builder builderL = new AlertDialog.Builder(mContext);
        final View viewL = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip, null);
        builderL.setView(viewL);

        TextView tv = (TextView) viewL.findViewById(R.id.tv_tip_content);
        tv.setText(s);

        builderL.setPositiveButton((mContext.getResources().getString(R.string.sure)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AVUser.logOut();// 清除缓存用户对象
                // The current user is read again after logOut to confirm it was cleared; only then
                // are the views reset, otherwise a toast reports the failure.
                AVUser currentUser = AVUser.getCurrentUser();//现在的currentUser是null了
                if(currentUser == null) {
                    mTv_click_Login.setVisibility(View.VISIBLE);
                    mRl_quit_login.setVisibility(View.GONE);
                    // Mirrors the logged-out branch of onResume so the screen updates without
                    // waiting for the next resume.
                    mTv_nickName.setText(getResources().getString(R.string.txt_nickName));
                }else
                    ToastShow.showToast(mContext,"退出异常");
            }
        });
        builderL.setNegativeButton((mContext.getResources().getString(R.string.cancel)), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog ad = builderL.create();
        ad.show();
    }
    /**
     * Stores one boolean under the given key, "allowNoWifiPlay" or "autoPlay", and commits it
     * synchronously so the value is saved before the toggle is redrawn.
     */
    private void setToggleButton(String sp, boolean turnOn) {
        editor_setting.putBoolean(sp, turnOn);
        editor_setting.commit();
    }
}
