package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum State implements ValueIndexedEnum {
    UNDEFINED,
    ENABLED,
    DISABLED,
    ;

    /**
     * Get the state's enumeration value.
     *
     * @return Enumeration number
     */
    @Override
    public int enumerationValue() {
        return ordinal();
    }

}
