package com.selvonix.tsemp.message.messagetypes;

import java.util.HashMap;

/**
 * Top-level message type codes. getType sends each one as a single byte.
 */
public enum MessageType {
    MESSAGE_TYPE_EMS_RES_0(0x00),
    MESSAGE_TYPE_STATUS(0x01),
    MESSAGE_TYPE_SW_UPD(0x02),
    MESSAGE_TYPE_GENERAL(0x03),
    MESSAGE_TYPE_NETWORK(0x04),
    MESSAGE_TYPE_ELEMENT(0x05),
    MESSAGE_TYPE_FLAGS(0x06),
    MESSAGE_TYPE_FUNC_BASED(0x07),
    /**
     * This shares 0x07 with MESSAGE_TYPE_FUNC_BASED. The map keeps the first one, so a lookup of 7
     * returns MESSAGE_TYPE_FUNC_BASED.
     */
    MESSAGE_TYPE_FUNCTIONAL(0x07),
    MESSAGE_TYPE_SNOT(0x08),
    MESSAGE_TYPE_SECURITY(0x09),
    MESSAGE_TYPE_TLV(0x0a);

    private int type;
    private static HashMap<Integer, MessageType> codeValueMap = new HashMap<>(2);

    static {
        // values() runs in declaration order, and an earlier entry keeps its code against later
        // ones that have the same code.
        MessageType[] messageTypes = MessageType.values();
        for (MessageType messageType : messageTypes) {
            codeValueMap.putIfAbsent(messageType.type, messageType);
        }
    }

    MessageType(int v) {
        this.type = v;
    }

    public byte getType() {
        // The narrowing cast is lossless because every code lies between 0x00 and 0x0a.
        return (byte) type;
    }

    public static MessageType getInstanceFromCodeValue(int codeValue) {
        // Returns null for a code with no entry.
        return codeValueMap.get(codeValue);
    }

}
