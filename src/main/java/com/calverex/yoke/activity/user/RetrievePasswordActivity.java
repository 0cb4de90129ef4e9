/*
 * Resets a forgotten password by SMS: an 11-character number requests a reset code and reveals the
 * reset panel, and the complete button submits the code with a new password. The reset call takes
 * only the code and password, so phoneNumber is kept just for the resend link. A Handler-posted
 * runnable counts 60 seconds down on the resend link and unlocks it at zero. A successful reset
 * opens the login screen and finishes this one.
 */
package com.calverex.yoke.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.custom.dialog.LoadingDialog;
import com.calverex.yoke.util.ToastShow;

public class RetrievePasswordActivity extends BackAppCompatActivity implements View.OnClickListener {
    private static final String TAG = "RetrieveActivity";
    private Context mContext = this;
    private EditText mEt_mobile;
    private EditText mEt_code;
    private EditText mEt_password;

    private Button mBt_get_code;
    private Button mBt_complete;

    private LinearLayout mLl_get_code;

    /**
     * Set by getIdentifyingCode on every press, even when validation then rejects it. Only the
     * resend link reuses it.
     */
    private String phoneNumber;

    private AlertDialog loadingDialog;
    private AVUser mAvUser;

    private TextView mTv_again_getCode;
    private LinearLayout mLl_retrieve_password;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        setTitle("重置密码");
        initView();
        // Created once here. retrievePassword shows it, and the reset callback dismisses it on
        // both outcomes.
        loadingDialog = LoadingDialog.showLoadingDialog(mContext, "重置密码");
    }
    private void initView(){
        mEt_mobile = (EditText) findViewById(R.id.et_include_mobileNumber);
        mEt_code = (EditText) findViewById(R.id.et_include_code);
        mEt_password = (EditText) findViewById(R.id.et_include_password);

        mBt_get_code = (Button) findViewById(R.id.bt_include_getCode);
        mBt_complete = (Button) findViewById(R.id.bt_include_complete);

        mBt_get_code.setOnClickListener(this);
        mBt_complete.setOnClickListener(this);

        mLl_get_code = (LinearLayout) findViewById(R.id.ll_get_identifying_code);
        mLl_retrieve_password = (LinearLayout) findViewById(R.id.ll_include_retrieve_password);

        mTv_again_getCode = (TextView) findViewById(R.id.tv_retrieve_again_get_code);
        mTv_again_getCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_include_getCode:
                Log.d(TAG," bt_include_getCode");
                getIdentifyingCode();
                break;
            case R.id.tv_retrieve_again_get_code:
                // Resends to the stored number and starts the countdown straight away, without
                // waiting for the result. The callback only reports the outcome by toast.
                AVUser.requestPasswordResetBySmsCodeInBackground(phoneNumber, new RequestMobileCodeCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e != null){
                            ToastShow.showToast(mContext, e.getMessage());
                        }else{
                            ToastShow.showToast(mContext, getResources().getString(R.string.sent_code));
                        }
                    }
                });
                setGetCodeInvalidation(true);
                break;
            case R.id.bt_include_complete:
                retrievePassword();
                break;
        }
    }

    /**
     * Checks the code (at least four characters) before the password (non-empty), so when both are
     * wrong only the code toast appears.
     */
    private void retrievePassword() {
        final String code = mEt_code.getText().toString();
        if(code.equals("") || code.length() < 4){
            ToastShow.showToast(this, getResources().getString(R.string.please_input_right_code));
            return;
        }else{
            final String password = mEt_password.getText().toString();
            if(password.equals("")){
                ToastShow.showToast(this, getResources().getString(R.string.please_input_password));
            }else{
                loadingDialog.show();
                // On success, opens the login screen so the user signs in with the new password.
                // On error, the message is shown and the form keeps its input.
                AVUser.resetPasswordBySmsCodeInBackground(code, password, new UpdatePasswordCallback() {
                    @Override
                    public void done(AVException e) {
                        loadingDialog.dismiss();
                        if(e == null){
                            Intent intent = new Intent(RetrievePasswordActivity.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }else{
                            ToastShow.showToast(mContext, e.getMessage());
                        }
                    }
                });

            }
        }

    }

    private void getIdentifyingCode() {
        phoneNumber = mEt_mobile.getText().toString();
        if(phoneNumber.equals("")){
            ToastShow.showToast(this, getResources().getString(R.string.please_input_mobile_number));
            return;
        }else if(phoneNumber.length() == 11){
            AVUser.requestPasswordResetBySmsCodeInBackground(phoneNumber, new RequestMobileCodeCallback() {
                @Override
                public void done(AVException e) {
                    if(e != null){
                        ToastShow.showToast(mContext, e.getMessage());
                    }else{
                        ToastShow.showToast(mContext, getResources().getString(R.string.sent_code));
                    }
                }
            });

            // The reset panel appears and the countdown starts right after the request is queued,
            // not in its callback. The form therefore moves on even if sending fails, and the
            // failure shows only as a toast.
            setViewVisibility(mLl_retrieve_password);
            setGetCodeInvalidation(true);
            mEt_code.setFocusable(true);
            mEt_code.setFocusableInTouchMode(true);
            mEt_code.requestFocus();
        }else{
            ToastShow.showToast(this, getResources().getString(R.string.please_input_right_mobile_number));
        }
    }

    /**
     * 页面控件显示控制
     */
    private void setViewVisibility(View viewVisibility){
        mLl_get_code.setVisibility(View.GONE);
        viewVisibility.setVisibility(View.VISIBLE);
    }

    /**
     * 控制获取验证码按钮的状态
     */
    private void setGetCodeInvalidation(boolean invalidation){
        //获取验证码按钮设置已经不可用
        if(invalidation){
            mTv_again_getCode.setClickable(false);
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

    private Handler handler = new Handler();
    /**
     * Seconds left on the resend countdown. Decremented once per second, it reaches 0 on the 60th
     * tick, which unlocks the link.
     */
    private int time = 60;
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

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the runnable stops rescheduling and touching views after
        // destruction.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
