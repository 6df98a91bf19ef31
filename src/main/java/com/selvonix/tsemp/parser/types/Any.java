/*
 * A value type that takes up no bytes: encoding gives an empty array, and decoding reads nothing
 * and stores no field.
 */
package com.selvonix.tsemp.parser.types;

import java.util.Map;

public class Any extends ValueType {

    private static final long serialVersionUID = 4163283163963313944L;

    @Override
    public byte[] encode(String value) throws IllegalStateException
    {
        return new byte[0];
    }

    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
    {
        return 0;
    }
}
