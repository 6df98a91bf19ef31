/*
 * Single-method contract for code that handles an android.os Message.
 */
package com.selvonix.ace8android;

import android.os.Message;

interface ServiceMessageHandler {
    void handleMessengerMessage(Message message);
}
