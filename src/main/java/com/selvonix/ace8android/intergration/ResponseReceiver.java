package com.selvonix.ace8android.intergration;

import java.util.Map;

/**
 * Interface to handle updates with a specific messageName
 */
public interface ResponseReceiver{
    /**
     * Process the response
     * @param response {@link Map} containing all the values
     */
    void responseReceived(Map<String, Object> response);
}
