/*
 * Names codes from 0x10 to 0x98 and returns each through getValue masked to sixteen bits, so all
 * come back unchanged; EMS_START_MARK and EMS_STOP_MARK each have a CONF variant one higher, 0x41
 * and 0x51.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum GeneralMessage implements MessageInterface {

    EMS_GET_GEN_DATA(0x10),
    EMS_GET_CFG(0x18),
    EMS_BOOT(0x20),
    EMS_START_MARK(0x40),
    EMS_CONF_START_MARK(0x41),
    EMS_STOP_MARK(0x50),
    EMS_CONF_STOP_MARK(0x51),
    EMS_CARGO(0x60),
    EMS_NOTES(0x68),
    EMS_ALIAS_NAME(0x70),
    EMS_GET_VIEWER_ID(0x80),
    EMS_SETTINGS_COUNTER(0x90),
    EMS_CHANGE_COUNTER(0x98);

    private int value;

    GeneralMessage (int v) {
        this.value  = v;
    }

    @Override
    public int getValue() {
        return value & 0xFFFF;
    }
}
