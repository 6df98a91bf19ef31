/*
 * Converts a six-byte MAC address to hex text joined by a delimiter, and back again. Both
 * directions fill in ':' when no delimiter is set and store it in the field, so a later
 * getDelimiter returns ':'. unformat strips every delimiter and hands the rest to StringTools for
 * hex decoding.
 */
package com.selvonix.tsemp.parser.format;

import com.selvonix.tsemp.utils.StringTools;

public class MacFormat extends Format {

    private static final String DEFAULT_DELIMITER = ":";

    /**
     * Text placed between hex bytes; null means ':'.
     */
    protected String delimiter;

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        if (delimiter == null) {
            delimiter = DEFAULT_DELIMITER;
        }

        if (value.length != 6) {
            throw new IllegalStateException("Invalid input to MAC address formatter. Input length needs to be 6 bytes");
        }

        // The delimiter goes before every byte except the first, giving six hex parts with five
        // delimiters.
        for (int i = 0; i < value.length; i++) {
            if (!first) {
                builder.append(delimiter);
            }
            builder.append(StringTools.toHexString(value[i]));
            first = false;
        }
        return builder.toString();
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        if (wireFieldLength == null || wireFieldLength.intValue() != 6) {
            throw new IllegalArgumentException("MAC address length must be 6 bytes.");
        }

        if (delimiter == null) {
            delimiter = DEFAULT_DELIMITER;
        }

        // The delimiter is matched literally, so characters like "." match only
        // themselves.
        byte[] res = StringTools.hexStringToBytes(value.toString().replace(delimiter, ""));

        // A null from the decoder and a decoded length other than six are both rejected.
        if (res == null) {
            throw new IllegalArgumentException("Unable to unformat MAC");
        } else if (res.length != wireFieldLength.intValue()) {
            throw new IllegalArgumentException("Invalid MAC address length (" + res.length + ")");
        }

        return res;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
