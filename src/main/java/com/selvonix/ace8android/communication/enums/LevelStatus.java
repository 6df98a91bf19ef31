/*
 * Level status codes are the declaration order, so UNDEF is 0 and DEFAULT is 5.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum LevelStatus implements ValueIndexedEnum {

    UNDEF,
    NORMAL,
    MINIMUM,
    MAXIMUM,
    FORZEN,
    DEFAULT;

    @Override
    public int enumerationValue() {
        // Reordering or inserting constants shifts every later code.
        return ordinal();
    }
}
