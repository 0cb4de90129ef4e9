/*
 * Shows uploaded videos as list rows, each with a cover image and a title, from item_uploaded.
 * getView inflates a row only when no recycled view is given and keeps its two children in an
 * UploadedHolder tag. On every call it loads the entry's cover with Picasso and sets its name.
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
import com.calverex.yoke.entities.BeanUploadedVideo;

import java.util.ArrayList;

public class AdapterUploaded extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Replaced by the list passed to the constructor; the adapter keeps the caller's list itself,
     * so size and items are read from it at each call.
     */
    private ArrayList<BeanUploadedVideo> datas = new ArrayList<>(0);

    public class UploadedHolder{
        public ImageView iv_cover;
        public TextView tv_title;

    }
    public AdapterUploaded(Context context,ArrayList<BeanUploadedVideo> datas){
        mContext=context;
        this.datas = datas;
        mInflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        UploadedHolder h = new UploadedHolder();
        // Only a freshly inflated row needs the findViewById lookups; a recycled one brings its
        // holder along as the tag.
        if(v==null){
            v = mInflater.inflate(R.layout.item_uploaded, null);
            h.tv_title = (TextView) v.findViewById(R.id.tv_item_name_uploaded);
            h.iv_cover = (ImageView) v.findViewById(R.id.iv_item_uploaded);
            v.setTag(h);
        }else{
            h = (UploadedHolder) v.getTag();
        }
        BeanUploadedVideo data = datas.get(position);
        //TODO 卡顿加载图片
        Picasso.with(mContext).load(data.getCoverPath()).into(h.iv_cover);
        h.tv_title.setText(data.getVideoName());
        return v;
    }
}
