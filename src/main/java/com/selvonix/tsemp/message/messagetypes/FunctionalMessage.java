/*
 * Names two sixteen-bit codes, 0x409C and 0x40A1, which getValue's sixteen-bit mask returns
 * unchanged.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum FunctionalMessage implements MessageInterface {
    SNMP (0x409C),
    FN_GET_SET(0x40A1);


    private final int value;

    FunctionalMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFFFF;
    }
}
