/*
 * Works in two phases: builder() inflates the layout and creates the Dialog, addSheetItem only
 * records items, and show() turns the recorded items into rows. builder() must run before
 * setCancelable, setCanceledOnTouchOutside and show, because all of them use the dialog or the
 * item container it creates. The order of addSheetItem calls sets both the order of the rows on
 * screen and the numbers passed to listeners.
 */
package com.calverex.yoke.custom.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calverex.yoke.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of choices sliding up from the bottom of the screen, with a cancel item below them.
 * Usage: new ActionSheetDialog(context).builder().addSheetItem(...)...show(). Tapping an item
 * closes the sheet and calls its listener with the item's 1-based position.
 */
public class ActionSheetDialog {

    /**
     * Row height in dp; show converts it to pixels, e.g. 96 px at density 2.0.
     */
    private static final int ITEM_HEIGHT_DP = 48;

    private final Context context;
    private Dialog dialog;
    private LinearLayout mLl_items;
    /**
     * Items stay in this list after show, so a second show rebuilds the same rows plus any added
     * since.
     */
    private final List<SheetItem> sheetItems = new ArrayList<SheetItem>();

    /**
     * The only colour on offer; show also falls back to it when an item was added with a null
     * colour.
     */
    public enum SheetItemColor {
        Blue(0xFF037BFF);

        private final int color;

        SheetItemColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private static class SheetItem {
        final String name;
        final SheetItemColor color;
        final OnSheetItemClickListener listener;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
            this.name = name;
            this.color = color;
            this.listener = listener;
        }
    }

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog: full width at the bottom of the screen, the cancel item closes it.
     */
    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_action_sheet, null);
        mLl_items = (LinearLayout) view.findViewById(R.id.ll_action_sheet_items);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_action_sheet_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout's own background show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            // Bottom gravity together with a match-parent width makes the sheet span the full
            // width of the screen at its foot.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
        sheetItems.add(new SheetItem(strItem, color, listener));
        return this;
    }

    /**
     * Adds one row per item, in the order they were added, then shows the sheet.
     */
    public void show() {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
                context.getResources().getDisplayMetrics());
        // Clears the rows from an earlier show so that repeated calls do not duplicate them.
        mLl_items.removeAllViews();
        for (int i = 0; i < sheetItems.size(); i++) {
            // For the third item added, i = 2 and which = 3.
            final int which = i + 1;
            final SheetItem item = sheetItems.get(i);
            // Dividers go only between rows: three items get two 1-pixel dividers.
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.custom_divider));
                mLl_items.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView textView = new TextView(context);
            textView.setText(item.name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(item.color != null ? item.color.getColor() : SheetItemColor.Blue.getColor());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the listener runs, so a listener that opens
                    // another dialog does so while this one is already closing.
                    dialog.dismiss();
                    if (item.listener != null) {
                        item.listener.onClick(which);
                    }
                }
            });
            mLl_items.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        dialog.show();
    }
}
