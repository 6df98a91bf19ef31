/*
 * Names codes in pairs where the second adds 6 to the first, for example EMS_PORT_ADDR at 0x20 and
 * EMS_PORT_ADDR6 at 0x26, and returns each through getValue masked to sixteen bits.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum NetworkMessage implements MessageInterface {

    EMS_NUMBER_OF_PORTS(0x10),
    EMS_NUMBER_OF_PORTS6(0x16),
    EMS_PORT_ADDR(0x20),
    EMS_PORT_ADDR6(0x26),
    EMS_PORT_NETMASK(0x30),
    EMS_PORT_NETMASK6(0x36),
    EMS_NET_INVENTORY(0x40),
    EMS_NET_INVENTORY6(0x46),
    EMS_PORT_HWADDR(0x50),
    EMS_PORT_HWADDR6(0x56),
    EMS_PORT_CHANGECOUNTERS(0x60),
    EMS_PORT_CHANGECOUNTERS6(0x66),
    EMS_TYPE_OF_PORTS(0xA0),
    EMS_TYPE_OF_PORTS6(0xA6);

    private int value;

    NetworkMessage (int v) {
        this.value = v;
    }

    @Override
    public int getValue() {
        return value & 0xFFFF;
    }
}
