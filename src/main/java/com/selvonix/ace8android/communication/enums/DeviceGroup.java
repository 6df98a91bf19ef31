package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

/**
 * Gives each of eight device groups a single-bit code, 1 << (n - 1), so GROUP_1 is 1 and GROUP_8
 * is 128.
 */
public enum DeviceGroup implements ValueIndexedEnum {
    GROUP_1 (1),
    GROUP_2 (2),
    GROUP_3 (4),
    GROUP_4 (8),
    GROUP_5 (16),
    GROUP_6 (32),
    GROUP_7 (64),
    GROUP_8 (128);

    private final int value;

    DeviceGroup(int value) {
        this.value = value;
    }

    @Override
    public int enumerationValue() {
        // Masks to the low byte; the largest code, 128, still fits, so the value is unchanged.
        return (value & 0xFF);
    }
}
