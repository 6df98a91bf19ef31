/*
 * Enumerates command codes and implements MessageInterface; getValue masks each code to its low
 * byte, and every code listed here already fits, so none changes.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum CtmAcxMessage implements MessageInterface {

    CTM_ACX_GET_SLOT_INFO(0x10),
    CTM_ACX_GET_PARAMETER(0x13),
    CTM_ACX_SET_PARAMETER(0x14),
    CTM_ACX_TABLES(0x19),
    CTM_ACX_SET_PARAMETER_AND_STORE (0x24),
    CTM_MASK_ACX_GET_PARAMETER(0x30);

    private final int value;

    CtmAcxMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFF;
    }
}
