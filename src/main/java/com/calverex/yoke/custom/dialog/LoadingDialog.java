package com.calverex.yoke.custom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calverex.yoke.R;

/**
 * Builds a spinner dialog with a message. It is returned unshown: callers show and dismiss it
 * around their work.
 */
public class LoadingDialog {

    public static AlertDialog showLoadingDialog(Context context, String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tvText = (TextView) view.findViewById(R.id.tv_loading_text);
        tvText.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        return builder.create();
    }
}
