package com.selvonix.tsemp.parser.format;

import java.nio.charset.Charset;

/**
 * Create a string from given bytes. If a byte is found to be 0x00 the string is concatenated from only the bytes before that value.
 * The charset used is given in sCharset.
 *
 */
public class StringFormat extends Format {

    /**
     * Every byte maps to a character in this charset, so decoding never fails.
     */
    final static Charset sCharset = Charset.forName("windows-1252");

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {
        int nullByteIndex = -1;
        for (int i = 0; i < value.length; i++) {
            if (value[i] == 0) {
                nullByteIndex = i;
                break;
            }
        }

        // Decoding stops at the first zero byte, so a zero in the middle truncates the text.
        return nullByteIndex >= 0 ? new String(value, 0, nullByteIndex, sCharset) : new String(value, sCharset);
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {

        byte[] res = value.toString().getBytes(sCharset);

        if (wireFieldLength == null) {
            return res;
        } else {
            /** Trimmed and/or padded array to the needed length */
            byte[] padded = new byte[wireFieldLength.intValue()];
            // Longer text is cut at wireFieldLength and shorter text is zero-padded, which format
            // reads back as the end of the string.
            System.arraycopy(res, 0, padded, 0, res.length > wireFieldLength.intValue() ? wireFieldLength.intValue() : res.length);
            return padded;
        }
    }

}
