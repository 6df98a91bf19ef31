package com.selvonix.ace8android.intergration;

/**
 * Interface to help polling unit values
 */
public interface PollingElement extends ResponseReceiver {
    /**
     * Used to get the message to be sent
     * @return the message name for which to send the message
     */
    String getPollMessageName();
}
