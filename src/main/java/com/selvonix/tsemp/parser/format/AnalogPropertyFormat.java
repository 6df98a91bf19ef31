/*
 * Decode-only format: it maps the value that ByteHelper.getWord reads at offset 0 to an
 * AnalogProperty. Encoding is refused with IllegalStateException.
 */
package com.selvonix.tsemp.parser.format;

import com.selvonix.tsemp.message.messagetypes.elements.AnalogProperty;
import com.selvonix.tsemp.utils.ByteHelper;

public class AnalogPropertyFormat extends Format {

    @Override
    public Object format(byte[] bytes)
            throws IllegalArgumentException, IllegalStateException 
    {
        int ordinal = ByteHelper.getWord(bytes,0);
        // A code with no matching constant yields null rather than an exception.
        return AnalogProperty.getInstanceFromCodeValue(ordinal);
    }

    @Override
    public byte[] unformat(Object object, Integer wireFieldLength)
            throws IllegalArgumentException, IllegalStateException {
        throw new IllegalStateException("Unformat not supported for "+getClass().getSimpleName()+".");
    }
    
}
