/*
 * Maps discrete property codes to constants and back; codes 0x02 through 0x05 are not used.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;

public enum DiscreteProperty implements ValueIndexedEnum {
    NULL(0x00),
    NOMINAL(0x01),
    MAJOR(0x06),
    MINOR(0x07),
    NOTIFICATION(0x08);

    /**
     * Ends up holding five entries; the HashMap grows past the initial capacity of 2 as needed.
     */
    private final static HashMap<Integer, DiscreteProperty> codeValueMap = new HashMap<>(2);

    static {
        for(DiscreteProperty property : DiscreteProperty.values()) {
            codeValueMap.put(property.value, property);
        }
    }

    private final int value;

    DiscreteProperty(int value) {
        this.value = value;
    }

    @Override
    public int enumerationValue() {
        // All codes are at most 0x08, so the byte mask does not change them.
        return (value & 0xFF);
    }

    /**
     * Returns null for unused codes, for example 0x03 or 0x09.
     */
    public static DiscreteProperty getInstanceFromCodeValue(int codeValue) {
        return codeValueMap.get(codeValue);
    }
}
