/*
 * Reduces a value to "Unknown" unless it matches every following value, as judged by
 * DiplexMatcher; previous values are ignored, and the single-argument form returns the value
 * unchanged.
 */
package com.selvonix.ace8android.communication.valuehandlers;

import com.selvonix.ace8android.communication.DiplexMatcher;

import java.util.Iterator;
import java.util.List;

/**
 * Compares same count diplex support
 */

public class CombinedDiplexValueHandler implements CompareValueHandler
{
    private static final String UNKNOWN = "Unknown";

    @Override
    public String getValue(String value, List<String> nextValues, List<String> previousValues)
    {


        // A null or empty list of following values leaves the value as given.
        if (nextValues != null)
        {

            for (String nextValue : nextValues)
            {
                if (!DiplexMatcher.checkIfDiplexAreValidAndMatch(value, nextValue))
                {
                    value = UNKNOWN;
                    break;
                }
            }
        }

        return value;
    }

    @Override
    public String getValue(String value)
    {
        return value;
    }
}
