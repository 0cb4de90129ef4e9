/*
 * builder() inflates the layout, hides both buttons and the divider, and creates the Dialog. The
 * button setters only fill in text and listener and raise a flag, and show() turns the flags into
 * visibility just before displaying. builder() must be called before any setter or show, since all
 * of them use the views it looks up.
 */
package com.calverex.yoke.custom.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calverex.yoke.R;

/**
 * A simple message dialog with up to two buttons. Usage:
 * new AlertDialog(context).builder().setMsg(...).setPositiveButton(...).show(). A button runs its
 * listener and closes the dialog; a button that was not set stays hidden.
 */
public class AlertDialog {

    private final Context context;
    private Dialog dialog;
    private TextView mTv_msg;
    private Button mBt_negative;
    private Button mBt_positive;
    private View mV_divider;
    /**
     * Raised only by the button setters and read only in show.
     */
    private boolean showPositive = false;
    private boolean showNegative = false;

    public AlertDialog(Context context) {
        this.context = context;
    }

    /**
     * Each call creates a fresh Dialog and fresh views, replacing any held from an earlier call.
     */
    public AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        mTv_msg = (TextView) view.findViewById(R.id.tv_alert_msg);
        mBt_negative = (Button) view.findViewById(R.id.bt_alert_negative);
        mBt_positive = (Button) view.findViewById(R.id.bt_alert_positive);
        mV_divider = view.findViewById(R.id.v_alert_divider);
        mBt_negative.setVisibility(View.GONE);
        mBt_positive.setVisibility(View.GONE);
        mV_divider.setVisibility(View.GONE);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 85% of the screen width.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
        // On a 1080-pixel-wide screen the content is 918 pixels wide; the height follows the
        // content.
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (dialog.getWindow() != null) {
            // Transparent, so only the inflated layout's own background is drawn, not the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return this;
    }

    public AlertDialog setMsg(String msg) {
        mTv_msg.setText(msg);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        showPositive = true;
        setButton(mBt_positive, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        showNegative = true;
        setButton(mBt_negative, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed: the button then only closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }

    public void show() {
        mBt_positive.setVisibility(showPositive ? View.VISIBLE : View.GONE);
        mBt_negative.setVisibility(showNegative ? View.VISIBLE : View.GONE);
        // The divider between the buttons appears only when both are set; with a single button it
        // stays hidden.
        mV_divider.setVisibility(showPositive && showNegative ? View.VISIBLE : View.GONE);
        dialog.show();
    }
}
