package com.selvonix.ace8android.intergration;

/**
 * Interface for views that require the possibility of saving
 */
public interface CommandElement extends MessageReceiver {

    /**
     * Save current value to console memory
     */
    void saveValue();
}
