package com.selvonix.ace8android.intergration;

/**
 * Interface for views that require dynamic values and also allow saving
 */
public interface AdjustmentElement extends CommunicatingElement, ValueChange {
    /**
     * Save current value to console memory
     */
    void saveValue();
}
