/*
 * Names codes up to two bytes wide, such as 0x3500, and returns each through getValue masked to
 * sixteen bits, which leaves all of them unchanged.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum ElementMessage implements MessageInterface {

    DVX_BUS_CONTROL(0x4000),
    DVX_GROUP_MESSAGE(0x4004),
    CTM_ACX_MESSAGE(0x3500),
    HDM155_MESSAGE(0x693),
    HDO_MESSAGE (0x3400);

    private final int value;

    ElementMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFFFF;
    }
}
