/*
 * Entry screen that skips straight to MainActivity when AVUser already has a cached current user,
 * and otherwise offers three buttons: login, registration, or opening MainActivity directly. Every
 * button launch uses the zoom transition. Each onCreate stores the new instance in the static
 * instance field.
 */
package com.calverex.yoke.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.avos.avoscloud.AVUser;
import com.calverex.yoke.R;
import com.calverex.yoke.activity.user.LoginActivity;
import com.calverex.yoke.activity.user.RegisterActivity;

public class FirstPageActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "FirstPageActivity";
    private Context mContext = this;
    public static FirstPageActivity instance;

    private Button mBt_login,mBt_register,mBt_test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_page);

        // Overwritten on every creation, so it always holds the most recently created instance,
        // including one that is about to finish below.
        FirstPageActivity.instance = this;

        // finish() only schedules the close and does not return, so initView still runs and binds
        // the buttons on this short-lived instance.
        if (AVUser.getCurrentUser() != null) {
            Intent it = new Intent(this, MainActivity.class);
            this.startActivity(it);
            this.finish();
        }

        initView();
    }



    private void initView() {
        mBt_login = (Button) findViewById(R.id.bt_first_page_signIn);
        mBt_login.setOnClickListener(this);

        mBt_register = (Button) findViewById(R.id.bt_first_page_register);
        mBt_register.setOnClickListener(this);

        mBt_test = (Button) findViewById(R.id.bt_first_page_test);
        mBt_test.setOnClickListener(this);

    }



    @Override
    public void onClick(View v) {
        // One Intent whose target is chosen by the clicked button id; the login and register
        // launches also carry a true boolean extra under their own key.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.bt_first_page_signIn:
                intent.setClass(mContext,LoginActivity.class);
                intent.putExtra("firstPageLogin", true);
                break;
            case R.id.bt_first_page_register:
                intent.setClass(mContext,RegisterActivity.class);
                intent.putExtra("firstPageRegister", true);
                break;
            case R.id.bt_first_page_test:
                intent.setClass(mContext, MainActivity.class);
                break;
            default:
                break;
        }
        startActivity(intent);
        // Must follow startActivity so the zoom animations apply to that transition.
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }


}
