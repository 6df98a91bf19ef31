package com.selvonix.tsemp.message;

import com.selvonix.tsemp.utils.FletcherChecksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One DVX frame: start char, escaped address + payload + 2-byte Fletcher checksum, end char. A
 * frame of 5 raw bytes, for example, holds address, no payload and a checksum.
 */
public class DVXMessage {

    private final static Logger log = LoggerFactory.getLogger(DVXMessage.class);

    /*
     * Indicates the beginning of a packet
     *          0x5e - '^' (Byte - 8 bit unsigned integer)
     */
    public static final byte DVX_START_CHAR = 0x5e;

    /*
     * Indicates the end of a packet
     *          0x5f - '_' (Byte - 8 bit unsigned integer)
     */
    public static final byte DVX_END_CHAR = 0x5f;

    /*
     * Uses ESC to escape originally sent byte by the system
     * Required to be sent before a reserved character '^', '_', 0xde or 0xdf
     * Escaped byte is inverted (bitwise complement)
     *          0xde  (Byte - 8 bit unsigned integer)
     */
    public static final byte DVX_ESC_CHAR = (byte) 0xde;

    /*
     * Reserved characters , which cannot be transmitted as is between protocol , client must do an appropriate escaping
     *          0xdf (Byte - 8 bit unsigned integer)
     */
    public static final byte DVX_RESERVED_CHAR = (byte) 0xdf;

    /*
     * Length of the address value
     */
    private static final int ADDRESS_LENGTH = 1;

    /*
     * Length of the checksum
     */
    private static final int CHECKSUM_LENGTH = 2;

    /*
     * DVX packet max size
     */
    private static final int DVX_PACKET_MAX_SIZE = 256;

    /*
     * Address value for checksum calculation
     */
    protected byte address;

    /*
     * Payload for building DVX message
     */
    protected byte[] payload;

    /*
     * Checksum value for checksum calculation
     */
    protected byte[] checksum;

    /*
     * Raw bytes received in a response frame from the DVX device
     */
    protected byte[] bytes;

    /**
     * The payload is left null, so getBytes and isValid need a payload set by a subclass or by the
     * EMSMessage constructor.
     */
    public DVXMessage() {
        address = -1; //default address
    }

    /**
     * The first and last bytes are dropped without checking that they are the start and end
     * characters.
     */
    public DVXMessage(byte[] bytes) {
        this.bytes = bytes;

        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("DVX frame is too short to contain start and end characters");
        }

        //Take the space needed by actual raw bytes, without the start and end characters
        byte[] buf = new byte[bytes.length - 2];
        //Read everything except the start and end characters
        System.arraycopy(bytes, 1, buf, 0, buf.length);
        //Check if there's a need to un-escape the received bytes
        byte[] data = stripControlCharacters(buf);

        // Checked after un-escaping, because escape pairs shrink the data, so a raw length check
        // alone is not enough.
        if (data.length < ADDRESS_LENGTH + CHECKSUM_LENGTH) {
            throw new IllegalArgumentException("DVX frame is too short to contain address and checksum");
        }

        //Extract the address from the data bytes
        address = data[0];

        //Take the space needed for the payload, without the address and checksum
        payload = new byte[(data.length - CHECKSUM_LENGTH) - ADDRESS_LENGTH];
        // The payload starts right after the one address byte and stops before the trailing
        // checksum.
        System.arraycopy(data, 1, payload, 0, payload.length);

