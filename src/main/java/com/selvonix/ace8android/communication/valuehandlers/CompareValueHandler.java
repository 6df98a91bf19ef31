package com.selvonix.ace8android.communication.valuehandlers;

import java.util.List;

/**
 * Interface of the custom value handler which needs to compare with other values
 */

public interface CompareValueHandler extends CustomValueHandler
{
    /**
     * Neighbouring values are passed as lists; implementations decide whether null lists are
     * accepted.
     */
    String getValue(String currentValue, List<String> nextValue, List<String> previousValue);
}
