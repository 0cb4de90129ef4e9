/*
 * Supplies the rows of a bottom menu list, each an icon and a title inflated from one layout. Two
 * parallel lists give each position's default and selected look. getCount and getItem read only
 * the default list, so the selected list needs an entry for every default position. setCurrent
 * records which position is highlighted, and getView takes that position's icon, title and color
 * from the selected list and every other position's from the default list.
 */
package com.calverex.yoke.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calverex.yoke.R;
import com.calverex.yoke.entities.BottomMenu;

import java.util.ArrayList;
import java.util.List;

public class AdapterBottomMenu extends BaseAdapter {
    class Holder {
        TextView tv_bottomMenu;
        ImageView iv_bottomMenu;
    }

    /**
     * Indexed by position in step with imgResourceSelected; its size is the row count.
     */
    List<BottomMenu> imgResourceDefault = new ArrayList<>(0);
    List<BottomMenu> imgResourceSelected = new ArrayList<>(0);
    LayoutInflater inflater;
    Context context;
    int currentIndex;//当前被选中的位置
    
    public AdapterBottomMenu(Context context, List<BottomMenu> imgResourceDefault, List<BottomMenu> imgResourceSelected) {
        this.imgResourceDefault = imgResourceDefault;
        this.imgResourceSelected = imgResourceSelected;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Only stores the index; rows already drawn keep their old look until the list asks for them
     * again, for example after notifyDataSetChanged.
     */
    public void setCurrent(int index) {
        currentIndex = index;
    }
    
    @Override
    public int getCount() {
        return imgResourceDefault.size();
    }
    
    @Override
    public Object getItem(int position) {
        return imgResourceDefault.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder h = new Holder();
        // A recycled view already carries its Holder as its tag, so the findViewById lookups run
        // only once per inflated row.
        if (v == null) {
            v = inflater.inflate(R.layout.item_bottom_menu, null);
            h.iv_bottomMenu = (ImageView) v.findViewById(R.id.iv_bottom_menu_icon);
            h.tv_bottomMenu = (TextView) v.findViewById(R.id.tv_bottomMenu);
            v.setTag(h);
        } else {
            h = (Holder) v.getTag();
        }
        h.iv_bottomMenu.setImageResource(position == currentIndex ? imgResourceSelected.get(position).getImgResource() : imgResourceDefault.get(position).getImgResource());
        h.tv_bottomMenu.setText(position == currentIndex ? imgResourceSelected.get(position).getTitle() : imgResourceDefault.get(position).getTitle());
        // getColor here yields a color resource id, which the context's Resources turns into the
        // actual color value.
        h.tv_bottomMenu.setTextColor(context.getResources().getColor(position == currentIndex ? imgResourceSelected.get(position).getColor() :
                imgResourceDefault.get(position).getColor()));
        return v;
    }
}
