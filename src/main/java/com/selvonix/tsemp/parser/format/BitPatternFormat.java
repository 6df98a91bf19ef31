/*
 * Converts between raw bytes and a text template where each run of 'n' characters stands for that
 * many bits and every other character is a separator kept as written. format reads the runs left
 * to right from a BitConverter and puts each field's decimal value in place of its run. unformat
 * parses the decimal fields back and packs them into a ByteConverter of the wire length.
 */
package com.selvonix.tsemp.parser.format;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.utils.BitConverter;
import com.selvonix.tsemp.utils.ByteConverter;

public class BitPatternFormat extends Format {

    private static final long serialVersionUID = -2148178994357714454L;

    @JsonIgnore
    protected String pattern;

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {

        // work on a copy so the configured pattern stays untouched
        String pattern = this.pattern;
        if (pattern == null) {
            throw new IllegalStateException("Pattern not defined.");
        }

        // Splitting on each non-'n' character leaves the bit runs: "nnnn.nnnn" gives two 4-bit
        // reads, and reads of 5 and 10 give "5.10".
        String[] patterns = pattern.split("[^n]");

        BitConverter converter = new BitConverter(value);
        for (int i = 0; i < patterns.length; i++) {
            // Empty runs come from leading or doubled separators and read no bits.
            if (patterns[i].length() > 0) {
                long bits = converter.getNextBits(patterns[i].length());
                // Digits contain no 'n', so the first match is always the leftmost run not yet
                // replaced.
                pattern = pattern.replaceFirst(patterns[i], Long.toString(bits));
            }
        }

        return pattern;
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        // split the value string into its numeric fields, separated by any non-digit
        String[] valueBits = value.toString().split("[\\D]");
        String[] patternBits = pattern.split("[^n]");

        if (valueBits.length != patternBits.length) {
            throw new IllegalArgumentException("Value doesn't match original format: " + value + " vs. " + pattern);
        }

        // loop through each numeric field in the value
        ByteConverter converter = new ByteConverter(wireFieldLength);
        for (int i = 0; i < valueBits.length; i++) {
            // adjacent or leading separators produce empty groups in both value and pattern
            if (valueBits[i].length() == 0 && patternBits[i].length() == 0) {
                continue;
            }
            Long v = Long.parseLong(valueBits[i]);
            int bitLength = patternBits[i].length();

            String bits = Long.toBinaryString(v);
            // With "nnnn.nnnn", 10 is "1010" and fits, while 16 is "10000" and is rejected.
            if (bits.length() > bitLength) {
                throw new IllegalArgumentException("The value: " + valueBits[i] + " won't fit into " + patternBits[i].length() + "bits");
            }

            converter.addBits(v, bitLength);
        }

        return converter.getBytes();
    }

    @JsonGetter
    public String getPattern() {
        return pattern;
    }

    @JsonSetter
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

}
