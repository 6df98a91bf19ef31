/*
 * Builds S-record text in memory, runs it through Srecord.parseLines and, when packing, through
 * createFinalPackets, then checks the parsed parameters, the per-record packets and the data
 * messages those packets become. image assembles the header's semicolon comment lines, a ;Binary
 * flag, an S0 record, a run of S1 records at consecutive 16-byte addresses and an S9 record.
 * payload unwraps a final packet's message to reach the lines it carries. parseLines has to run
 * before getPackets or createFinalPackets, and createFinalPackets has to run before
 * getFinalPackets.
 */
package com.selvonix.ace8android.communication.swud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Parsing an S-record image and packing its lines into the software update's data messages. */
public class SrecordTest {

    /**
     * Every header line ends in CRLF. The last line names no parameter, and parsing is expected to
     * go on past it with the other values intact.
     */
    private static final String HEADER = ";HW-model ACE8\r\n;HW-version A1\r\n;Target 0012\r\n;Format 0001\r\n"
            + ";RetryCount 3\r\n;ReplyTimeout 2000\r\n;EndReset 1\r\n;Unknown comment with words\r\n";
    private static final String S0 = "S00D0000414345385F312E332E30A2";
    private static final String S9 = "S9038000";

    /**
     * The count 0x13 covers two address bytes, sixteen data bytes 00 to 0F and a trailing 00
     * checksum byte, so each line is 42 characters. Address 0x8010, for example, gives S1138010
     * followed by the data.
     */
    private static String dataLine(int address) {
        return String.format("S113%04X000102030405060708090A0B0C0D0E0F00", address);
    }

    private static Srecord parse(String text) throws IOException {
        Srecord srecord = new Srecord(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        srecord.parseLines();
        return srecord;
    }

    /**
     * The S9 record ends in a bare LF while the others end in CRLF, so both line endings are
     * parsed. A dataLines of 3 gives S1 records at 0x8000, 0x8010 and 0x8020.
     */
    private static String image(String binary, int dataLines) {
        StringBuilder text = new StringBuilder(HEADER).append(";Binary ").append(binary).append("\r\n")
                .append(S0).append("\r\n");
        for (int i = 0; i < dataLines; i++) {
            text.append(dataLine(0x8000 + 16 * i)).append("\r\n");
        }
        return text.append(S9).append("\n").toString();
    }

    /** The data message's block number and the lines (or bytes) it carries. */
    private static byte[] payload(Packet packet) {
        EMSMessage message = new EMSMessage(packet.getBuffer());
        assertEquals(MessageType.MESSAGE_TYPE_SW_UPD, message.getMessageType());
        assertEquals(48, message.getSubtype());
        byte[] bytes = packet.getBuffer();
        // The packet's length counts four bytes ahead of its lines; the message ends in the block number.
        int lines = bytes.length - (packet.getLineLength() - 4);
        assertEquals(packet.getBlockNumber(), ((bytes[lines - 2] & 0xFF) << 8) | (bytes[lines - 1] & 0xFF));
        return Arrays.copyOfRange(bytes, lines, bytes.length);
    }

    @Test
    public void commentLinesSetTheParametersAndDataLinesBecomePackets() throws IOException {
        Srecord srecord = parse(image("0", 3));

        Srecord.Parameters parameters = srecord.getParameters();
        assertEquals("ACE8", parameters.szHwModel);
        assertEquals("A1", parameters.szHwVersion);
        assertEquals("0012", parameters.szTarget);
        assertEquals("0001", parameters.szFormat);
        assertEquals(3, parameters.retryCount);
        assertEquals(2000, parameters.replyTimeout);
        assertTrue(parameters.endReset);
        // binarySupport is false because the image's ;Binary value is 0.
        assertFalse(parameters.binarySupport);
        // S0, three S1 and S9, each without its line ending.
        List<Packet> lines = srecord.getPackets();
        assertEquals(5, lines.size());
        assertEquals(S0, new String(lines.get(0).getBuffer(), StandardCharsets.US_ASCII));
        assertEquals(S9, new String(lines.get(4).getBuffer(), StandardCharsets.US_ASCII));
        // Before packing, a record's block number is its index in the file, counted from 0.
        assertEquals(4, lines.get(4).getBlockNumber());
    }

    @Test
    public void asciiLinesOfOneTypeShareAPacketUpToItsLength() throws IOException {
        Srecord srecord = parse(image("0", 7));
        // createFinalPackets regroups the parsed records, so its block numbers restart at 0 and
        // count messages rather than records.
        srecord.createFinalPackets();

        // S0 alone, five S1 lines fill a packet (a sixth would pass 238 characters), two more, S9.
        List<Packet> packets = srecord.getFinalPackets();
        assertEquals(4, packets.size());
        for (int i = 0; i < packets.size(); i++) {
            assertEquals(i, packets.get(i).getBlockNumber());
        }
        assertEquals(S0, new String(payload(packets.get(0)), StandardCharsets.US_ASCII));
        StringBuilder five = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            five.append(dataLine(0x8000 + 16 * i));
        }
        assertEquals(five.toString(), new String(payload(packets.get(1)), StandardCharsets.US_ASCII));
        // Records six and seven, at 0x8050 and 0x8060, make up the third packet.
        assertEquals(dataLine(0x8050) + dataLine(0x8060), new String(payload(packets.get(2)), StandardCharsets.US_ASCII));
        assertEquals(S9, new String(payload(packets.get(3)), StandardCharsets.US_ASCII));
    }

    @Test
    public void binaryImagesSendDataLinesAsBytes() throws IOException {
        Srecord srecord = parse(image("1", 1));
        srecord.createFinalPackets();

        List<Packet> packets = srecord.getFinalPackets();
        assertEquals(3, packets.size());
        // With ;Binary 1 an S1 record is carried as an 'H' '1' marker followed by the record's
        // bytes: count 0x13, address 0x80 0x00, data 00 to 0F, and the 00 checksum left as zero in
        // the last slot. That is 22 bytes in all.
        byte[] expected = new byte[2 + 20];
        expected[0] = 'H';
        expected[1] = '1';
        byte[] line = {0x13, (byte) 0x80, 0x00};
        System.arraycopy(line, 0, expected, 2, 3);
        for (int i = 0; i < 16; i++) {
            expected[5 + i] = (byte) i;
        }
        assertArrayEquals(expected, payload(packets.get(1)));
        // Other records go as their text.
        assertEquals(S9, new String(payload(packets.get(2)), StandardCharsets.US_ASCII));
    }

    @Test
    public void aLineLongerThanAllowedIsRefused() {
        // One character past Packet.MAX_LINE_LENGTH after the S1 type must make parseLines throw
        // an IOException with exactly this message.
        char[] line = new char[Packet.MAX_LINE_LENGTH + 1];
        Arrays.fill(line, '0');
        try {
            parse(HEADER + "S1" + new String(line) + "\r\n");
            fail();
        } catch (IOException e) {
            assertEquals("Too long line", e.getMessage());
        }
    }
}
