/*
 * Encodes a string with CString.generateCString and decodes one with CString.getCString, storing
 * the text under the part's name, or under "value" when no name is set.
 */
package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.utils.CString;
import com.selvonix.tsemp.utils.Pair;

import java.util.Map;

public class CStringType extends ValueType {

    private static final long serialVersionUID = -9122520392077758936L;

    @Override
    public byte[] encode(String value) throws IllegalStateException
    {
        return CString.generateCString(value);
    }

    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
    {
        Pair<String, Integer> cstring = CString.getCString(src, offset);
        if ( name == null ) {
            fields.put("value", cstring.left);
        } else {
            fields.put(name, cstring.left);
        }
        
        // The consumed byte count is the right value of the pair that getCString returns, so the
        // caller advances by that count rather than by the string's length.
        return cstring.right;
    }

}
