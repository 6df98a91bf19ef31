/*
 * Callback receiving a flag that tells whether the irpc state is ok.
 */
package com.selvonix.ace8android.view.retPathViews;

public interface OnirpcStateChange {
    void onirpcStateChange(boolean irpcStateOk);
}
