/*
 * Signs a user in with a phone number and password through the cloud backend's user API. onCreate
 * sets up the action bar, registers this screen as the action-bar listener, binds the views and
 * builds the loading dialog. A tap on the login button runs login, which rejects an empty field
 * with a toast and otherwise starts a background login. The login callback closes the dialog and
 * then either leaves the screen or shows the error.
 */
package com.calverex.yoke.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.activity.MainActivity;
import com.calverex.yoke.custom.LoginAppCompatActivity;
import com.calverex.yoke.custom.dialog.LoadingDialog;
import com.calverex.yoke.util.ToastShow;

/**
 * Phone and password login. The action-bar button opens RegisterActivity instead, and the
 * "忘记密码?" link opens RetrievePasswordActivity.
 */
public class LoginActivity extends LoginAppCompatActivity implements LoginAppCompatActivity.ActionBarClickListener {
    /**
     * Holds the activity itself, so that the anonymous login callback can pass a Context without
     * writing LoginActivity.this.
     */
    private Context mContext = this;
    private EditText mEt_mobile;
    private EditText mEt_password;

    private Button mBt_login;
    private TextView mTv_forget_password;

    private AlertDialog loadingDialog;
    private boolean isFromFirstPageOpen;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setActionBar("登录", "注册");
        // The base class's onClick sends taps on the right-hand action-bar text to clickListener
        // below, which opens registration.
        setClickListener(this);
        // True only when FirstPageActivity opened this screen. After a successful login it decides
        // whether MainActivity is started before this screen finishes.
        isFromFirstPageOpen = getIntent().getBooleanExtra("firstPageLogin", false);
        initView();
        // Shown when the login request starts; the login callback dismisses it either way.
        loadingDialog = LoadingDialog.showLoadingDialog(mContext, "登录中...");
    }

    private void initView() {
        mEt_mobile = (EditText) findViewById(R.id.et_login_mobileNumber);
        mEt_password = (EditText) findViewById(R.id.et_login_password);
        mBt_login = (Button) findViewById(R.id.bt_login);
        mTv_forget_password = (TextView) findViewById(R.id.tv_login_forget_password);

        mBt_login.setOnClickListener(this);
        mTv_forget_password.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs first so that an action-bar tap reaches clickListener; the switch below has no case
        // for that view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_login_forget_password:
                Intent intent = new Intent(mContext, RetrievePasswordActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void login() {
        String phoneNumber = mEt_mobile.getText().toString();
        String password = mEt_password.getText().toString();
        // Only a fully empty field is rejected here; whitespace or a malformed number is sent as
        // typed and left for the server to refuse.
        if (phoneNumber.equals("")) {
            ToastShow.showToast(this, getResources().getString(R.string.please_input_mobile_number));
        } else if (password.equals("")) {
            ToastShow.showToast(this, getResources().getString(R.string.please_input_password));
        } else {
            // The dialog is not cancelable, so the user cannot act on this screen again until the
            // callback dismisses it.
            loadingDialog.show();
            // A phone sign-up has the phone number as its username.
            AVUser.logInInBackground(phoneNumber, password, new LogInCallback<AVUser>() {
                @Override
                public void done(AVUser avUser, AVException e) {
                    loadingDialog.dismiss();
                    if (e == null) {
                        Toast.makeText(mContext, "登录成功", Toast.LENGTH_SHORT).show();
                        if (isFromFirstPageOpen) {
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                        }
                        // Leaves the screen on every success. From the first page, MainActivity
                        // has already been started above; otherwise the user returns to the screen
                        // underneath.
                        finish();
                    } else {
                        // On failure the screen stays open with both fields as typed, so the user
                        // can correct them and try again.
                        ToastShow.showToast(LoginActivity.this, e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void clickListener() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Passed on so that a sign-up begun from the first page also ends in MainActivity.
        intent.putExtra("firstPageRegister", isFromFirstPageOpen);
        startActivity(intent);
        // Removes this screen from the back stack, so going back from registration does not return
        // to the login form.
        finish();
    }
}
