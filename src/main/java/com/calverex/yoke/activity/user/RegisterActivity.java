/*
 * Walks a new user through three panels of phone registration on one screen: request an SMS code
 * for an 11-character number, sign up or log in with that code, then set a password and default
 * profile fields. Each step makes a background cloud call, and only that call's success callback
 * moves the form on, by marking the next progress circle and swapping panels through
 * setViewVisibility. State passes forward in fields: phoneNumber from the first step feeds the
 * resend link and the sign-up, and mAvUser from the second step is the object setPassword saves. A
 * Handler-driven 60-second countdown locks the resend link between requests.
 */
package com.calverex.yoke.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.custom.LoginAppCompatActivity;
import com.calverex.yoke.custom.dialog.LoadingDialog;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.bitmap.BitmapSave;
import com.calverex.yoke.util.sdcard.SDPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

public class RegisterActivity extends LoginAppCompatActivity  implements LoginAppCompatActivity.ActionBarClickListener {
    private static final String TAG = "RegisterActivity";
    private Context mContext = this;
    private EditText mEt_mobile;
    private EditText mEt_code;
    private EditText mEt_password;

    private Button mBt_get_code;
    private Button mBt_next;
    private Button mBt_complete;

    private TextView mCircle_one;
    private TextView mCircle_two;
    private TextView mCircle_three;
    private LinearLayout mLl_get_code;
    private LinearLayout mLl_input_code;
    private LinearLayout mLl_set_password;

    private TextView mTv_again_getCode;

