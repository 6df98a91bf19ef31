/*
 * Holds a block number, a length and a byte buffer, used by Srecord for parsed lines and for
 * combined messages.
 */
package com.selvonix.ace8android.communication.swud;

public class Packet {
    /**
     * Limit for a parsed line's trimmed length and default message limit.
     */
    public final static int MAX_LINE_LENGTH = 320;
    public final static int MAX_MESSAGE_LENGTH = 326;

    public void setBlockNumber(short blockNumber) {
        this.blockNumber = blockNumber;
    }

    public void setLineLength(int lineLength) {
        this.lineLength = lineLength;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Package-private, so Srecord reads these directly, bypassing the getters.
     */
    short blockNumber;
    int lineLength;
    byte[] buffer;

    public short getBlockNumber() {
        return blockNumber;
    }

    public int getLineLength() {
        return lineLength;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public Packet() {
        this.blockNumber = 0;
        this.lineLength = 0;
        this.buffer = null;
    }

    public Packet(short blockNumber, int lineLength, byte[] buffer) {
        this.blockNumber = blockNumber;
        this.lineLength = lineLength;
        this.buffer = buffer;
    }
}
