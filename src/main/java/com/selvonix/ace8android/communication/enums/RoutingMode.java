package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Routing mode is sometimes used as an int value numbered from 1-3 and
 * sometimes as a plain index; this enum holds the numbered form.
 */
public enum RoutingMode implements ValueIndexedEnum {
    DUAL(1),
    RX_1_ONLY(2),
    RX_2_ONLY(3);

    private final int code;
    private static final Map<Integer, RoutingMode> codeValueMap = new HashMap<Integer, RoutingMode>();
    static {
        for (RoutingMode mode : values()) {
            codeValueMap.put(mode.code, mode);
        }
    }

    RoutingMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Takes the numbered form 1 to 3; 0 or any other code returns null rather than throwing.
     */
    public static RoutingMode getRoutingMode(int code) {
        return codeValueMap.get(code);
    }

    @Override
    public int enumerationValue() {
        return code;
    }

}
