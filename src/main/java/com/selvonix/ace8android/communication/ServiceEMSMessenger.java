/*
 * A two-way hook for sending untyped EMS messages with an action id and for receiving replies.
 */
package com.selvonix.ace8android.communication;

public interface ServiceEMSMessenger {
    void sendEMSMessage(Object obj, int actionId);
    void receivedEMSMessage(Object obj);
}
