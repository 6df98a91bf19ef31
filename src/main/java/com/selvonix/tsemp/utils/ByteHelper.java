package com.selvonix.tsemp.utils;

import com.selvonix.tsemp.parser.types.Mask;

import java.util.List;

/**
 * Static helpers for big-endian words and numbers in EMS payloads.
 */
public final class ByteHelper {

    private ByteHelper() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * Reads the unsigned big-endian word at the offset (0..65535).
     */
    public static int getWord(byte[] src, int offset) {
        return ((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF);
    }

    /**
     * Writes the low 16 bits of the value as a big-endian word at the offset.
     */
    public static void saveWord(byte[] dst, int offset, int value) {
        dst[offset] = (byte) (value >> 8);
        dst[offset + 1] = (byte) value;
    }

    /**
     * Packs the value big-endian, two's complement, right-aligned into exactly length bytes.
     *
     * @throws IllegalArgumentException if the value does not fit in length bytes
     */
    public static byte[] packNumberToArray(long value, int length) {
        if (length < 8) {
            long min = -(1L << (8 * length - 1));
            long max = (1L << (8 * length)) - 1;
            if (value < min || value > max) {
                throw new IllegalArgumentException("Value " + value + " does not fit in " + length + " bytes.");
            }
        }
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }

    /**
     * Packs a number given as "0x" hex or as signed decimal text.
     */
    public static byte[] packNumberToArray(String value, int length) {
        String text = value.trim();
        long number;
        try {
            if (text.startsWith("0x") || text.startsWith("0X")) {
                number = Long.parseLong(text.substring(2), 16);
            } else {
                number = Long.parseLong(text);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: '" + value + "'.", e);
        }
        return packNumberToArray(number, length);
    }

    /**
     * Same layout as {@link Mask#generateMask(List)}: min, bit count, mask bytes.
     */
    public static byte[] generateMask(List<Byte> numbers) {
        return Mask.generateMask(numbers);
    }

    /**
     * Keeps the n leftmost bits of the byte; n == 0 means the whole byte is used.
     */
    public static byte includeNLeftmostBits(byte b, int n) {
        if (n == 0) {
            return b;
        }
        return (byte) (b & (0xFF << (8 - n)));
    }

    /**
     * Returns a copy with the bit order of each byte reversed.
     */
    public static byte[] reverseBitsInBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (Integer.reverse(bytes[i] & 0xFF) >>> 24);
        }
        return result;
    }

    /**
     * The value as two big-endian bytes.
     */
    public static byte[] convertNumberToByteArray(short value) {
        byte[] result = new byte[2];
        saveWord(result, 0, value);
        return result;
    }
}
