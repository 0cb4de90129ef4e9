package com.calverex.yoke;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;

/**
 * Connects the app to its cloud backend once, before any screen starts.
 */
public class YokeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AVOSCloud.initialize(this, getString(R.string.avos_app_id), getString(R.string.avos_app_key));
    }
}
