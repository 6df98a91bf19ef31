/*
 * Android Handler that passes each Messenger message to a ServiceMessageHandler until release()
 * clears it; after that, messages are dropped.
 */
package com.selvonix.ace8android;

import android.os.Handler;
import android.os.Message;

class CommunicationServiceHandler extends Handler {
    private ServiceMessageHandler inter;

    CommunicationServiceHandler(ServiceMessageHandler inter) {
        this.inter = inter;
    }

    void release() {
        inter = null;
    }

    public void handleMessage(Message message) {
        if(inter != null) {
            inter.handleMessengerMessage(message);
        }
    }
}
