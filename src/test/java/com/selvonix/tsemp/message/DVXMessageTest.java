package com.selvonix.tsemp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The DVX framing that the Bluetooth, Bluetooth LE and USB transports put around each message. */
public class DVXMessageTest {

    /** A message holding all four reserved characters. */
    private static final byte[] MESSAGE = {4, 3, 0, 1, (byte) 0x81, 0, 0x5e, 0x5f, (byte) 0xde, (byte) 0xdf, 7};

    @Test
    public void reservedCharactersAreEscapedAndComeBack() {
        byte[] frame = new DVXMessage(new EMSMessage(MESSAGE)).getBytes();

        assertEquals(DVXMessage.DVX_START_CHAR, frame[0]);
        assertEquals(DVXMessage.DVX_END_CHAR, frame[frame.length - 1]);
        for (int i = 1; i < frame.length - 1; i++) {
            assertTrue("no start or end character inside the frame",
                    frame[i] != DVXMessage.DVX_START_CHAR && frame[i] != DVXMessage.DVX_END_CHAR);
        }
        // The escape character is followed by the complement of the reserved one: 0x5e as DE A1.
        assertEquals((byte) 0xa1, frame[indexOf(frame, (byte) 0xde) + 1]);
        DVXMessage received = new DVXMessage(frame);
        assertTrue(received.isValid());
        assertArrayEquals(MESSAGE, received.getPayload());
    }

    @Test
    public void aChangedByteFailsTheChecksum() {
        byte[] frame = new DVXMessage(new EMSMessage(MESSAGE)).getBytes();
        frame[3] ^= 0x01;

        assertFalse(new DVXMessage(frame).isValid());
    }

    private static int indexOf(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
