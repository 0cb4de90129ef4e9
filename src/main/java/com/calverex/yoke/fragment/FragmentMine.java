/*
 * A fragment whose view has two rows. onCreateView inflates fragment_mine, finds both rows and
 * makes the fragment their click listener, and onClick starts UpLoadedActivity or SettingActivity
 * depending on the clicked row's id.
 */
package com.calverex.yoke.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calverex.yoke.R;
import com.calverex.yoke.activity.setting.SettingActivity;
import com.calverex.yoke.activity.uploaded.UpLoadedActivity;

/**
 * Page 1 of MainPagerAdapter ("我的"): one row opens the user's uploads, the other the settings.
 */
public class FragmentMine extends Fragment implements View.OnClickListener {
    /**
     * Package-private and replaced each time onCreateView runs.
     */
    View mView;
    private RelativeLayout mRl_uploaded;
    private RelativeLayout mRl_setting;

    /**
     * The framework needs an empty public constructor to recreate the fragment by reflection.
     */
    public FragmentMine() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_mine, container, false);
        mRl_uploaded = (RelativeLayout) mView.findViewById(R.id.rl_mine_uploaded);
        mRl_setting = (RelativeLayout) mView.findViewById(R.id.rl_mine_setting);
        mRl_uploaded.setOnClickListener(this);
        mRl_setting.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {
        // A click from any other id matches no case and does nothing.
        switch (v.getId()) {
            // 我的上传
            case R.id.rl_mine_uploaded:
                Intent intent_uploaded = new Intent(getActivity(), UpLoadedActivity.class);
                startActivity(intent_uploaded);
                break;
            // 设置
            case R.id.rl_mine_setting:
                Intent intent_setting = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent_setting);
                break;
        }
    }
}
