/*
 * Shows a one-button alert dialog with the send icon; pressing the button only dismisses it.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvitra.okamua.okamuaandroidapp.R;

public final class AlertUtil {
    public static void open(Context context, String title, String message, String okButtonText) {
        // The Context must be able to host a window, such as an Activity; an application Context
        // cannot show an AlertDialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_menu_send);
        // The single button sits in the neutral slot and does nothing but close the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, okButtonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
