package com.selvonix.ace8android.communication.valuehandlers;

/**
 * Interface of the custom value handler which takes only current value to get modified value
 */

public interface CustomValueHandler
{
    /**
     * Returns the value to show for one raw value.
     */
    String getValue(String value);
}
