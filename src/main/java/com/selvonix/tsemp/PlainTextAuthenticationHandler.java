package com.selvonix.tsemp;

/**
 * Handler for Plain text authentication
 * 
 */
public interface PlainTextAuthenticationHandler {
    /**
     * Will be invoked when authentication fails
     */
    public void onAuthenticationFailed();

    /**
     * Will be invoked when authentication succeeded
     */
    public void onAuthenticationSuccess();

    /**
     * Will be invoked when authentication is required
     * 
     * @return username and pass in format Username;Password - return null to disconnect!
     */
    public String onAuthenticationRequired();
}
