/*
 * Lists status codes and maps raw codes back to constants: a static block fills codeValueMap from
 * values(), getInstanceFromCodeValue looks up a raw code, and isRetriable reports whether a status
 * is one of five retriable ones.
 */
package com.selvonix.tsemp.message.messagetypes;

import java.util.HashMap;

public enum StatusMessage implements MessageInterface {
    EMS_STATUS_OK(0x00),
    EMS_RUNNING_BIOS(0x01),
    EMS_NO_PROGRAM(0x02),
    EMS_INVALID_ES_CMD(0x04),
    Reserved(0x05),
    EMS_WRONG_ELEMENT_TYPE(0x06),
    EMS_INVALID_ES_CMD_PARAM(0x07),
    EMS_PROCESS_STARTED(0x08),
    EMS_CANNOT_PROCESS_NOW(0x09),
    EMS_NO_MORE_DATA(0x0A),
    EMS_INVALID_DATA(0x0B),

    EMS_INVALID_SETTINGS_BLOCK_TYPE(0x0C),
    EMS_INVALID_PCKT_TYPE(0x10),
    EMS_INVALID_PCKT_SUBTYPE(0x11),
    EMS_INVALID_ST_SPEC_DATA(0x12),

    EMS_INTERNAL_ERROR(0x13),
    EMS_CONFIG_ERROR(0x14),

    EMS_SWUD_WRONG_BLOCK(0x20),
    EMS_SWUD_DB_CORRUPT(0x21),
    EMS_SWUD_UNKNOWN_FORMAT(0x22),
    EMS_SWUD_UNKNOWN_TARGET(0x23),
    EMS_SWUD_WRONG_MODEL(0x24),
    EMS_SWUD_NOT_READY(0x25),
    EMS_SWUD_INTERNAL_ERROR(0x26),
    EMS_SWUD_UNEXPECTED_DATA(0x27),

    EMS_SWUE_HW(0x28),

    EMS_SWUD_SAME_SOFTWARE_VERSION(0x29),

    EMS_ROUTER_INVALID_SOCKET(0x101),
    EMS_ROUTER_SOCKET_ERROR(0x102),
    EMS_ROUTER_INTERNAL_ERROR(0x103),
    EMS_ROUTER_RESPONSE_TIMEOUT(0x110),
    EMS_ROUTER_MSG_TIMEOUT(0x111),
    EMS_ROUTER_MSG_TERMINATE (0x112),
    EMS_ROUTER_REJECTION(0x113),
    EMS_ROUTER_BUS_RESERVED(0x114),

    EMS_AUTHENTICATION_INVALID(0xA001),
    EMS_AUTHENTICATION_MISSING(0xA002),
    EMS_ENCRYPTION_MISSING(0xA003),
    EMS_AUTHENTICATION_AND_ENCRYPTION_MISSING(0xA004),
    EMS_NO_FREE_SESSIONS_AVAILABLE(0xA005),
    EMS_NO_FREE_USER_SLOTS_AVAILABLE(0xA006),
    EMS_SESSION_DOES_NOT_EXISTS(0xA007),
    EMS_USER_DOES_NOT_EXISTS(0xA008),

    EMS_PLAIN_TEXT_AUTHENTICATION_REQUIRED(0xB000),
    EMS_PLAIN_TEXT_AUTHENTICATION_INVALID(0xB001),
    EMS_PLAIN_TEXT_AUTHENTICATION_DISABLED(0xB002),

    EMS_DTLS_HANDSHAKE_REQUIRED(0xD001);



    private int value;

    /**
     * Keyed by the unmasked value; because the block below uses put, a later constant with a
     * duplicate code would replace an earlier one, though all codes here differ.
     */
    private static HashMap<Integer, StatusMessage> codeValueMap = new HashMap<>(2 * 32);
    static {
        StatusMessage[] statusMessages = StatusMessage.values();
        for (StatusMessage status : statusMessages) {
            codeValueMap.put(status.value, status);
        }
    }

    StatusMessage(int v) {
        this.value = v;
    }

    /**
     * The mask changes none of the listed codes, since the largest is 0xD001.
     */
    public int getValue() {
        return value & 0xFFFF;
    }


    /**
     * Gives null for any code not listed, such as 0x03; the key is the exact int, so 0x10101 does
     * not find EMS_ROUTER_INVALID_SOCKET at 0x101.
     */
    public static StatusMessage getInstanceFromCodeValue(int messageCodeValue) {
        return codeValueMap.get(messageCodeValue);
    }

    /**
     * A null status, as from a failed lookup, gives false; only the five cases below give true,
     * and every other constant, EMS_STATUS_OK included, falls to default.
     */
    public static boolean isRetriable(StatusMessage statusMessage) {
        if (statusMessage == null) {
            return false;
        }
        switch (statusMessage) {
            case EMS_CANNOT_PROCESS_NOW:
            case EMS_ROUTER_MSG_TIMEOUT:
            case EMS_ROUTER_RESPONSE_TIMEOUT:
            case EMS_ROUTER_SOCKET_ERROR:
            case EMS_ROUTER_INVALID_SOCKET:
                return true;
            default:
                return false;
        }
    }

}
