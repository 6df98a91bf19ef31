/*
 * Listener receiving one Drive operation result as a RestDriveEventData object.
 */
package com.selvonix.ace8android.feature.GoogleRestDrive;

public interface OnRestDriveDataEvent
{
    void OnRestDriveEvent(RestDriveEventData eventData);
}
