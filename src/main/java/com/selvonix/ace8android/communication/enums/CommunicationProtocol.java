package com.selvonix.ace8android.communication.enums;

/**
 * Names the supported communication protocols and converts a string to one of them, falling back
 * to UNKNOWN.
 */
public enum CommunicationProtocol {
    CATVisor,
    DOCSIS,
    HMS,
    RIS,
    UNKNOWN;

    /**
     * Matching is exact and case-sensitive: "HMS" gives HMS, but "hms" or a null string throws
     * inside valueOf and yields UNKNOWN.
     */
    public static CommunicationProtocol getCommunicationProtocol(String strVal){
        try {
            return Enum.valueOf(CommunicationProtocol.class, strVal);
        } catch (Exception e) {
            return CommunicationProtocol.UNKNOWN;
        }
    }


}