    /**
     * Set each time the get-code button is pressed, even when validation then rejects it. The
     * resend link and the sign-up call both reuse it rather than rereading the field, so editing
     * the mobile field after a code was sent has no effect on them.
     */
    private String phoneNumber;
    /**
     * Holds the user returned by the code sign-up, and setPassword writes its fields into this
     * object. A successful inputIdentifyingCode must therefore run before the complete button's
     * save.
     */
    private AVUser mAvUser;
    private AlertDialog loadingDialog;
    /**
     * Read from the "firstPageRegister" extra and false when that extra is absent. It decides
     * whether a successful save opens MainActivity before finishing.
     */
    private boolean isFromFirstPageOpen;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setActionBar("手机注册","登录");
        setClickListener(this);
        isFromFirstPageOpen = getIntent().getBooleanExtra("firstPageRegister",false);
        initView();
        // The loading dialog is created once here. setPassword shows it, and the save callback
        // dismisses it on both success and error.
        loadingDialog = LoadingDialog.showLoadingDialog(mContext, "注册中...");
    }
    private void initView(){
        mEt_mobile = (EditText) findViewById(R.id.et_include_mobileNumber);
        mEt_code = (EditText) findViewById(R.id.et_include_code);
        mEt_password = (EditText) findViewById(R.id.et_include_password);
        mBt_get_code = (Button) findViewById(R.id.bt_include_getCode);
        mBt_next = (Button) findViewById(R.id.bt_include_next);
        mBt_complete = (Button) findViewById(R.id.bt_include_complete);

        mBt_get_code.setOnClickListener(this);
        mBt_next.setOnClickListener(this);
        mBt_complete.setOnClickListener(this);

        mCircle_one = (TextView) findViewById(R.id.tv_circle_one);
        mCircle_two = (TextView) findViewById(R.id.tv_circle_two);
        mCircle_three = (TextView) findViewById(R.id.tv_circle_three);

        mLl_get_code = (LinearLayout) findViewById(R.id.ll_get_identifying_code);
        mLl_input_code = (LinearLayout) findViewById(R.id.ll_input_identifying_code);
        mLl_set_password = (LinearLayout) findViewById(R.id.ll_set_login_password);

        mTv_again_getCode = (TextView) findViewById(R.id.tv_again_get_code);
        mTv_again_getCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.bt_include_getCode:
                getIdentifyingCode();
                break;
            case R.id.tv_again_get_code:
                // Locks the resend link and starts the countdown before the request is sent, so
                // the link can't be tapped again while the request is in flight. On success the
                // same call runs again, which cancels the pending tick and posts a fresh one
                // without resetting time.
                setGetCodeInvalidation(true);
                AVOSCloud.requestSMSCodeInBackground(phoneNumber, new RequestMobileCodeCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e == null){
                            setGetCodeInvalidation(true);
                            mEt_code.setFocusable(true);
                            mEt_code.setFocusableInTouchMode(true);
                            mEt_code.requestFocus();
                            ToastShow.showToast(mContext, getResources().getString(R.string.sent_code));
                        }else{
                            ToastShow.showToast(RegisterActivity.this, e.getMessage());
                        }
                    }
                });
                break;
            case R.id.bt_include_next:
                inputIdentifyingCode();
                break;
            case R.id.bt_include_complete:
                setPassword();
                break;
        }
    }
    /**
     * Final step. It rejects an empty password; otherwise it fills default profile attributes plus
     * the password on the user from the code step and saves them in the background.
     */
    private void setPassword(){
        final String password = mEt_password.getText().toString();
        if(password.equals("")){
            ToastShow.showToast(this, getResources().getString(R.string.please_input_password));
        }else{
            loadingDialog.show();
            // Decodes the bundled default avatar, writes it as a JPEG into the thumbnail cache and
            // wraps that file for upload. If the file can't be opened, the exception is only
            // printed and userHead is stored as null.
            Bitmap headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_head);
            String path = SDPath.getSDPath_cache_thumb() + "/defaultHead.jpg";
            BitmapSave.saveMyBitmap(headBitmap,path);
            File head_thumb = new File(path);
            AVFile avFile = null;
            try {
                avFile = AVFile.withFile("defaultHead.jpg", head_thumb);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mAvUser.put("userHead", avFile);
            mAvUser.put("introduction", getResources().getString(R.string.user_info_introduction_default));
            // The nickname is a fixed prefix plus a number from 0 to 99999 with no padding. For
            // example, nextInt returning 42 gives the prefix followed by 42.
            mAvUser.put("nickName", "优课TV" + new Random().nextInt(100000));
            mAvUser.put("password", password);
            mAvUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // The dialog is dismissed before the result is checked, so it closes whether
                    // the save succeeded or failed.
                    loadingDialog.dismiss();
                    if(e == null){
                        Toast.makeText(mContext,"注册成功",Toast.LENGTH_SHORT).show();
                        // Only a screen opened from the first page goes on to MainActivity.
                        // Otherwise finish simply returns to whatever started registration.
                        if(isFromFirstPageOpen){
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }else{
                        ToastShow.showToast(RegisterActivity.this, e.getMessage());
                    }
                }
            });
        }
    }
    /**
     * Second step. It checks the typed code locally, then signs up or logs in with the stored
     * phone number and that code.
     */
    private void inputIdentifyingCode(){
        String code = mEt_code.getText().toString();
        // Any code shorter than four characters, including an empty one, is rejected here. Longer
        // codes go to the server unchanged.
        if(code.equals("") || code.length() < 4){
            ToastShow.showToast(this, getResources().getString(R.string.please_input_right_code));
            return;
        }else{
            AVUser.signUpOrLoginByMobilePhoneInBackground(phoneNumber, code,new LogInCallback<AVUser>() {
                @Override
                public void done(AVUser avUser, AVException e) {
                    if(e == null){
                        // Only a non-null user moves the form to the password step. On error the
                        // form stays on the code step and the failure is shown.
                        if (avUser != null) {
                            mAvUser = avUser;
                            mCircle_three.setBackgroundResource(R.drawable.register_select_circle_bg);
                            setViewVisibility(mLl_set_password, mLl_input_code);
                            mEt_password.setFocusable(true);
                            mEt_password.setFocusableInTouchMode(true);
                            mEt_password.requestFocus();
                        }
                    }else{
                        Log.d(TAG,"e :" + e.toString());
                        ToastShow.showToast(RegisterActivity.this, e.getMessage());
                    }
                }
            });
        }

    }

    private void getIdentifyingCode(){
        phoneNumber = mEt_mobile.getText().toString();
        if(phoneNumber.equals("")){
            ToastShow.showToast(this, getResources().getString(R.string.please_input_mobile_number));
            return;
        }else if(phoneNumber.length() == 11){
            AVOSCloud.requestSMSCodeInBackground(phoneNumber, new RequestMobileCodeCallback() {
                @Override
                public void done(AVException e) {
                    if(e == null){
                        // On success, marks step two and shows the code panel. The password panel
                        // is hidden as well, and setViewVisibility hides the get-code panel in any
                        // case.
                        mCircle_two.setBackgroundResource(R.drawable.register_select_circle_bg);
                        setViewVisibility(mLl_input_code, mLl_set_password);
                        setGetCodeInvalidation(true);
                        mEt_code.setFocusable(true);
                        mEt_code.setFocusableInTouchMode(true);
                        mEt_code.requestFocus();
                    }else{
                        ToastShow.showToast(RegisterActivity.this, e.getMessage());
                    }
                }
            });
        }else{
            ToastShow.showToast(this, getResources().getString(R.string.please_input_right_mobile_number));
        }

    }

    /**
     * Seconds left on the resend countdown. Each run decrements it and reposts itself after 1000
     * ms. Starting from 60, runs 1 to 59 show renew(59) down to renew(1), and the 60th run, about
     * 60 s after the first post, reaches 0. That run calls setGetCodeInvalidation(false), which
     * resets time to 60 and re-enables the link.
     */
    private int time = 60;
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            time--;
            if(time == 0){
                setGetCodeInvalidation(false);
            }else{
                mTv_again_getCode.setText(getResources().getString(R.string.renew)+"("+time+")");
                handler.postDelayed(this,1000);
            }
        }
    };

    /**
     * 控制获取验证码按钮的状态
     */
    private void setGetCodeInvalidation(boolean invalidation){
        //获取验证码按钮设置已经不可用
        if(invalidation){
            mTv_again_getCode.setClickable(false);
            // keep a single countdown running
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable,1000);
            mTv_again_getCode.setBackgroundResource(R.drawable.bg_get_code_clicked);
            mTv_again_getCode.setTextColor(getResources().getColor(R.color.gray));
        }else{
            time = 60;
            mTv_again_getCode.setClickable(true);
            mTv_again_getCode.setText(getResources().getString(R.string.renew));
            mTv_again_getCode.setBackgroundResource(R.drawable.bg_get_code);
            mTv_again_getCode.setTextColor(getResources().getColor(R.color.orange));
        }
    }
    /**
     * 页面控件显示控制
     */
    private void setViewVisibility(View viewVisibility, View viewGone){
        mLl_get_code.setVisibility(View.GONE);
        viewGone.setVisibility(View.GONE);
        viewVisibility.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the runnable stops rescheduling itself and doesn't update
        // the text view after the activity is gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void clickListener() {
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
