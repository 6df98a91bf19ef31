/*
 * Maps one-byte port type codes to constants, with getPortType turning a raw code back into a
 * constant.
 */
package com.selvonix.tsemp.message.messagetypes;

public enum PortType {
    UNKNOWN(0x01),
    ETHERNET(0x06),
    ATM_ADAPTATION_LAYER_5(0x31),
    IP_VIA_SERIAL_PORT(0xE9),
    USB(0xEA),
    RPD_REMOTE_MANAGEMENT(0xF6),
    RPD_LOCAL_MANAGEMENT(0xF7),
    BK_PROXY(0xF8),
    DVX_PROXY(0xF9),
    RPD_UART(0xFA),
    HFC_RIS_MAC(0xFB),
    HFC_DOCSIS_MAC(0xFC),
    HFC_HMS_MAC(0xFD),
    HFC_SELVONIX_MAC(0xFE);

    private int value;
    PortType(int v) {
        this.value = v;
    }

    public int getValue() {
        return value & 0xFF;
    }

    /**
     * Scans values() in declaration order against the masked value, so an argument above 0xFF
     * never matches: 0x1E9 returns UNKNOWN, not IP_VIA_SERIAL_PORT. A miss and the code 0x01 give
     * the same UNKNOWN result.
     */
    public static PortType getPortType(int valueCode) {
        for (PortType pType : PortType.values()) {
            if (pType.getValue() == valueCode) {
                return pType;
            }
        }
        return UNKNOWN;
    }
}
