/*
 * Builds EMSMessage instances with the Factory or from raw bytes and checks the fields read back:
 * message type, app id, subtype, status code and payload. The byte arrays fix the wire layout,
 * with the app id as two big-endian bytes at offsets 2 and 3. One test walks generateNewAppId
 * through more than a full cycle of its range.
 */
package com.selvonix.tsemp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;

import org.junit.Test;

public class EMSMessageTest {

    @Test
    public void requestIsBuiltAndParsedBack() {
        byte[] bytes = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL)
                .withCommand(GeneralMessage.EMS_GET_VIEWER_ID).withAppId(0x1234)
                .withPayload(new byte[] {7}).build().getBytes();

        // 0x1234 sits at offsets 2 and 3 high byte first, the 0x80 subtype at offsets 6 and 7, and
        // the payload after it.
        assertArrayEquals(new byte[] {4, 3, 0x12, 0x34, 1, 0, 0, (byte) 0x80, 7}, bytes);
        EMSMessage parsed = new EMSMessage(bytes);
        assertEquals(MessageType.MESSAGE_TYPE_GENERAL, parsed.getMessageType());
        assertEquals(0x1234, parsed.getAppId());
        assertEquals(0x80, parsed.getSubtype());
        assertArrayEquals(new byte[] {7}, parsed.getPayload());
    }

    @Test
    public void runningAppIdsCountOnPast32767AndWrapBelow65535() {
        // The first value depends on earlier calls, so only the steps from it are checked.
        int previous = EMSMessage.generateNewAppId();
        // 70000 calls are more than the 65535 values from 0 to 65534, so the wrap is reached
        // whatever the starting value.
        for (int i = 0; i < 70000; i++) {
            int id = EMSMessage.generateNewAppId();
            // After 65534 the next id is 0, so 65535 is never handed out.
            assertEquals(previous == 65534 ? 0 : previous + 1, id);
            previous = id;
        }
    }

    @Test
    public void replyWithoutStatusHasNoSubtype() {
        EMSMessage parsed = new EMSMessage(new byte[] {4, 5, (byte) 0xFF, (byte) 0xFE, (byte) 0x81, 0, 0x35, 0});

        assertFalse(parsed.isStatus());
        // 0xFF 0xFE is read unsigned as 65534, not as a negative short.
        assertEquals(0xFFFE, parsed.getAppId());
        // Here offsets 6 and 7 belong to the payload, where the request above kept its subtype.
        assertArrayEquals(new byte[] {0x35, 0}, parsed.getPayload());
    }

    @Test
    public void statusCodesFromTheHighRangeAreRecognised() {
        // A status response whose command is the status code; building and then parsing must keep
        // that code.
        byte[] bytes = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_STATUS).withResponse(true)
                .withCommand(StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_INVALID).build().getBytes();

        EMSMessage parsed = new EMSMessage(bytes);
        assertTrue(parsed.isStatus());
        assertEquals(StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_INVALID, parsed.getStatusCode());
    }

    @Test
    public void functionalReplyIsDecodedAsFuncBased() {
        EMSMessage parsed = new EMSMessage(new byte[] {4, 7, 0, 1, (byte) 0x81, 0, 1});

        assertEquals(MessageType.MESSAGE_TYPE_FUNC_BASED, parsed.getMessageType());
    }
}
