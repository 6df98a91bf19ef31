/*
 * Builds the alert dialog shown for an invalid scan, with the invalid-scan title, the caller's
 * message and two buttons wired to an optional result listener.
 */
package com.selvonix.ace8android.feature.scan.impl;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.feature.scan.OnResultListener;

public class ScanDialogs {

    /**
     * Returns the dialog without showing it, so the caller must call show(). The positive button
     * uses the caller's action text and reports onSuccess. Cancel reports onCancel. With a null
     * listener, both buttons only dismiss the dialog.
     */
    public static AlertDialog getInvalidDialog(Context context, String message, String action, final OnResultListener onResultListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.scan_invalid_title)
                .setMessage(message)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (null != onResultListener) {
                            onResultListener.onSuccess();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (null != onResultListener) {
                            onResultListener.onCancel();
                        }
                    }
                });
        return dialogBuilder.create();
    }
}
