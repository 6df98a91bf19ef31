/*
 * Packs values of chosen bit widths into a fixed-size big-endian ByteBuffer. Fields under 8 bits
 * are gathered into one pending byte, and wider values are written straight to the buffer as a
 * byte, short, int or long.
 */
package com.selvonix.tsemp.utils;

import java.nio.ByteBuffer;

/**
 * ByteConverter, writes bits define by length in to a big endian byte buffer.
 * NOT Thread safe.
 */
public class ByteConverter {
    /**
     * Pending byte, filled from its most significant bit downwards; tmpBitsTotal counts how many
     * of its bits are used.
     */
    private byte tmpByte;
    private int tmpBitsTotal;
    private ByteBuffer buffer;

    public ByteConverter(int length) {
        buffer = ByteBuffer.allocate(length);
        tmpByte = 0;
        tmpBitsTotal = 0;
    }

    public void addBits(long value, int length) {
        if (length < 8) {
            // For example, addBits(5,3) then addBits(1,5): 5<<5 gives 0xA0, then 1<<0 makes it
            // 0xA1, and the full byte is written out.
            tmpByte |= (byte) (value << (8 - tmpBitsTotal - length));
            tmpBitsTotal += length;
            if (tmpBitsTotal == 8) {
                addBits(tmpByte, 8);
                tmpByte = 0;
                tmpBitsTotal = 0;
            }
        } else if (length >= 8 && length < 16) {
            // Lengths 8 to 15 write one byte, 16 to 31 a short, and 32 to 63 an int; the cast
            // drops any higher bits.
            buffer.put((byte) value);
        } else if (length >= 16 && length < 32) {
            buffer.putShort((short) value);
        } else if (length >= 32 && length < 64) {
            buffer.putInt((int) value);
        } else if (length == 64) {
            buffer.putLong(value);
        }
    }

    /**
     * Returns the whole backing array, including positions not yet written; bits still held in the
     * pending byte are not in it.
     */
    public byte[] getBytes() {
        return buffer.array();
    }
}
