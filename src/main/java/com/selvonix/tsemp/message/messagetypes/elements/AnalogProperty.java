/*
 * Analog property states, each holding a one-byte code. A static map filled once at class load
 * lets getInstanceFromCodeValue turn a decoded code back into its constant.
 */
package com.selvonix.tsemp.message.messagetypes.elements;

import com.selvonix.tsemp.parser.format.ValuedEnum;

import java.util.HashMap;

public enum AnalogProperty implements ValuedEnum {
    NULL(0x00),
    NOMINAL(0x01),
    HIHI(0x02),
    HI(0x03),
    LO(0x04),
    LOLO(0x05);

    /**
     * The initial capacity of 2 only sizes the map; it grows to hold all six entries.
     */
    private static HashMap<Integer, AnalogProperty> codeValueMap = new HashMap<Integer, AnalogProperty>(2);

    static {
        AnalogProperty[] propertys = AnalogProperty.values();
        for (AnalogProperty message : propertys) {
            codeValueMap.put(message.mValue, message);
        }
    }

    private int mValue;

    private AnalogProperty(int value) {
        mValue = value;
    }

    public Integer getValue() {
        // Masking with 0xFF keeps the result within 0 to 255.
        return mValue & 0xFF;
    }

    public static AnalogProperty getInstanceFromCodeValue(int codeValue) {
        // Codes with no constant, such as 0x06, return null.
        return codeValueMap.get(codeValue);
    }
}
