/*
 * Inflates the tip layout, puts the given text in it and shows it at once as an AlertDialog whose
 * one confirm button, labelled from custom_confirm, only dismisses it.
 */
package com.calverex.yoke.custom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calverex.yoke.R;

/**
 * Shows a short message (layout dialog_tip) with a confirm button that closes it.
 */
public class TipDialog {

    /**
     * This returns nothing and takes no callback, so callers can't learn when the user confirms.
     */
    public void showTipDialog(Context context, String tip) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_tip_content);
        tvContent.setText(tip);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton(context.getResources().getString(R.string.custom_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
