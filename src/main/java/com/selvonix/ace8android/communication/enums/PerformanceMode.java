/*
 * Performance mode codes are ordinals, 0 for UNDEFINED through 8 for OTHER.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum PerformanceMode implements ValueIndexedEnum {
    UNDEFINED,
    AUTOMATIC,
    HIGH,
    STANDARD,
    POWERSAVE,
    RESERVED,
    UNKNOWN,
    NA,
    OTHER;

    @Override
    public int enumerationValue() {
        // Declaration order defines the code, so reordering constants changes it.
        return ordinal();
    }
}
