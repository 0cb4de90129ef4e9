/*
 * Fills ListView rows with the same content as the RecyclerView adapter, using a BaseAdapter.
 * getView inflates item_local_video only when no old row is passed in. It caches the four child
 * views in a Holder stored as the view's tag, then fills name, month, day and cover from the entry
 * at that position. videoLength turns a file's byte size into a kilobyte or megabyte string.
 */
package com.calverex.yoke.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calverex.yoke.R;
import com.calverex.yoke.entities.BeanLocalVideo;

import java.io.File;
import java.util.List;

public class AdapterSwipeListView extends BaseAdapter {
    
    private static final String TAG = "AdapterSwipeListView";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<BeanLocalVideo> mData;
    
    public AdapterSwipeListView(Context context, List<BeanLocalVideo> mData) {
        this.mContext = context;
        this.mData = mData;
        // mInflater is left null when no context is given, and getView needs it whenever
        // convertView is null.
        if (mContext != null){
            mInflater = LayoutInflater.from(context);
        }
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        // The list passes back an old row as convertView; reusing it and its tagged Holder skips
        // inflating and looking up children again.
        if (convertView==null){
            convertView = mInflater.inflate(R.layout.item_local_video, null);
            h = new Holder(convertView);
            convertView.setTag(h);
        }else {
            h = (Holder) convertView.getTag();
        }
        
        BeanLocalVideo bean = mData.get(position);
        // Same slicing as the RecyclerView adapter: the name is cut at the first dot, the month
        // comes from indices 5–6 and the day from 8–9.
        h.mTv_VideoName.setText(bean.getVideoName().split("\\.")[0]);
        String month = bean.getVideoDate().substring(5, 7) + "月";
        String day = bean.getVideoDate().substring(8, 10);
        h.mTv_Video_Month.setText(month);
        h.mTv_Video_Day.setText(day);
        
        //TODO 初始化设置不产生卡顿和缓慢流畅
        File coverPath = new File(bean.getvideoCoverPath());
        //封面图片
        if (coverPath.exists()){
            Picasso.with(mContext).load(coverPath).into(h.mIv_VideoCoverImg);
        }else {
            Picasso.with(mContext).load(R.drawable.bad_img).into(h.mIv_VideoCoverImg);
        }
        return convertView;
    }
    
    private String videoLength(BeanLocalVideo bean){
        String s_length;
        // File.length returns 0 for a missing file, which gives "0.0k".
        float m_length = new File(bean.getVideoPath()).length();
        // Float division keeps the fraction: 512000 bytes gives "500.0k" and 3145728 bytes gives
        // "3.0m"; the unit switches at exactly 1048576 bytes.
        if (m_length < 1024 * 1024){
            s_length = m_length / 1024 + "k";
        }else{
            s_length = m_length / (1024 * 1024) + "m";
        }
        return s_length;
    }
    
    /**
     * Caches the child views of one row so findViewById runs only when that row is first inflated.
     */
    class Holder {
        public TextView mTv_VideoName;
        public TextView mTv_Video_Month;
        public TextView mTv_Video_Day;
        public ImageView mIv_VideoCoverImg;
    
        Holder(View view){
            mTv_VideoName = (TextView) view.findViewById(R.id.tv_item_name_local);
            mTv_Video_Month = (TextView) view.findViewById(R.id.tv_item_video_moon);
            mTv_Video_Day = (TextView) view.findViewById(R.id.tv_item_video_day_uploaded);
            mIv_VideoCoverImg = (ImageView) view.findViewById(R.id.iv_item_local);
        }
    }
}
