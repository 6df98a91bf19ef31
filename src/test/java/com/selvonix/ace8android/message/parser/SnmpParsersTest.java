/*
 * Feeds hand-built func-based message payloads to the SNMP communication-group and trap-receiver
 * parsers and checks the fields they pull out. It also checks how they reject short or wrong-type
 * messages through a null result and isValid, and that trap receivers are encoded back into a
 * payload.
 */
package com.selvonix.ace8android.message.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The SNMP settings as the device sends them and as the app writes them back. */
public class SnmpParsersTest {

    /**
     * Wraps a payload in a func-based EMSMessage, the type these parsers accept in the tests
     * below.
     */
    private static EMSMessage funcBased(byte[] payload) {
        return new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED).withPayload(payload).build();
    }

    @Test
    public void communicationGroupIsReadFieldByField() {
        // Multi-byte numbers are big-endian, so 0x00 0xA1 is port 161; strings are a length byte
        // and then their bytes, as in 6 then "public". The payload ends with a count of 2 and two
        // 6-byte addresses, the first as ASCII text, the second as raw bytes.
        byte[] payload = {0x00, (byte) 0xA1, 6, 'p', 'u', 'b', 'l', 'i', 'c', 20, 3, 'r', 'w', 'x', 16,
                0, 1, 0, 30, 0, 60, 0, 5, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8,
                2, '0', '1', '5', 'E', '0', '0', 1, 0, 0x5E, 0x7F, (byte) 0xFA, (byte) 0x81};
        SnmpCommunicationGroupParser parser = new SnmpCommunicationGroupParser();

        SnmpCommunicationGroupData data = parser.parse(funcBased(payload));

        assertTrue(parser.isValid());
        assertEquals(161, data.getListeningPort());
        assertEquals("public", data.getReadCommunity());
        assertEquals("rwx", data.getWriteCommunity());
        assertEquals(16, data.getWriteCommunityMaxSize());
        // The first address was sent as text and reads back as those six characters; ISO-8859-1
        // maps each char to one byte from 0 to 255, so the second address's raw bytes come back
        // exactly.
        assertEquals("015E00", data.getMulticastMacAddresses().get(0));
        // A binary address keeps every byte.
        assertArrayEquals(new byte[] {1, 0, 0x5E, 0x7F, (byte) 0xFA, (byte) 0x81},
                data.getMulticastMacAddresses().get(1).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aShortOrForeignMessageIsNoCommunicationGroup() {
        SnmpCommunicationGroupParser parser = new SnmpCommunicationGroupParser();

        // The payload stops two characters into the six-character read community, so the parser
        // returns null and isValid turns false.
        assertNull(parser.parse(funcBased(new byte[] {0x00, (byte) 0xA1, 6, 'p', 'u'})));
        assertFalse(parser.isValid());
        // A message of another type is rejected even with 40 bytes of payload.
        assertNull(parser.parse(new EMSMessage.Factory(MessageType.MESSAGE_TYPE_ELEMENT)
                .withPayload(new byte[40]).build()));
    }

    @Test
    public void trapReceiversRunUntilTheEndMark() {
        byte[] payload = {1, 10, 0, 0, 5, 0x00, (byte) 0xA2, 6, 'p', 'u', 'b', 'l', 'i', 'c',
                (byte) 0x80, (byte) 192, (byte) 168, 1, 2, 0x27, 0x10, 0, (byte) 0xFF};
        SnmpTrapReceiverParser parser = new SnmpTrapReceiverParser();

        List<TrapReceiver> receivers = parser.parse(funcBased(payload));

        assertTrue(parser.isValid());
        assertEquals(2, receivers.size());
        assertEquals("10.0.0.5", receivers.get(0).getIp());
        assertEquals(162, receivers.get(0).getDestinationPort());
        assertEquals("public", receivers.get(0).getCommunity());
        // The index is read unsigned, so 0x80 gives the title "Trap receiver 128", not -128.
        assertEquals("Trap receiver 128", receivers.get(1).getTitle());
        assertEquals("", receivers.get(1).getCommunity());

        // Without the closing 0xFF the list has no end mark, so the parse returns null.
        assertNull(parser.parse(funcBased(Arrays.copyOf(payload, payload.length - 1))));
        assertFalse(parser.isValid());
    }

    @Test
    public void trapReceiversAreWrittenAfterTheirSubCommand() {
        TrapReceiver receiver = new SnmpTrapReceiverParser().parse(funcBased(new byte[] {
                3, 10, 0, 0, 6, 0x27, 0x10, 2, 'o', 'k', (byte) 0xFF})).get(0);

        // The encoded payload is the two leading bytes 0 and 5, then the receiver exactly as it
        // was read, without the 0xFF end mark.
        byte[] payload = SnmpTrapReceiverParser.encodeTrapReceivers(Arrays.asList(receiver)).getPayload();

        assertArrayEquals(new byte[] {0, 5, 3, 10, 0, 0, 6, 0x27, 0x10, 2, 'o', 'k'}, payload);
    }
}
