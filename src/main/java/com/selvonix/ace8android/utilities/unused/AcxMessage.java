/*
 * Decodes an element message payload into a family type, a start index, a declared count, a
 * presence bit mask and the values present, read in ByteBuffer's default big-endian order. The
 * constructor does all the parsing once. The getters then expose the mask bytes and short values,
 * which AcxMessageParser pairs by position.
 */
package com.selvonix.ace8android.utilities.unused;

import com.selvonix.tsemp.message.EMSMessage;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class AcxMessage {

    private short familyType = 0;
    private byte start = 0;
    private byte count = 0;
    private byte actualCount = 0;
    private byte[] mask;
    private short[] data;

    // Payload: family type (2 bytes), start (1), count (1), presence bit mask, then the present values as shorts
    AcxMessage(EMSMessage emsMessage) {
        byte[] payload = emsMessage.getPayload();
        // A payload under seven bytes is not parsed, so mask and data stay null and count stays
        // zero.
        if(payload.length < 7) {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(payload);
        int offset = 0;
        familyType = byteBuffer.getShort(offset);
        offset = offset + 2;
        start = byteBuffer.get(offset);
        offset = offset + 1;
        count = byteBuffer.get(offset);
        // One mask bit per declared entry, rounded up to whole bytes: count 10 gives (10 + 7) / 8
        // = 2 mask bytes.
        int maskSize = ((count & 0xFF) + 7) / 8;
        offset = offset + 1;
        int maskEnd = offset + maskSize;
        ByteBuffer maskBuffer = ByteBuffer.allocate(maskEnd - offset);
        for (; offset < maskEnd; offset = offset + 1) {
            maskBuffer.put(byteBuffer.get(offset));
        }
        mask = maskBuffer.array();
        // Every mask byte, the last included, adds its set-bit count.
        for (int i = 0; i < mask.length; i++) {
            actualCount += Integer.bitCount(mask[i] & 0xFF);
        }
        // Values start right after the mask. With count 10 and mask 0xC0 0x00, two bits are set,
        // so four bytes are read from offset 6.
        int dataEnd = offset + ((actualCount & 0xFF) * 2);
        // The buffer is sized by the count of present values.
        ShortBuffer dataBuffer = ShortBuffer.allocate(actualCount & 0xFF);
        for (; offset < dataEnd; offset = offset + 2) {
            dataBuffer.put(byteBuffer.getShort(offset));
        }
        data = dataBuffer.array();
    }

    public byte[] getMask() {
        return mask;
    }

    public short[] getData() {
        return data;
    }

    public byte getCount() {
        return count;
    }
}
