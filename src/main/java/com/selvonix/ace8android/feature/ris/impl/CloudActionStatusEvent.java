/*
 * Immutable event that carries a cloud action result code, such as file creation success (101) or
 * failure (102).
 */
package com.selvonix.ace8android.feature.ris.impl;

public class CloudActionStatusEvent {

    public static final int FILE_CREATION_SUCCESS = 101;
    public static final int FILE_CREATION_FAILED = 102;

    public CloudActionStatusEvent(int action) {
        this.action = action;
    }

    private final int action;

    public int getAction() {
        return action;
    }
}
