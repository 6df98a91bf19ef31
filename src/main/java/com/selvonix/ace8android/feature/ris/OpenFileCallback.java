/*
 * Reports whether an attempt to open a file succeeded or failed.
 */
package com.selvonix.ace8android.feature.ris;

public interface OpenFileCallback {
    void onSuccess();
    void onFail();
}
