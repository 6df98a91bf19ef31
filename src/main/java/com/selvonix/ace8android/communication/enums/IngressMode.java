/*
 * Assigns ingress modes the codes 0 to 3, with UNKNOWN at 0.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

/**
 * The codes differ from IngressModeACX, where HIGH is 0, so the two are not interchangeable.
 */
public enum IngressMode implements ValueIndexedEnum {
    UNKNOWN(0),
    LOW(1),
    HIGH(2),
    PAD(3);

    private final int value;

    IngressMode(int value) {
        this.value = value;
    }

    @Override
    public int enumerationValue() {
        return value;
    }


}
