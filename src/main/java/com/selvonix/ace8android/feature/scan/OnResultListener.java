/*
 * Callback pair telling a caller whether the user confirmed or cancelled.
 */
package com.selvonix.ace8android.feature.scan;

public interface OnResultListener {
    void onSuccess();
    void onCancel();
}
