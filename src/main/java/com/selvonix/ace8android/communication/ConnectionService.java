/*
 * Connection operations, extended from MessageHandler so that an implementation can serve as a
 * TSEMP device's message handler.
 */
package com.selvonix.ace8android.communication;

import com.selvonix.tsemp.MessageHandler;

public interface ConnectionService extends MessageHandler {
    void disconnect();
    void connect(String address);
    void reconnect(boolean dvx, String address);
    String getStatusString(ConnectionStatus connectionStatus);
}
