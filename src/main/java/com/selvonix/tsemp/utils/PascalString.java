package com.selvonix.tsemp.utils;

import com.selvonix.element.communication.ElementCharacterSet;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for things that has an String in it where the first byte represents the length of the String.
 */
public class PascalString {
    private final static Logger log = LoggerFactory.getLogger(PascalString.class);

    /**
     * Helper to read pascals strings from a byte array.
     *
     * @param bytes to read the pascal strings from
     * @return array list with all found strings in given buffer
     */
    public static ArrayList<String> getPascalStrings(byte[] bytes) {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < bytes.length; ) {
            // Length byte is read unsigned, so a string holds 0 to 255 bytes.
            int len = bytes[i++] & 0xFF;
            // A length running past the array stops parsing; strings found so far are still
            // returned rather than throwing.
            if (len > bytes.length - i) {
                log.error("Error while trying to read pascal strings from array; " +
                        "Reported length:{} bytes left: {}", len, bytes.length - i);
                break;
            }
            strings.add(new String(bytes, i, len, ElementCharacterSet.getElementCharset()));
            i += len;
        }
        return strings;
    }

    /**
     * Helper to read a pascal string and return it.
     *
     * @param bytes  byte array with the pascal string in it
     * @param offset to start looking for first byte indicating length of the pascal string
     * @return the first found pascal string together with the total number of bytes it occupied
     */
    public static Pair<String, Integer> getPascalString(byte[] bytes, int offset) {
        // The length byte itself must exist at offset.
        if (bytes.length <= offset) {
            throw new IllegalArgumentException("Decoding needs the byte reporting length and it's missing.");
        }
        int length = bytes[offset] & 0xFF;
        offset += 1;
        if (length > bytes.length - offset) {
            log.warn("Error while trying to read pascal strings from array; " +
                    "Reported length:{} bytes left: {}", length, bytes.length - offset);
            throw new IllegalArgumentException("Too short array for Pascal String. Expected "
                    + length + " bytes left, actual: "
                    + (bytes.length - offset) + " bytes.");
        }
        String result = new String(bytes, offset, length, ElementCharacterSet.getElementCharset());
        // The count includes the length byte, e.g. "abc" occupies 4 bytes.
        return new Pair<>(result, ++length);
    }

    /**
     * Helper to generate pascal string with correct endianess
     *
     * @param string to generate pascal string for
     * @return pascal string as byte array
     */
    public static byte[] generatePascalString(String string) {
        byte[] bytes = string.getBytes(ElementCharacterSet.getElementCharset());
        // The length must fit in one unsigned byte.
        if (bytes.length > 255) {
            log.warn("Error while trying to generate pascal string; " +
                    "Length is {} bytes and only 255 bytes is allowed", bytes.length);
            throw new IllegalArgumentException("Error while trying to generate pascal string; " +
                    "Length is " + bytes.length + " bytes and only 255 bytes is allowed");
        }
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        result[0] = (byte) bytes.length;
        return result;
    }
}
