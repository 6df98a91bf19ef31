/*
 * Converts a GUID string to payload bytes with GUID.createGUIDPayload and back with
 * GUID.createGUIDString, always consuming 16 bytes and storing the string under name or "value".
 */
package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.utils.GUID;

import java.util.Arrays;
import java.util.Map;

public class Guid extends ValueType {

    private static final long serialVersionUID = -7067222233343596160L;

    @Override
    public byte[] encode(String value) throws IllegalStateException
    {
        return GUID.createGUIDPayload(value);
    }

    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
    {
        // copyOfRange pads with zeros when fewer than 16 bytes remain after offset, and 16 is
        // still returned as consumed.
        String guid = GUID.createGUIDString(Arrays.copyOfRange(src, offset, offset + 16));
        if ( name != null ) {
            fields.put(name, guid);
        } else {
            fields.put("value", guid);
        }

        return 16;
    }
}
