package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Routing mode is sometimes used as an int value numbered from 1-3 and
 * sometimes as a plain index; this enum holds the indexed form.
 */
public enum RoutingMode2 implements ValueIndexedEnum {
    UNDEFINED,
    SEPARATE,
    COMBINED,
    COMBINED_NONE;

    private static final Map<Integer, RoutingMode2> codeValueMap = new HashMap<Integer, RoutingMode2>();
    static {
        for (RoutingMode2 mode : values()) {
            codeValueMap.put(mode.ordinal(), mode);
        }
    }

    /**
     * Takes the plain index 0 to 3; any other value returns null.
     */
    public static RoutingMode2 getRoutingMode(int code) {
        return codeValueMap.get(code);
    }

    @Override
    public int enumerationValue() {
        return ordinal();
    }
}
