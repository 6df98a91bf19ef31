package com.selvonix.tsemp.message.messagetypes;

/**
 * SNMP sub-codes used under FunctionalMessage.SNMP.
 */
public enum SnmpMessage implements MessageInterface {
    SysLocation(0x12),
    SysContact(0x13),
    SysCoordinates(0x14);

    private final int value;

    SnmpMessage(int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        // Masked to 16 bits. These codes fit in one byte.
        return value & 0xFFFF;
    }
}