        //Take the space needed for the checksum
        checksum = new byte[CHECKSUM_LENGTH];
        //Read checksum bytes from data bytes
        System.arraycopy(data, data.length - CHECKSUM_LENGTH, checksum, 0, checksum.length);
    }

    public DVXMessage(EMSMessage message) {
        this();
        payload = message.getBytes();
    }
    /**
     * Get the payload of DVX message
     *
     * @return Payload of DVX message
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Used to check if a packet is valid.
     *
     * @return True if the packet checksum is valid, otherwise false
     */
    public boolean isValid() {
        // The received checksum is fed in after address and payload, so validity is judged on the
        // whole sequence as it arrived.
        FletcherChecksum fc = new FletcherChecksum();
        fc.runningCheckSum(new byte[] {address});
        fc.runningCheckSum(payload);
        fc.runningCheckSum(checksum);
        return fc.isValid();
    }

    /**
     * Return the full byte array for the DVX packet.
     *
     * @return Raw message complete with field separators, and checksum values.
     */
    public byte[] getBytes() {

        //Raw data after adding the address and payload for the checksum calculation
        byte[] data = new byte[ADDRESS_LENGTH + payload.length];
        data[0] = address;

        System.arraycopy(payload, 0, data, 1, payload.length);

        //Calculate the checksum for the processed data
        checksum = FletcherChecksum.calculateFletcherChecksum(data);

        //This is data to transfer with the DVX device including the start/end characters, the address, payload of the packet & checksum value
        byte[] dataToDVX = new byte[data.length + checksum.length + 2];

        // Index 0 and the final index stay free here for the start and end characters written
        // after escaping.
        System.arraycopy(data, 0, dataToDVX, 1, data.length);
        System.arraycopy(checksum, 0, dataToDVX, data.length + 1, checksum.length);

        //Find reserved characters and escape them from the data bytes
        byte[] out = escapeCharacters(dataToDVX);
        //Start character
        out[0] = DVX_START_CHAR;
        //End character
        out[out.length - 1] = DVX_END_CHAR;

        return out;
    }

    /**
     * Strip control characters. The function strips control characters from byte array.
     *
     * @param rawbytes Raw byte array without start and end characters
     * @return Stripped byte array
     */
    public static byte[] stripControlCharacters(byte[] rawbytes) {
        //Get the # of escaped chars
        int escapedCharCount = 0;
        // First pass only counts escapes so unescaped input can be returned as the same array
        // without copying.
        for (Integer i = 0; i < rawbytes.length; i++) {
            if (rawbytes[i] == DVX_ESC_CHAR) ++escapedCharCount;
        }

        if (escapedCharCount == 0) return rawbytes; //Nothing to do here
        //Strip escape characters from byte array
        byte[] buffer = new byte[rawbytes.length];
        int escapeCount = 0;

        for (int i = 0; i < rawbytes.length; i++) {
            //Get the escape char position
            if (rawbytes[i] == DVX_ESC_CHAR) {
                if (i + 1 >= rawbytes.length) {
                    throw new IllegalArgumentException("DVX data ends with an escape character");
                }
                //Put the modified byte at escapeCount position
                buffer[i - escapeCount] = (byte) ~rawbytes[++i];
                ++escapeCount;
            } else {
                //Add new byte to buffer
                buffer[i - escapeCount] = rawbytes[i];
            }
        }

        //Copy the stripped byte array to data
        byte[] stripped = new byte[rawbytes.length - escapeCount];
        System.arraycopy(buffer, 0, stripped, 0, stripped.length);

        return stripped;
    }

    /**
     * Since any of these reserved characters can appear within the packet, the client is required to escape characters
     * appropriately. This function will look for reserved characters and escape them accordingly: each reserved
     * byte is replaced by the ESC byte followed by the bitwise complement of the original byte.
     *
     * Reserved characters:
     *
     * Beginning character: 0x5e
     * End character: 0x5f
     * ESC char: 0xde
     * Reserved char: 0xdf
     *
     * @param bytes Input bytes to check
     * @return Byte array with escaped characters
     */
    public static byte[] escapeCharacters(byte[] bytes) {
        //Get the # of escaped chars
        int escapedCharCount = 0;

        for (Integer i = 0; i < bytes.length; i++) {
            if (isReservedDVXChar(bytes[i])) ++escapedCharCount;
        }

        // Returns the same array when nothing needs escaping, so callers cannot rely on getting a
        // copy.
        if (escapedCharCount == 0) return bytes; //Nothing to do here

        byte[] buffer = new byte[bytes.length + escapedCharCount]; //Room for every byte plus its escape character

        log.debug("Resorting to character escaping: escaped {} characters", escapedCharCount);

        for (int i = 0, escapeCount = 0; i < bytes.length; ++i) {
            if (isReservedDVXChar(bytes[i])) {
                buffer[i + escapeCount] = DVX_ESC_CHAR;
                // Each reserved byte grows the output by one: 0x5f becomes ESC 0xa0.
                buffer[i + escapeCount + 1] = (byte) ~bytes[i]; //To be 0xdf final byte shall be 0x20
                escapeCount++;
            } else {
                //Add new byte to buffer
                buffer[i + escapeCount] = bytes[i];
            }
        }

        //Copy the escaped byte array to data
        byte[] escaped = new byte[bytes.length + escapedCharCount];
        System.arraycopy(buffer, 0, escaped, 0, escaped.length);

        return escaped;
    }

    /**
     * Will return true if byte is a reserved DVX byte, False otherwise
     *
     * @param b The byte to check for
     * @return True if the char was a reserved DVX char, otherwise False
     */
    private static boolean isReservedDVXChar(byte b) {
        //Matches 0x5e, 0x5f, 0xde and 0xdf
        if ((b & 0x7e) == 0x5e) {
            return true;
        }
        return false;
    }
}
