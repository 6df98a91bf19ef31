package com.selvonix.tsemp;

import com.selvonix.tsemp.message.EMSMessage;

/**
 * Interface to implement when the user handles the received messages itself.
 * 
 * 
 */
public interface MessageHandler {
    /**
     * Will be called every single time the ems-message gets received.
     * 
     * @param emsMessage
     *            {@link EMSMessage}
     * @param priority
     *            Original message priority
     */
    public void receivedMessage(EMSMessage emsMessage, int priority);

    /**
     * Will be called when the data stream encounters an error.
     * 
     * @param e
     *            {@link Exception}
     */
    public void streamError(Exception e);
}
