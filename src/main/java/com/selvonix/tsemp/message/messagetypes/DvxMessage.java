/*
 * Names four codes and returns each through getValue masked to one byte, so DVX_ELEM_VIEWER_ID
 * yields zero.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum DvxMessage implements MessageInterface {

    DVX_ELEM_VIEWER_ID(0x0),
    DVX_SW_IDS(0x08),
    DVX_STATUS_FLAGS(0x20),
    DVX_ALIAS_NAME(0x60);

    private final int value;

    DvxMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFF;
    }
}
