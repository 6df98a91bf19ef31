/*
 * Names two codes, both below 0xFF, returned by getValue masked to one byte.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum HdoMessage implements MessageInterface {

    HDO_GET_PARAMETER(0x10),
    HDO_TABLES(0x30);

    private final int value;

    HdoMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFF;
    }
}
