/*
 * An immutable pair of an untyped device object and an activity object; the constructor takes the
 * device first.
 */
package com.selvonix.ace8android.communication;

public class ConnectionServiceData {

    final Object activity;
    final Object device;

    public ConnectionServiceData(Object device, Object activity) {
        this.activity = activity;
        this.device = device;
    }

    public Object getActivity() {
        return activity;
    }

    public Object getDevice() {
        return device;
    }
}
