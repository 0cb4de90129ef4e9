/*
 * Builds a bottom-anchored, full-width dialog with a grid of share targets and a cancel button,
 * and shows it before the constructor returns. The constructor pairs TEXTS and IMAGES by index
 * into the maps a SimpleAdapter binds to the item layout, then sets up the window and shows it.
 * Callers add click handling through the two setters while the dialog is already visible, and
 * close it with dismiss.
 */
package com.calverex.yoke.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.calverex.yoke.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A bottom dialog, shown as soon as it is created, with a grid of share targets (微博, 微信好友,
 * 朋友圈, QQ) and a cancel button. Each grid item is a HashMap whose "ItemText" is the label and
 * "ItemImage" the icon resource.
 */
public class ShareDialog {

    /**
     * TEXTS and IMAGES must keep the same length and order: the loop runs to TEXTS.length and
     * reads IMAGES at the same index, so a shorter IMAGES throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TEXTS = {"微博", "微信好友", "朋友圈", "QQ"};
    private static final int[] IMAGES = {R.drawable.custom_share_weibo, R.drawable.custom_share_wechat,
            R.drawable.custom_share_moments, R.drawable.custom_share_qq};

    private final Dialog dialog;
    private final GridView mGv_share;
    private final Button mBt_cancel;

    public ShareDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        mGv_share = (GridView) view.findViewById(R.id.gv_share);
        mBt_cancel = (Button) view.findViewById(R.id.bt_share_cancel);

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < TEXTS.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", IMAGES[i]);
            map.put("ItemText", TEXTS[i]);
            items.add(map);
        }
        // The key and view-id arrays pair by position, so "ItemImage" fills iv_share_item and
        // "ItemText" fills tv_share_item.
        SimpleAdapter adapter = new SimpleAdapter(context, items, R.layout.item_share,
                new String[]{"ItemImage", "ItemText"},
                new int[]{R.id.iv_share_item, R.id.tv_share_item});
        mGv_share.setAdapter(adapter);

        dialog = new Dialog(context);
        // Android throws if this feature is requested after setContentView, so this order must
        // stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background lets the layout draw its own shape, and the gravity and
            // MATCH_PARENT width stretch the dialog along the bottom edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public void setCancelButtonOnClickListener(View.OnClickListener listener) {
        mBt_cancel.setOnClickListener(listener);
    }

    /**
     * The listener gets the grid position, which matches the TEXTS index; for example, 3 is the
     * last target.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGv_share.setOnItemClickListener(listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
