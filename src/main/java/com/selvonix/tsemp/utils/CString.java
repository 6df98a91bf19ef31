package com.selvonix.tsemp.utils;

import com.selvonix.element.communication.ElementCharacterSet;

import java.nio.charset.Charset;

/**
 * Helper to read and write NULL terminated Strings.
 */
public class CString {

    /**
     * Helper to read a C String, if found return pair with the found string and length of the buffer read.
     *
     * @param buffer to read from
     * @param pos    position in buffer to start
     * @return pair with the found string and length of the buffer read
     * @throws IllegalArgumentException if buffer doesn't have String in it
     */
    public static Pair<String, Integer> getCString(byte[] buffer, int pos) throws IllegalArgumentException {
        // Stays -1 when no zero byte lies at or after pos.
        int nullPos = -1;
        // Scan array for the C String, yes this is a bit ugly.
        for (int i = pos; i < buffer.length; ++i) {
            if (buffer[i] == 0x00) {
                nullPos = i;
                break;
            }
        }
        if (nullPos < 0) {
            throw new IllegalArgumentException("No valid C String found in array.");
        }

        // Might have an empty String or a valid one:
        int length = nullPos - pos;
        String cString = "";
        // An empty string still consumes its one terminator byte, so the returned count is always
        // length + 1.
        Integer bytesReturned = 1;
        if (length != 0) {
            Charset charset = ElementCharacterSet.getElementCharset();
            cString = new String(buffer, pos, length, charset);
            bytesReturned = length + 1;
        }
        return new Pair<>(cString, bytesReturned);
    }

    /**
     * Helper to generate C string with the correct charset.
     *
     * @param str to convert to byte array
     * @return byte array with the NULL terminated String in it.
     */
    public static byte[] generateCString(String str) {
        // A null string produces an empty array, not a lone terminator.
        if (str == null) {
            return new byte[0];
        }
        byte[] strAsBytes = str.getBytes(ElementCharacterSet.getElementCharset());
        byte[] cString = new byte[strAsBytes.length + 1];
        System.arraycopy(strAsBytes, 0, cString, 0, strAsBytes.length);
        // The terminator is the only added byte; a zero inside str would end the string early when
        // read back.
        cString[cString.length - 1] = 0x00;
        return cString;
    }
}
