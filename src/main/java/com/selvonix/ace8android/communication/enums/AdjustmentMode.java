/*
 * Maps adjustment-mode codes 0x00 to 0x07 to constants and back, through enumerationValue and a
 * static code-to-constant table.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

public enum AdjustmentMode implements ValueIndexedEnum {
    UNDEFINED(0x00),
    MANUAL(0x01),
    INT_MANUAL(0x02),
    ALSC(0x03),
    ALC_OLC(0x04),
    OLC(0x05),
    OMI_BASED(0x06),
    AUTOMATIC(0x07);

    /**
     * Filled by the static block below, which runs after every constant is constructed, so
     * values() is already complete there.
     */
    private final static Map<Integer, AdjustmentMode> codeModeMap = new HashMap<>();

    static {
        for (AdjustmentMode mode : AdjustmentMode.values()) {
            codeModeMap.put(mode.value, mode);
        }
    }

    private final int value;

    AdjustmentMode(int value) {
        this.value = value;
    }

    @Override
    public int enumerationValue() {
        return value;
    }

    /**
     * Looks up the exact code; a code with no constant, such as 0x08 or -1, returns null.
     */
    public static AdjustmentMode getAdjustmentModeFromInt(int code) {
        return codeModeMap.get(code);
    }
}
