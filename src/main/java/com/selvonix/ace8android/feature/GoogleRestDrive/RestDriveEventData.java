/*
 * Mutable holder for one Drive operation result: the operation code, a success flag and a message,
 * all set by the constructor.
 */
package com.selvonix.ace8android.feature.GoogleRestDrive;

public class RestDriveEventData
{
    public int operation;
    public boolean result;
    public String info;

    public RestDriveEventData(int operation, boolean result, String info)
    {
        this.operation = operation;
        this.result = result;
        this.info = info;
    }
}
