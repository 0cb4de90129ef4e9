/*
 * Binds a list of local video entries into RecyclerView rows that show a name, month, day and
 * cover image. onCreateViewHolder inflates the item layout into a MyHolder. onBindViewHolder fills
 * that holder from the entry at its position and, when a listener is registered, attaches click
 * and long-click handlers that report the row view and position. AsyncTaskGetDuration reads a
 * video's duration on a background thread and writes it into a TextView on the UI thread.
 */
package com.calverex.yoke.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calverex.yoke.R;
import com.calverex.yoke.adapters.viewholder.MyHolder;
import com.calverex.yoke.entities.BeanLocalVideo;
import com.calverex.yoke.util.mediaInfo.Duration;

import java.io.File;
import java.util.List;

public class AdapterLocalVideoRecyclerView extends RecyclerView.Adapter<MyHolder> {
    
    private static final String TAG = "AdapterLocalVideoRecyclerView";
    /**
     * Checked at bind time, so it must be set before rows are bound or those rows will not respond
     * to taps.
     */
    private OnRvItemClickListener mRvItemClickListener;
    private List<BeanLocalVideo> mData;
    private LayoutInflater mInflater;
    private Context mContext;
    
    public interface OnRvItemClickListener{
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
    
    public void setRvItemClickListener(OnRvItemClickListener rvItemClickListener){
        mRvItemClickListener = rvItemClickListener;
    }
    
    public AdapterLocalVideoRecyclerView(Context context, List<BeanLocalVideo> mData) {
        this.mContext = context;
        this.mData = mData;
        // LayoutInflater.from calls into the context, so a null context throws here; the exception
        // is only logged and mInflater stays null.
        try{
            mInflater = LayoutInflater.from(context);
        }catch (NullPointerException npe){
            Log.e(TAG, "AdapterLocalVideoRecyclerView: " + npe);
        }
    }
    
    //创建ViewHolder,返回每个ItemView的ViewHolder
    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int position) {
        //引入item的布局
        View view = mInflater.inflate(R.layout.item_local_video, parent, false);
        //在后面的onBindViewHolder方法使用holder；
        return new MyHolder(view);
    }
    
    //将ViewHolder与Data数据进行绑定
    @Override
    public void onBindViewHolder(final MyHolder h, final int position) {
        BeanLocalVideo bean = mData.get(position);
        // Keeps the text before the first dot, e.g. "clip.final.mp4" becomes "clip".
        h.mTv_VideoName.setText(bean.getVideoName().split("\\.")[0]);
        // Expects the month at indices 5–6 and the day at 8–9, as in a year-month-day string with
        // one-character separators; a shorter string throws StringIndexOutOfBoundsException.
        String month = bean.getVideoDate().substring(5, 7) + "月";
        String day = bean.getVideoDate().substring(8, 10);
        h.mTv_Video_Month.setText(month);
        h.mTv_Video_Day.setText(day);
        
        //TODO 初始化设置不产生卡顿和缓慢流畅
        File coverPath = new File(bean.getvideoCoverPath());
        //封面图片
        if (coverPath.exists()){
            // Loading either the file or the bad_img drawable on every bind replaces any cover
            // left behind by a recycled row.
            Picasso.with(mContext).load(coverPath).into(h.mIv_VideoCoverImg);
        }else {
            Picasso.with(mContext).load(R.drawable.bad_img).into(h.mIv_VideoCoverImg);
        }
        //RecyclerView的事件处理
        if (mRvItemClickListener!=null){
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRvItemClickListener.onItemClick(h.itemView, position);
                }
            });
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mRvItemClickListener.onItemLongClick(h.itemView, position);
                    // Returning true consumes the long press, so the plain click handler does not
                    // also fire.
                    return true;
                }
            });
        }
    }
    
    //异步获取
    private void getDurationToTextView(String videoPath, TextView tv) {
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        AsyncTaskGetDuration asyTask = new AsyncTaskGetDuration(tv);
        String[] tem = new String[]{videoPath};
        asyTask.execute(tem);
    }
    
    //获取item总数
    @Override
    public int getItemCount() {
        return mData.size();
    }
    
    //异步获取时长
    public static class AsyncTaskGetDuration extends AsyncTask<String, Void, TextView> {
        
        TextView mTv_VideoDuration = null;
        String mVideoDuration = null;
        public AsyncTaskGetDuration(TextView tv_duration) {
            this.mTv_VideoDuration = tv_duration;
        }
        
        @Override
        protected TextView doInBackground(String... params) {
            // Runs off the UI thread; the duration is kept in a field and the TextView is passed
            // through to onPostExecute.
            mVideoDuration = Duration.getVideoDuration(params[0]);
            return mTv_VideoDuration;
        }
        
        @Override
        protected void onPostExecute(TextView textView) {
            // onPostExecute runs on the UI thread, so setting the text is allowed here; a null
            // duration leaves the view as it was.
            if (mTv_VideoDuration!=null && mVideoDuration!=null){
                mTv_VideoDuration.setText(mVideoDuration);
            }
            super.onPostExecute(textView);
        }
    }
}
