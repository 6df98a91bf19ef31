/*
 * Turns "Unknown" into "N/A" when some earlier value is known but every later value is unknown;
 * other values, and the single-argument form, pass through unchanged.
 */
package com.selvonix.ace8android.communication.valuehandlers;

import java.util.Collections;
import java.util.List;

/**
 * Compares input-output diplex support
 */

public class DiplexInputOutputValueHandler implements CompareValueHandler
{
    private static final String UNKNOWN = "Unknown";

    @Override
    public String getValue(String value, List<String> nextValues, List<String> previousValues)
    {
        if (UNKNOWN.equals(value))
        {
            // Example: previous [A, Unknown] and next [Unknown] give 1≠2 and 1=1, so the result is
            // "N/A"; an empty next list counts as all unknown. Both lists must be non-null here.
            if (Collections.frequency(previousValues, UNKNOWN) != previousValues.size() &&
                    Collections.frequency(nextValues, UNKNOWN) == nextValues.size())
            {

                value = "N/A";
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
