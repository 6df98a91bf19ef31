/*
 * Converts bytes to hex text with StringTools and back; only format checks its input, rejecting
 * null or empty arrays.
 */
package com.selvonix.tsemp.parser.format;

import com.selvonix.tsemp.utils.StringTools;

/**
 * Formats byte arrays as hex strings and parses hex strings back to bytes.
 */
@Deprecated
public class StringBytesFormat extends Format {

    private static final long serialVersionUID = 2626916071036758202L;

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {

        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("Null- or zero-length argument not allowed.");
        }

        return StringTools.toHexString(value);
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        // wireFieldLength is ignored, and a value that is not a String fails the cast with
        // ClassCastException.
        return StringTools.hexValueToBytes((String) value);
    }

}
