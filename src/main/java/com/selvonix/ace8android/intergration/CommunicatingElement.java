package com.selvonix.ace8android.intergration;

/**
 * Interface for view components capable of communication
 */
public interface CommunicatingElement extends MessageReceiver {
    /**
     * Send the default message for this view
     */
    void sendMessage();
}
