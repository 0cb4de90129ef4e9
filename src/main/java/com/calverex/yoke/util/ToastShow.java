/*
 * Wraps Toast.makeText with LENGTH_SHORT so a message takes one call.
 */
package com.calverex.yoke.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts.
 */
public class ToastShow {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
