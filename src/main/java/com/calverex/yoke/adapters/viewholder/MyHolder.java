/*
 * Resolves the four child views of a row once, when the holder is created, so an adapter binding a
 * recycled row writes straight to these public fields.
 */
package com.calverex.yoke.adapters.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calverex.yoke.R;

/**
 * Holds the views of one item_local_video row for AdapterLocalVideoRecyclerView.
 */
public class MyHolder extends RecyclerView.ViewHolder {

    /**
     * Each field is null if the inflated layout lacks its id.
     */
    public TextView mTv_VideoName;
    public TextView mTv_Video_Month;
    public TextView mTv_Video_Day;
    public ImageView mIv_VideoCoverImg;

    public MyHolder(View itemView) {
        super(itemView);
        mTv_VideoName = (TextView) itemView.findViewById(R.id.tv_item_name_local);
        mTv_Video_Month = (TextView) itemView.findViewById(R.id.tv_item_video_moon);
        mTv_Video_Day = (TextView) itemView.findViewById(R.id.tv_item_video_day_uploaded);
        mIv_VideoCoverImg = (ImageView) itemView.findViewById(R.id.iv_item_local);
    }
}
