package com.selvonix.tsemp.utils;

/**
 * Helper class to generate GUID String and byte arrays.
 */
public class GUID {
    public static final int RAW_GUID_BYTE_LENGTH = 16;
    private static final char DASH_CHAR = '-';


    /**
     * Helper to create GUID String from a byte array.
     * Example with leading zeroes:
     * Input:  ba4717a73d06da343d640d17e2155eae
     * Output: ba4717a7-3d06-da34-3d64-0d17e2155eae
     *
     * @param guid byte array with raw guid, length must be 16 bytes
     * @return String with GUID
     */
    public static String createGUIDString(byte[] guid) {
        // Checked before hex encoding so a wrong length throws instead of returning null.
        if (guid.length != RAW_GUID_BYTE_LENGTH) {
            throw new IllegalArgumentException("Invalid buffer length.");
        }
        StringBuilder stringBuilder = new StringBuilder();
        String guidAsHexString = StringTools.toHexString(guid);
        if (guidAsHexString.length() != RAW_GUID_BYTE_LENGTH * 2) {
            return null;
        }
        // Splits 32 hex digits into 8-4-4-4-12 groups, e.g. ba4717a7-3d06-da34-3d64-0d17e2155eae.
        stringBuilder.append(guidAsHexString, 0, 8)
                .append(DASH_CHAR)
                .append(guidAsHexString, 8, 12)
                .append(DASH_CHAR)
                .append(guidAsHexString, 12, 16)
                .append(DASH_CHAR)
                .append(guidAsHexString, 16, 20)
                .append(DASH_CHAR)
                .append(guidAsHexString, 20, 32);
        return stringBuilder.toString();
    }

    /**
     * Helper to create GUID byte[].
     * Example with leading zeroes:
     * Input:  "ba4717a7-3d06-da34-3d64-0d17e2155eae"
     * Output:  ba4717a73d06da343d640d17e2155eae
     *
     * @param guid String with the GUID.
     * @return byte array with the GUID, null if could not create GUID payload.
     */
    public static byte[] createGUIDPayload(String guid) {
        // Dashes are dropped wherever they stand, so any grouping, or none, is accepted as long as
        // 32 hex digits remain.
        String[] parts = guid.split(String.valueOf(DASH_CHAR));
        StringBuilder guidBuilder = new StringBuilder();
        for (String part : parts) {
            guidBuilder.append(part);
        }
        String guidWithoutDash = guidBuilder.toString();
        if (guidWithoutDash.length() != RAW_GUID_BYTE_LENGTH * 2) {
            return null;
        }
        // Returns null also when the 32 characters are not valid hex.
        return StringTools.hexStringToBytes(guidWithoutDash);
    }
}
