/*
 * Logs the message and shows it as a short toast in the given context, keeping nothing between
 * calls.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class ToastUtil {
    private static final String TAG_NAME = "ToastUtil=>";

    public static void show(Context context, String message) {
        Log.d(TAG_NAME, "show, message=" + message);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
