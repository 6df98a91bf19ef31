package com.selvonix.ace8android.intergration;

import android.view.View;

/**
 * Interface to clarify when a new value is received
 */
public interface OnValueReceivedListener {
    /**
     * Called when a new value is received
     * @param view which is affected
     * @param messageName of the message
     * @param value new value
     */
    void ValueReceived(View view, String messageName, Integer value);
}
