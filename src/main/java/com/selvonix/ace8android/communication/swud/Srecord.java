/*
 * Reads a line-based text image from a stream and packs its data lines into block-numbered
 * MESSAGE_TYPE_SW_UPD messages. parseLines makes one Packet per data line and feeds ';' comment
 * lines into Parameters; createFinalPackets then calls createSwudPacket repeatedly, and each call
 * packs consecutive lines of one type character into a message. parseLines must run first, since
 * it fills packets and parameters. A too-long line or a failed packing sets packets or
 * finalPackets to null before the IOException leaves.
 */
package com.selvonix.ace8android.communication.swud;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.utils.ByteHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Srecord {

    private byte[] data;

    /**
     * Counts data lines; only the constructor resets it, so repeated parseLines calls keep adding
     * to it.
     */
    private int fileLineCount;

    /**
     * Data lines in file order, each numbered by its index; null after a too-long line.
     */
    private List<Packet> packets;

    /**
     * Created by the first two-word comment line; null when the file has none.
     */
    private Parameters parameters;

    private List<Packet> finalPackets;

    /**
     * Sizes the array by stream.available(), reads once and closes the stream, so the caller gives
     * up the stream.
     */
    public Srecord(InputStream stream) throws IOException {
        // Read raw
        data = new byte[stream.available()];
        stream.read(data);
        stream.close();
        fileLineCount = 0;
    }

    /**
     * Example: S00F followed by CR LF ends at the LF, loses the CR and yields a 4-byte data line;
     * a zero byte also ends a line.
     */
    public void parseLines() throws IOException {
        List<Packet> packets = new ArrayList<Packet>();

        // Parse lines - it does not check any checksums.
        int lineStart = 0;
        int lineEnd;
        int nextLineStart;
        int length;
        while(lineStart < data.length) {
            lineEnd = lineStart;
            while(lineEnd < data.length && data[lineEnd] != 0 && data[lineEnd] != '\n') {
                lineEnd++;
            }
            nextLineStart = lineEnd + 1;
            // cut the \r from \r\n
            if (lineEnd > lineStart && data[lineEnd-1] == '\r') {
                lineEnd--;
            }

            length = lineEnd-lineStart;
            // The limit is MAX_LINE_LENGTH (320) after trimming, and one long line rejects the
            // whole file.
            if (length > Packet.MAX_LINE_LENGTH) {
                this.packets = null;
                throw new IOException("Too long line");
            }

            if(length > 0) {
                // These are comments or parameters
                if(data[lineStart] == ';') {
                    checkCommentLine(lineStart, length);
                } else { // Data lines
                    fileLineCount++;
                    if (length > Packet.MAX_LINE_LENGTH) {
                        this.packets = null;
                        throw new IOException("Too long line");
                    }
                    // Copies only the line's bytes, without the separator or CR, so each Packet
                    // owns its buffer.
                    byte[] buffer = Arrays.copyOfRange(data, lineStart, lineStart+length);

                    packets.add(new Packet((short)(packets.size()), length, buffer));

                }
            }
            lineStart = nextLineStart;
        }
        this.packets = packets;
    }

    /**
     * Requires parseLines first; each createSwudPacket call consumes as many lines as fit, and
     * query advances by that count. Example: 5 lines packed as 3 and then 2 give two packets
     * numbered 0 and 1.
     */
    public void createFinalPackets() throws IOException {
        List<Packet> tmp = new ArrayList<>();
        Packet packet;
        int query = 0;
        short blockNumber = 0;
        while(query < packets.size()) {
            packet = new Packet();
            try {

                int count = createSwudPacket(packet, query, blockNumber, packets);
                query += count;
                if(count == 0) {
                    break;
                }
                blockNumber = (short)(blockNumber + 1);
                tmp.add(packet);
            } catch (IOException e) {
                finalPackets = null;
                throw e;
            }
        }
        finalPackets = tmp;
    }

    /**
     * Writes a header for blockNumber and then data lines from index query into packet, and
     * returns how many lines it consumed; throws if not even the first line fits or if length plus
     * 6 exceeds MAX_MESSAGE_LENGTH.
     */
    public int createSwudPacket(Packet packet, int query, short blockNumber, List<Packet> packets) throws IOException {
        int count = 0;
        int referenceLength = 0;
        // length starts at 4 and grows only by the line bytes written, not by header bytes; the
        // 238 and message-size checks use it.
        int length = 4;
        int packetLength;
        byte dataType = 0;
        short hexLength = 0;

        // Command 48 with the block number as payload; these header bytes lead the buffer.
        EMSMessage.Factory factory = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_SW_UPD);
        EMSMessage message = factory.withCommand(Integer.valueOf(48)).withPayload(ByteHelper.convertNumberToByteArray(blockNumber)).withRunningAppId().build();
        ByteArrayOutputStream swudPacketBuffer = new ByteArrayOutputStream();
        swudPacketBuffer.write(message.getBytes());

        byte[] bytes = new byte[256];
        Arrays.fill(bytes, (byte)0);

        if(parameters.binarySupport) { // Bus connection binary support


            while(true){
                // A line's second character is its type; a run ends when the next line's type
                // differs.
                dataType = packets.get(query).buffer[1]; // Package base
                // Types '1', '2' and '3' are sent decoded: 'H', the type character, then each hex
                // pair from position 2. Example: S1A0FF becomes 'H','1',0xA0,0xFF, so hexLength is
                // 4.
                if(dataType == '1' || dataType == '2' || dataType == '3') {
                    hexLength = 0;
                    bytes[hexLength] = 'H';
                    ++hexLength;
                    bytes[hexLength] = dataType; // Package data type
                    int i = 2;
                    hexLength = 2;
                    while(i < packets.get(query).lineLength) {
                        if(hexLength<256) {
                            bytes[hexLength] = readHexByte(packets.get(query).buffer, i);
                            ++hexLength;
                            i+=2;
                        } else {
                            throw new IOException("Too long line length");
                        }
                    }
                    packetLength = countDVXBusPacketLength(bytes,hexLength);
                } else {
                    packetLength = countDVXBusPacketLength(packets.get(query).buffer, packets.get(query).lineLength);
                }
                // Check if allowed to write more

                referenceLength += packetLength;

                // referenceLength already includes this line, so a line that would pass the limit
                // is left for the next message.
                if (referenceLength > getMaxLineLength()) {
                    break;
                }

                if (packets.get(query).lineLength + length > 238) {
                    break;
                }

                if(dataType == '1' || dataType == '2' || dataType == '3') {

                    swudPacketBuffer.write(bytes, 0, hexLength);
                    length += hexLength;
                } else {

                    swudPacketBuffer.write(packets.get(query).buffer, 0, packets.get(query).lineLength);
                    length += packets.get(query).lineLength;
                }

                ++count;
                ++query;
                // Continues only if a next line exists with the same type, half its text length
                // plus referenceLength stays under the limit, and length is still within it.
                if(query < packets.size() && packets.get(query).lineLength / 2 + referenceLength < getMaxLineLength() && packets.get(query).buffer[1] == dataType && length <= getMaxLineLength()) {
                    continue;
                }
                else{
                    break;
                }
            }
        }
        else { // ASCII support
            while(true){
                dataType = packets.get(query).buffer[1]; // Package base
                // If the first line fails this check, count stays 0 and the call throws.
                if (packets.get(query).lineLength + length > 238) {
                    break;
                }
                swudPacketBuffer.write(packets.get(query).buffer, 0, packets.get(query).lineLength);
                length += packets.get(query).lineLength;
                ++count;
                query++;
                if(query >=packets.size()) {
                    break;
                }

                // Adds the next line's counted length to the counted length of the buffer's first
                // length bytes, which begin with the header.
                if(countDVXBusPacketLength(packets.get(query).buffer, packets.get(query).lineLength) + countDVXBusPacketLength(swudPacketBuffer.toByteArray(), length) <= getMaxLineLength() && packets.get(query).buffer[1] == dataType && length <= getMaxLineLength()) {
                    continue;
                }
                else{
                    break;
                }
            }
        }

        swudPacketBuffer.close();

        if (count <= 0) {
            throw new IOException("No packets could be combined");
        }

        if(length+6>Packet.MAX_MESSAGE_LENGTH) {
            throw new IOException("Packet size exceeds max message length");
        }
        packet.setBlockNumber(blockNumber);
        // lineLength holds length, which leaves out the header bytes that the buffer also carries.
        packet.setLineLength(length);
        packet.setBuffer(swudPacketBuffer.toByteArray());
        return count;
    }

    /**
     * Counts length bytes and adds one for each byte whose bits under 0x7e equal 0x5e, that is
     * 0x5E, 0x5F, 0xDE or 0xDF. Example: {0x41, 0x5E, 0x5F} gives 5.
     */
    private int countDVXBusPacketLength(byte[] data, int length) {
        int realLength = 0;
        for (int i = 0; i < length; i++) {
            realLength++;
            if ((data[i] & 0x7e) == 0x5e) {
                realLength++;
            }
        }
        return realLength;
    }

    /**
     * Acts only on lines of exactly two space-separated words: ;Binary: 1 sets binarySupport,
     * while a line with extra words or a double space is ignored.
     */
    private void checkCommentLine(int offset, int length) {
        byte[] buffer = Arrays.copyOfRange(data, offset, offset+length);

        String wholeline = new String(buffer);
        String[] words = wholeline.split(" ");
        if (words.length != 2) {
            return;
        }

        // All ';' and ':' are stripped, so ;Target: and ;Target give the same key.
        String key = words[0].replace(";", "").replace(":", "");
        String value = words[1];

        if (parameters == null) {
            parameters = new Parameters();
        }

        if (key.equals("HW-model")) {
            parameters.szHwModel = value;
        } else if(key.equals("HW-version")) {
            parameters.szHwVersion = value;
        } else if(key.equals("Target"))  {
            parameters.szTarget = value;
        } else if(key.equals("Format")) {
            parameters.szFormat = value;
        } else if(key.equals("DownloadMethod")) {
            // Non-numeric values throw NumberFormatException out of parseLines; flags are true for
            // values above 0.
            parameters.downloadMethod = Integer.valueOf(value);
        } else if(key.equals("StartReset")) {
            parameters.startReset = Integer.valueOf(value) > 0;
        } else if(key.equals("BootTime")) {
            parameters.bootTime = Integer.valueOf(value);
        } else if(key.equals("PrepareReplyTime")) {
            parameters.prepareReplyTime = Integer.valueOf(value);
        } else if(key.equals("DevicePrepareTime")) {
            parameters.devicePrepareTime = Integer.valueOf(value);
        } else if(key.equals("BypassPrepareReply")) {
            parameters.bypassPrepareReply = Integer.valueOf(value) > 0;
        } else if(key.equals("RetryCount")) {
            parameters.retryCount = Integer.valueOf(value);
        } else if(key.equals("ReplyTimeout")) {
            parameters.replyTimeout = Integer.valueOf(value);
        } else if(key.equals("EndReset")) {
            parameters.endReset = Integer.valueOf(value) > 0;
        } else if(key.equals("Binary")) {
            parameters.binarySupport = Integer.valueOf(value) > 0;
        } else if (key.equals("IsCustomMaxLineLenghtActive")) {
            parameters.isCustomMaxLineLengthActive = Integer.valueOf(value) > 0;
        } else if (key.equals("CustomMaxLineLenght")) {
            parameters.customMaxLineLength = Integer.valueOf(value);
        } else if (key.equals("BusReservedSafeMode")) {
            parameters.busReservedSafeMode = Integer.valueOf(value) > 0;
        }
    }

    byte readHexByte(byte[] buffer, int offset)
    {
        return (byte)((readHexChar(buffer[offset])<<4) | readHexChar(buffer[offset+1]));
    }

    /**
     * Digits and A-F give 0-15; any other byte takes the lowercase formula, which gives 10-15 for
     * a-f.
     */
    byte readHexChar(byte c)
    {
        if(c>='0' && c<='9') {
            return (byte)(c - '0');
        } else if(c>='A' && c<='F') {
            return (byte)(c - 'A' + 10);
        } else {
            return (byte)(c - 'a' + 10);
        }
    }

    /**
     * Picks customMaxLineLength when isCustomMaxLineLengthActive is set, else MAX_LINE_LENGTH; a
     * value below 0 or above 320 yields -1.
     */
    private int getMaxLineLength() {
        int maxLineLength;
        if (parameters.isCustomMaxLineLengthActive) {
            maxLineLength = parameters.customMaxLineLength;
        } else {
            maxLineLength = Packet.MAX_LINE_LENGTH;
        }
        if (maxLineLength < 0 || maxLineLength < 0 || maxLineLength > Packet.MAX_LINE_LENGTH) {
            return -1;
        }
        return maxLineLength;
    }

    public List<Packet> getPackets() {
        return packets;
    }

    public List<Packet> getFinalPackets() {

        return finalPackets;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Defaults every number to 0 and every flag to false; string fields stay null until their key
     * appears.
     */
    public class Parameters {
        public String szHwModel;
        public String szHwVersion;
        public String szTarget;
        public String szFormat;

        public boolean startReset;
        public int bootTime;
        public int prepareReplyTime;
        public int devicePrepareTime;
        public int retryCount;
        public int replyTimeout;
        public boolean endReset;
        public boolean binarySupport;
        public boolean bypassPrepareReply;
        public boolean isCustomMaxLineLengthActive;
        public int customMaxLineLength;
        public boolean busReservedSafeMode;
        public int downloadMethod;

        public Parameters() {
            this.startReset = false;
            this.bootTime = 0;
            this.prepareReplyTime = 0;
            this.devicePrepareTime = 0;
            this.retryCount = 0;
            this.replyTimeout = 0;
            this.endReset = false;
            this.binarySupport = false;
            this.bypassPrepareReply = false;
            this.isCustomMaxLineLengthActive = false;
            this.customMaxLineLength = 0;
            this.busReservedSafeMode = false;
            this.downloadMethod = 0;
        }
    }
}
