/*
 * Listener GoogleRestDrive calls with operation code, success flag and message, which may be null.
 */
package com.selvonix.ace8android.feature.GoogleRestDrive;

public interface OnRestDriveEvent
{
    void OnRestDriveEvent(int operation, boolean result, String info);
}
