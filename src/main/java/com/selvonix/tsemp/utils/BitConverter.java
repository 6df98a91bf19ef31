package com.selvonix.tsemp.utils;

/**
 * Converting a byte array into a bit array, works like the {@link java.nio.ByteBuffer} but does not
 * read on Byte level but instead on bit level.
 */
public class BitConverter {
    private byte[] data;
    private int nextByte = 0;
    private int nextBit = 0;

    public BitConverter(byte[] data) {
        this.data = data;
    }

    /**
     * Unread bits from the cursor to the end of the array, e.g. a 3-byte array with nextByte 1 and
     * nextBit 3 leaves 24 - 8 - 3 = 13.
     */
    private final int bitsLeft() {
        return this.data.length * 8 - this.nextByte * 8 - this.nextBit;
    }

    public long getNextBits(int nofbits) {
        return getNextBits(nofbits, 0);
    }

    private final long getNextBits(int nofbits, long accumulator)
            throws IllegalArgumentException {
        if (nofbits == 0) {
            return accumulator;
        } else {
            if (bitsLeft() >= nofbits) {
                // Mask keeps only the unread low bits of the current byte; the & also drops the
                // sign extension of the byte.
                int msb = 255 >> this.nextBit;
                int currentByte = msb & this.data[this.nextByte];
                // Bits still unread in the current byte
                int bitsInByte = 8 - this.nextBit;

                // Request ends inside this byte: take the top nofbits of the unread part and leave
                // the cursor mid-byte.
                if (nofbits < bitsInByte) {
                    int shiftAway = bitsInByte - nofbits;
                    this.nextBit += nofbits;
                    return (accumulator << nofbits) | currentByte >> shiftAway;
                } else {
                    // Request reaches the end of this byte: consume all of it and recurse for the
                    // rest, so results are read most significant bit first.
                    this.nextByte++;
                    this.nextBit = 0;
                    return getNextBits(nofbits - bitsInByte,
                            (accumulator << bitsInByte) | currentByte);
                }
            }
            // Reached only when fewer than nofbits remain; the cursor is left where it was.
            throw new IllegalArgumentException("Not that many bits left.");
        }
    }

}
