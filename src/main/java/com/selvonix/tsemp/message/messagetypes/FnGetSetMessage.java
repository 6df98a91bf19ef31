/*
 * Names get and set codes and returns each through getValue masked to one byte; 0x13, 0x14 and
 * 0x24 are the same numbers CtmAcxMessage uses.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum FnGetSetMessage implements MessageInterface {

    GET_PARAMETER(0x13),
    SET_PARAMETER(0x14),
    SET_PARAMETER_AND_STORE(0x24),
    GET_TABLES(0x50),
    SET_TABLES(0x51),
    SET_AND_GET_TABLES(0x52),
    SET_TABLES_AND_STORE(0x53),
    SET_AND_GET_TABLES_AND_STORE(0x54);

    private final int value;

    FnGetSetMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFF;
    }
}
