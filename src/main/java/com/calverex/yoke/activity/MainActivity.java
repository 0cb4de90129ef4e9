/*
 * Hosts the two-page main screen. A custom grid acts as the bottom menu: each tap sets the pager
 * page and the adapter's highlighted item, and each page change turns the action bar title on or
 * off. On creation it starts ShareSDK, which onDestroy stops. It also queries the cloud "AppInfo"
 * record for Android, prompts for an update when the version name differs, and deletes any
 * leftover update APK. The back key finishes the activity only on a second press within two
 * seconds.
 */
package com.calverex.yoke.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import cn.sharesdk.framework.ShareSDK;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.adapters.AdapterBottomMenu;
import com.calverex.yoke.adapters.MainPagerAdapter;
import com.calverex.yoke.custom.DispatchTouchGridView;
import com.calverex.yoke.custom.NoScrollViewPager;
import com.calverex.yoke.custom.dialog.UpdateDialog;
import com.calverex.yoke.entities.BottomMenu;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.sdcard.SDPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private Context mContext = this;
    private Handler mHandler = new Handler();

    private AdapterBottomMenu mAdapterBottomMenu;
    private NoScrollViewPager mViewPager;

    /**
     * Both menu lists reuse these titles, and index 0 and 1 match the pager positions set in the
     * click handler.
     */
    private String[] bottomMenuTitle = {"本地","我的"};

    /**
     * Time of the last back press that showed the toast; it starts at 0, so the first press always
     * gives a difference above 2000 and shows the toast.
     */
    private long exitTime = 0;
    /**
     * Assigned in initToolbar, which onCreate calls before initViewPager, so onPageSelected can
     * use it.
     */
    private ActionBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ShareSDK.initSDK(this);

        initToolbar();
        initViewPager();

        autoDetectionVersion();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }



    private void initViewPager() {

        DispatchTouchGridView touchGridView = (DispatchTouchGridView) findViewById(R.id.touchGridView);

        // Two parallel lists in the same order, one with the default icons and gray colour and one
        // with the selected icons and primary colour; the adapter receives both.
        List<BottomMenu> imageResourceDefault = new ArrayList<BottomMenu>(0);
        imageResourceDefault.add(new BottomMenu(R.drawable.ic_record_local_default,R.color.gray_light,bottomMenuTitle[0]));
        imageResourceDefault.add(new BottomMenu(R.drawable.ic_personal_default,R.color.gray_light,bottomMenuTitle[1]));

        List<BottomMenu> imageResourceSelected = new ArrayList<BottomMenu>(0);
        imageResourceSelected.add(new BottomMenu(R.drawable.ic_record_local_selected,R.color.colorPrimaryLight,bottomMenuTitle[0]));
        imageResourceSelected.add(new BottomMenu(R.drawable.ic_personal_selected,R.color.colorPrimaryLight,bottomMenuTitle[1]));

        mAdapterBottomMenu = new AdapterBottomMenu(this, imageResourceDefault, imageResourceSelected);
        touchGridView.setAdapter(mAdapterBottomMenu);
        // The handler uses mViewPager, which is assigned further down; this works because clicks
        // can only arrive after onCreate has finished.
        touchGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 each move the pager, record the adapter's current item, and
                // redraw the grid through notifyDataSetChanged; any other position is ignored.
                switch (position) {
                    case 0:
                        mViewPager.setCurrentItem(0);
                        mAdapterBottomMenu.setCurrent(0);
                        mAdapterBottomMenu.notifyDataSetChanged();
                        break;
                    case 1:
                        mViewPager.setCurrentItem(1);
                        mAdapterBottomMenu.setCurrent(1);
                        mAdapterBottomMenu.notifyDataSetChanged();
                        break;
                }
            }
        });
        mViewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
        // With a limit of 1, the page next to the visible one stays created, so both fragments of
        // a two-page pager stay alive.
        mViewPager.setOffscreenPageLimit(1);
        // Here the bottom menu click handler is the code that sets the current page.
        mViewPager.setNoScroll(true);
        mViewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The title shows on page 0 and is hidden on page 1.
                switch (position) {
                    case 0:
                        bar.setDisplayShowTitleEnabled(true);
                        break;
                    case 1:
                        bar.setDisplayShowTitleEnabled(false);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires at least two fragments in the support manager's list; the result is passed on
        // to whichever fragment sits at index 1.
        Fragment fragment = getSupportFragmentManager().getFragments().get(1);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检测是否更新客户端
     */
    private void autoDetectionVersion() {
        // Looks up the first "AppInfo" object whose platform is "Android"; the answer arrives
        // later in the callback.
        AVQuery<AVObject> query = AVQuery.getQuery("AppInfo");
        query.whereEqualTo("platform","Android");
        query.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // A query error or a missing row ends the check without any prompt.
                if (e == null && avObject != null) {
                    try {
                        PackageManager manager = mContext.getPackageManager();
                        PackageInfo pi = manager.getPackageInfo(mContext.getPackageName(),PackageManager.GET_CONFIGURATIONS);
                        String versionName = pi.versionName;
                        // The comparison is an exact string match, so any difference prompts an
                        // update, newer or older: installed "1.2" against stored "1.2.0" still
                        // prompts.
                        if (!versionName.equals(avObject.getString("version"))) {
                            // The prompt appears only when the record has an updateFile value; the
                            // download URL is its JSON "url" field.
                            if(avObject.get("updateFile") != null){
                                String sUrl = avObject.getJSONObject("updateFile").getString("url");
                                UpdateDialog.promptUpdateDialog(mContext,sUrl);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        // 删除安装包
        File updateFile = new File(SDPath.apkPath("/app.apk"));
        // This runs right away after the query starts, before the callback, and removes an APK
        // left by an earlier update download.
        if (updateFile.exists()) {
            updateFile.delete();
        }

    }

    private void initToolbar() {
        bar = getSupportActionBar();
        // Elevation 0 removes the action bar's shadow so it blends with the content below.
        bar.setElevation(0);
        bar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: exitTime 0 and a press at 10000 ms gives 10000 > 2000, so the toast shows
            // and exitTime becomes 10000; a second press at 11500 gives 1500, which is not above
            // 2000, so the activity finishes.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastShow.showToast(mContext,"再按一次退出应用");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true consumes the back press, so the default back handling never runs.
            return true;
        }

        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }




}
