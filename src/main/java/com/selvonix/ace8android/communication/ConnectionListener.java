/*
 * Callbacks that BasicConnectionService uses in place of EventBus once a listener is set: status,
 * type, name and identifier changes, received messages, and device creation.
 */
package com.selvonix.ace8android.communication;

import com.selvonix.tsemp.message.EMSMessage;

public interface ConnectionListener {
    void connectionStatusChanged(ConnectionStatus connectionStatus);
    void connectionDeviceTypeChanged(String deviceType);
    void connectionDeviceNameChanged(String deviceName);
    void connectionDeviceIdentifierChanged(String deviceIdentifier);
    void messageReceived(EMSMessage message);
    void deviceCreated();
}
