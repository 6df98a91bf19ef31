/*
 * Maps analog property codes 0x00 to 0x05 to constants, both as numeric codes and through a
 * reverse lookup table.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;

public enum AnalogProperty implements ValueIndexedEnum {

    NULL (0x00),
    NOMINAL (0x01),
    HIHI (0x02),
    HI (0x03),
    LO (0x04),
    LOLO (0x05);

    /**
     * Holds all six entries once the static block runs; the HashMap grows past its initial
     * capacity of 2 as needed.
     */
    private final static HashMap<Integer, AnalogProperty> codeValueMap = new HashMap<>(2);

    static {
        for(AnalogProperty property : AnalogProperty.values()) {
            codeValueMap.put(property.value, property);
        }
    }

    private final int value;

    AnalogProperty(int value) {
        this.value = value;
    }

    @Override
    public int enumerationValue() {
        // Keeps only the low byte; every code here is below 0x100, so the mask leaves each one
        // unchanged.
        return (value & 0xFF);
    }

    /**
     * The lookup uses the raw int with no masking, so 0x103 returns null, not HI; unknown codes
     * also return null.
     */
    public static AnalogProperty getInstanceFromCodeValue(int codeValue) {
        return codeValueMap.get(codeValue);
    }
}
