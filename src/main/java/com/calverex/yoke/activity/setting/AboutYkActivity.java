/*
 * Shows the installed app's version name and, when the check-update row is tapped, runs a
 * background cloud query for the "AppInfo" record whose platform is "Android". The record's
 * "version" is compared with the installed version name, and the result is a tip dialog, an update
 * prompt carrying the file URL, or an error tip. The loading dialog is built once in onCreate,
 * then shown before each query and dismissed when its callback runs. The static instance is set in
 * onCreate and cleared in onDestroy, and isFinish reads it so the callback skips dialogs once the
 * screen is going away.
 */
package com.calverex.yoke.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.custom.dialog.LoadingDialog;
import com.calverex.yoke.custom.dialog.TipDialog;
import com.calverex.yoke.custom.dialog.UpdateDialog;

import org.json.JSONException;

public class AboutYkActivity extends BackAppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AboutHyHyActivity";
    /**
     * This activity itself, used for package lookups and as the context for every dialog shown
     * here.
     */
    private Context mContext = AboutYkActivity.this;

    /**
     * Set in onCreate and cleared in onDestroy so the query callback can ask, through isFinish,
     * whether this screen is closing before it shows a dialog.
     */
    public static AboutYkActivity aboutYKInstance = null;
    private TipDialog mTipDialog;
    private AlertDialog mDialog_loading;  // 进度条

    private LinearLayout mLl_CheckUpdate;

    private TextView tv_version;
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_yk);
        // Must be set before any click can start a query, because isFinish treats a null instance
        // as a closed screen.
        aboutYKInstance = this;
        setTitle(getResources().getString(R.string.about_yk));
        initCheckUpdate();
        // Kept in a field so the update click can show it again and the query callback can dismiss
        // it.
        loadingDialog = LoadingDialog.showLoadingDialog(mContext, "正在查询...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears only when the field still points at this object, so a newer instance created
        // before this one's onDestroy keeps its own reference.
        if (aboutYKInstance == this) {
            aboutYKInstance = null;
        }
    }

    /**
     * 检测更新相关
     */
    private void initCheckUpdate() {
        mLl_CheckUpdate = (LinearLayout) findViewById(R.id.ll_check_update);
        mLl_CheckUpdate.setOnClickListener(this);
        mTipDialog = new TipDialog();
        tv_version = (TextView) findViewById(R.id.tv_version);

        try {
            // Reads this app's own package info to get its version name; if the lookup throws, the
            // error is only logged and the version text keeps its layout default.
            PackageInfo pi = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // The label text is joined directly to the version name, for example the label
            // followed by "1.2.0".
            tv_version.setText(getResources().getString(R.string.about_txt_version) + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 检查更新
            case R.id.ll_check_update:
                // Shown before the query starts; the callback dismisses it first, whatever the
                // outcome.
                loadingDialog.show();
                AVQuery<AVObject> query = AVQuery.getQuery("AppInfo");
                query.whereEqualTo("platform", "Android");
                // The first matching row, or null, arrives in done; on a failed query the
                // exception argument is non-null instead.
                query.getFirstInBackground(new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        // Dismissed before any branching so that every path, including the error
                        // ones, closes the loading dialog.
                        loadingDialog.dismiss();
                        // Any query exception, not only a missing connection, ends in the
                        // error_Net tip below.
                        if (e == null) {
                            // 找到更新包
                            if (avObject != null) {
                                try {
                                    PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                                            mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                                    String versionName = pi.versionName;
                                    // 已经在最新版本中
                                    if (versionName.equals(avObject.getString("version"))) {
                                        if (!isFinish()) {
                                            mTipDialog.showTipDialog(mContext, getResources().getString(R.string.update_now_latestVersion));
                                        }
                                    } else if (avObject.get("updateFile") == null) {   // 无可用更新包
                                        if (!isFinish()) {
                                            mTipDialog.showTipDialog(mContext, getResources().getString(R.string.update_now_latestVersion));
                                        }
                                    } else {
                                        // 存在更新包，提示更新
                                        final String sUrl = avObject.getJSONObject("updateFile").getString("url");
                                        if (!isFinish()) {
                                            UpdateDialog.promptUpdateDialog(mContext, sUrl);
                                        }
                                    }
                                } catch (PackageManager.NameNotFoundException e1) {
                                    // A failed package lookup is only logged, so no dialog appears
                                    // for this case.
                                    e1.printStackTrace();
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    if (!isFinish()) {
                                        mTipDialog.showTipDialog(mContext, getResources().getString(R.string.custom_update_failed));
                                    }
                                }
                            } else {
                                // A null row with no exception means no Android record exists,
                                // which is reported as already up to date.
                                if (!isFinish()) {
                                    mTipDialog.showTipDialog(mContext, getResources().getString(R.string.update_now_latestVersion));
                                }
                            }
                        } else {
                            // 没有网络，提示用户
                            if (!isFinish()) {
                                mTipDialog.showTipDialog(mContext, getResources().getString(R.string.error_Net));
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * True once the activity is finishing or destroyed; dialogs from the async callback are skipped
     * in that case.
     */
    private boolean isFinish() {
        // Null after onDestroy has run, so a callback arriving later shows nothing.
        return aboutYKInstance == null || aboutYKInstance.isFinishing();
    }
}
