package com.selvonix.ace8android.intergration;

import com.selvonix.tsemp.message.EMSMessage;

/**
 * Interface to handle message responses
 */
public interface MessageReceiver {
    /**
     * Processes the response message to this view
     * Should contain all business logic
     * @param message EMSMessage containing the response
     */
    void messageReceived(EMSMessage message);
}
