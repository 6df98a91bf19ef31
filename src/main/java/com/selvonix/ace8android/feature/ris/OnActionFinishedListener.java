/*
 * Callback invoked when a cloud action ends; RISFragment re-enables saving.
 */
package com.selvonix.ace8android.feature.ris;

public interface OnActionFinishedListener {

    void onFinished();
}
