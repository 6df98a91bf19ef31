/*
 * Names codes from 0x10 to 0x34 and returns each through MessageInterface.getValue masked to
 * sixteen bits, so every code listed comes back unchanged.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum FlagMessage implements MessageInterface {
    EMS_PORT_FLAGCOUNTER_LIST(0x10),
    EMS_FLAG_COUNTER(0x20),
    EMS_GET_FLAGS(0x30),
    EMS_GET_FLAG_SPACE(0x31),
    EMS_GET_FLAG_MASK(0x32),
    EMS_SET_FLAG_MASK(0x33),
    EMS_SET_FLAG_EXTERNAL(0x34);

    private int value;

    FlagMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFFFF;
    }
}
