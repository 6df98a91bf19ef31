/*
 * Decode-only format: it maps the value that ByteHelper.getWord reads at offset 0 to a
 * DiscreteProperty. Encoding is refused with IllegalStateException.
 */
package com.selvonix.tsemp.parser.format;

import com.selvonix.tsemp.message.messagetypes.elements.DiscreteProperty;
import com.selvonix.tsemp.utils.ByteHelper;

public class DiscretePropertyFormat extends Format {

    @Override
    public Object format(byte[] bytes)
            throws IllegalArgumentException, IllegalStateException 
    {
        int ordinal = ByteHelper.getWord(bytes,0);
        // A code with no matching constant yields null rather than an exception.
        return DiscreteProperty.getInstanceFromCodeValue(ordinal);
    }

    @Override
    public byte[] unformat(Object object, Integer wireFieldLength)
            throws IllegalArgumentException, IllegalStateException {
        throw new IllegalStateException("Unformat not supported for DiscretePropertyFormat.");
    }
    
}
