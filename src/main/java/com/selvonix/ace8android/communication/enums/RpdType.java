/*
 * Gives each constant a fixed protocol value of 1, 2, 3 or 5, so the values differ from the
 * ordinals.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum RpdType implements ValueIndexedEnum {
    NONE(1),
    DS1_US1(2),
    DS1_US2(3),
    DS2_US2(5);

    private final int mValue;

    RpdType(int value) {
        this.mValue = value;
    }

    @Override
    public int enumerationValue() {
        return mValue;
    }
}
