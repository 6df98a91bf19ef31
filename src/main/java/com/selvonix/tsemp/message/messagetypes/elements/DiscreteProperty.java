/*
 * Discrete property states, each holding a one-byte code. A static map filled once at class load
 * lets getInstanceFromCodeValue turn a decoded code back into its constant.
 */
package com.selvonix.tsemp.message.messagetypes.elements;

import com.selvonix.tsemp.parser.format.ValuedEnum;

import java.util.HashMap;

public enum DiscreteProperty implements ValuedEnum {
    NULL(0x00),
    NOMINAL(0x01),
    MAJOR(0x06),
    MINOR(0x07),
    NOTIFICATION(0x08);

    /**
     * The initial capacity of 2 only sizes the map; it grows to hold all five entries.
     */
    private static HashMap<Integer, DiscreteProperty> codeValueMap = new HashMap<Integer, DiscreteProperty>(2);

    static {
        DiscreteProperty[] propertys = DiscreteProperty.values();
        for (DiscreteProperty message : propertys) {
            codeValueMap.put(message.mValue, message);
        }
    }

    private int mValue;

    private DiscreteProperty(int value) {
        mValue = value;
    }

    public Integer getValue() {
        // Masking with 0xFF keeps the result within 0 to 255.
        return mValue & 0xFF;
    }

    public static DiscreteProperty getInstanceFromCodeValue(int codeValue) {
        // Codes with no constant, such as 0x02 to 0x05, return null.
        return codeValueMap.get(codeValue);
    }
}
