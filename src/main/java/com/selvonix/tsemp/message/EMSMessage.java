package com.selvonix.tsemp.message;

import com.selvonix.tsemp.message.messagetypes.MessageInterface;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.utils.ByteHelper;
import com.selvonix.tsemp.utils.StringTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EMS message: 6-byte header, optional 2-byte subtype, payload, and for version 5 with auth or
 * encryption a 2-byte trailing security field.
 */
public class EMSMessage {

    private static final Logger log = LoggerFactory.getLogger(EMSMessage.class);

    /*
     * Running application id counter
     */
    private static short sRunningAppId = 1;

    /*
     * Protocol version values, stored in the lowest three bits of the info byte
     */
    public static final int VERSION = 4;
    public static final int VERSION_NG = 5;
    public static final int NG_SEC_LENGTH = 2;
    public static final int NG_SEC_RESPONSE = 0;
    public static final int NG_SEC_SESSION_ID = 1;

    /*
     * byte 0 - info
     */
    public static final int INFO_LENGTH_MASK   = 0x38;
    public static final int INFO_VERSION_MASK  = 0x07;
    public static final int INFO_AUTH_MASK     = 0x40;
    public static final int INFO_ENCRYPT_MASK  = 0x80;
    /*
     * byte 1 - message type
     */
    /*
     * byte 2-3 - appId
     */
    /*
     * byte 4 - flags = priority + fragmented + response
     */
    public static final int MESSAGE_REPLY      = 0x80;
    public static final int MESSAGE_FRAGMENTED = 0x40;
    public static final int PRIORITY_LOW       = 0x00;
    public static final int PRIORITY_NORMAL    = 0x01;
    public static final int PRIORITY_HIGH      = 0x02;
    public static final int PRIORITY_EMERGENCY = 0x03;
    /*
     * byte 5 - reserved
     */

    /*
     * Length of the header in bytes
     */
    public static final int HEADER_LENGTH = 6;
    public static final int HEADER_FIELD_INFO = 0;
    public static final int HEADER_FIELD_MESSAGE_TYPE = 1;
    public static final int HEADER_FIELD_APP_ID = 2;
    public static final int HEADER_FIELD_FLAGS = 4;
    public static final int HEADER_FIELD_RESERVED = 5;


    /*
     * Length of the subtype in bytes
     */
    public static final int SUBTYPE_LENGTH = 2;

    /**
     * Raw header bytes in form of byte array
     */
    protected byte[] header;

    /**
     * Raw subtype bytes in form of byte array
     */
    protected byte[] subtype;

    /**
     * Raw payload bytes in form of byte array
     */
    protected byte[] payload;

    /**
     * Raw security payload bytes in form of byte array
     */
    protected byte[] securityPayload;

    public EMSMessage() {
        header = new byte[HEADER_LENGTH];
        subtype = new byte[0];
        payload = new byte[0];
    }

    public EMSMessage(byte[] bytes) {
        if (log.isTraceEnabled()) {
            log.trace("Creating EMS Message from: {}", StringTools.toHexString(bytes));
        }

        //At least 6 bytes required in order to continue with parsing
        if (bytes.length < HEADER_LENGTH) {
            // Input shorter than the header yields an empty message with a zeroed header.
            header = new byte[HEADER_LENGTH];
            subtype = new byte[0];
            payload = new byte[0];
            return;
        }
        //Extract header
        header = new byte[HEADER_LENGTH];
        System.arraycopy(bytes, 0, header, 0, header.length);

        int offset = 0 + header.length;

        boolean is_response = isResponse();
        // Plain responses carry no subtype; status responses do, which is why the status check
        // comes before the subtype is read.
        if (is_response && !isStatus()) {
            subtype = new byte[0];
        } else {
            //Extract subtype - it is only available if message is not a response ACK, or if it is a status message
            subtype = new byte[Math.min(SUBTYPE_LENGTH, bytes.length - offset)];
        }

        System.arraycopy(bytes, offset, subtype, 0, subtype.length);

        offset += subtype.length;

        int authEncryLength = 0;
        //Handle next generation EMP
        if ((getVersion() == VERSION_NG) && (isEncrypted() || isAuthenticated())
                && bytes.length - offset >= NG_SEC_LENGTH) {
            authEncryLength = NG_SEC_LENGTH;
            securityPayload = new byte[authEncryLength];
            System.arraycopy(bytes, bytes.length-authEncryLength, securityPayload, 0, securityPayload.length);
        }
        //Extract payload
        payload = new byte[bytes.length - header.length - subtype.length - authEncryLength];
        System.arraycopy(bytes, offset, payload, 0, payload.length);

    }

    public byte[] getBytes() {
        int securityPayloadLength = (securityPayload != null? securityPayload.length : 0);
        // The security field is appended whenever it is set, regardless of version or the
        // info-byte flags.
        byte[] bytes = new byte[header.length + subtype.length + payload.length + securityPayloadLength];

        //Payload offset
        int offset = 0;

        System.arraycopy(header, 0, bytes, offset, header.length);
        offset += header.length;

        System.arraycopy(subtype, 0, bytes, offset, subtype.length);
        offset += subtype.length;

        System.arraycopy(payload, 0, bytes, offset, payload.length);
        offset += payload.length;

        if (securityPayload != null) {
            System.arraycopy(securityPayload, 0, bytes, offset, securityPayload.length);
        }
        return bytes;
    }

    /**
     * Get the message's type value
     *
     * @return Message type as {@link MessageType} value
     */
    public MessageType getMessageType() {
        return MessageType.getInstanceFromCodeValue(this.header[HEADER_FIELD_MESSAGE_TYPE]);
    }

    /**
     * Get the message's subtype.
     *
     * @return Message subtype as an int value
     */
    public int getSubtype() {
        return ByteHelper.getWord(subtype, 0);
    }

    /**
     * Get the message's payload bytes.
     *
     * @return payload in form of byte array
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Get the message's application id value
     *
     * @return Message application id as int value
     */
    public int getAppId() {
        return ByteHelper.getWord(header, HEADER_FIELD_APP_ID);
    }

    /**
     * Set message appId
     * @param appId application id to store in the header
     */
    public void setAppId(int appId) {
        ByteHelper.saveWord(header, HEADER_FIELD_APP_ID, appId);
    }

    /**
     * Get the EMS status code from the message's subtype
     *
     * @return Response status code if message is an response message,
     * null otherwise
     */
    public StatusMessage getStatusCode() {
        if (isStatus() && subtype.length == SUBTYPE_LENGTH) {
            return StatusMessage.getInstanceFromCodeValue(ByteHelper.getWord(subtype, 0));
        } else
            return null;
    }

    /**
     * Returns flag saying whether message is a response message or not
     * @return true if message is a response message, false otherwise
     */
    private boolean isResponse() {
        return ((header[HEADER_FIELD_FLAGS] & 0xff) & MESSAGE_REPLY) == MESSAGE_REPLY;
    }

    /**
     * Returns flag saying whether message is a status message or not
     * @return true if message is a status message, false otherwise
     */
    public boolean isStatus() {
        return MessageType.MESSAGE_TYPE_STATUS.equals(this.getMessageType());
    }

    /**
     * Get the header bytes
     * @return byte array containing header in raw bytes
     */
    public byte[] getHeader() {
        return header;
    }

    /**
     * Returns flag saying whether message is fragmented or not
     * @return true if message is fragmented, false otherwise
     */
    public boolean isFragmented() {
        return ((header[HEADER_FIELD_FLAGS] & 0xff) & MESSAGE_FRAGMENTED) == MESSAGE_FRAGMENTED;
    }

    /**
     * Get priority value from header flags field
     * @return priority value from flags
     */
    public int getPriority() {
        // Priority lives in the low two bits of the flags byte, 0 to 3.
        return header[HEADER_FIELD_FLAGS] & 3;
    }

    /**
     * Get the message's version
     * @return version of EMP
     */
    public int getVersion() {
       return header[HEADER_FIELD_INFO] & INFO_VERSION_MASK;
    }

    /**
     * Maximum payload data length of message
     * @return maximum payload data length
     */
    public int getMaxLength() {
       // Returns the masked bits unshifted, so the value is a multiple of 8 from 0 to 56.
       return (header[HEADER_FIELD_INFO] & INFO_LENGTH_MASK);
    }

    /**
     * Message is authenticated or not
     * @return authenticated or not
     */
    public boolean isAuthenticated() {
       return (header[HEADER_FIELD_INFO] & INFO_AUTH_MASK) > 0;
    }

    /**
     * Message is encrypted or not
     * @return encrypted or not
     */
    public boolean isEncrypted() {
      return (header[HEADER_FIELD_INFO] & INFO_ENCRYPT_MASK) > 0;
    }

    /**
     * Get session id
     * @return session id
     */
    public int getSessionId() {
        // The session id byte is read unsigned, so -1 only ever means "absent".
        return (isAuthenticated() && securityPayload != null ? securityPayload[NG_SEC_SESSION_ID] & 0xff : -1);
    }

    /**
     * Get encryption response
     * @return encryption response
     */
    public int getSecurityResponse() {
        return (isEncrypted() && securityPayload != null ? securityPayload[NG_SEC_RESPONSE] : -1);
    }

    /**
     * Generates the next running application id value
     *
     * @return Incremented application id value
     */
    public static synchronized int generateNewAppId() {
        // Values wrap modulo 65535, so 65535 itself is never produced.
        int id = sRunningAppId & 0xffff;
        sRunningAppId = (short) ((id + 1) % (256 * 256 - 1));
        return id;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("EMSMessage [messageType=");
        builder.append(this.getMessageType());
        builder.append(", version=");
        builder.append(this.getVersion());
        builder.append(", priority=");
        builder.append(this.getPriority());
        builder.append(", appId=");
        builder.append(this.getAppId());
        builder.append(", isResponse=");
        builder.append(this.isResponse());
        builder.append(", isFragmented=");
        builder.append(this.isFragmented());

        // Requests always show a subtype; among responses only status messages show one, matching
        // how the parser reads it.
        if (!isResponse()) {
            if (subtype.length ==  SUBTYPE_LENGTH)  {
                builder.append(", subtype=");
                builder.append(this.getSubtype());
            } else {
                builder.append(", subtype=CORRUPTED");
            }
        } else if (isStatus()) {
            if (subtype.length ==  SUBTYPE_LENGTH) {
                builder.append(", status=");
                builder.append(this.getStatusCode());
            } else {
                builder.append(", status=CORRUPTED_STATUS_MISSING");
            }
        }

        if (payload.length > 0) {
            builder.append(", payload=");
            builder.append(StringTools.bytesToHexValue(payload));
        }

        builder.append("]");
        return builder.toString();
    }

    /**
     * Create flags set from flag parameters
     * @param messagePriority
     * @param isFragmented
     * @param isResponse
     * @return flags value
     */
    private static byte getFlags(int messagePriority, boolean isFragmented, boolean isResponse) {
        // Priority is not masked, so a value above 3 spills into the fragmented and reply bits.
        return (byte) (messagePriority | ((isResponse ? MESSAGE_REPLY : 0) | (isFragmented ? MESSAGE_FRAGMENTED : 0)));
    }

    /**
     * Static message factory class
     */
    public static class Factory {

        /**
         * The builder mutates one message instance and build returns it, so further Factory calls
         * after build still change that message.
         */
        private EMSMessage message;
        private int mPriority = EMSMessage.PRIORITY_NORMAL;
        private boolean mResponse = false;
        private boolean mFragmented = false;

        /**
         * Factory constructor with required parameter
         *
         * @param messageType {@link MessageType}
         */
        public Factory(MessageType messageType) {
            message = new EMSMessage();
            //first byte is 3 lower bits is version 3 upper bits must be 0 ( 0000 0100 = 0x4)
            message.header[HEADER_FIELD_INFO] = (byte) EMSMessage.VERSION;

            //Message type
            message.header[HEADER_FIELD_MESSAGE_TYPE] = messageType.getType();
            //Default application id
            message.header[HEADER_FIELD_APP_ID + 1] = 0x02;

            //Save default priority & fragmented
            message.header[HEADER_FIELD_FLAGS] = getFlags(mPriority, false, mResponse);

            //Reserved byte is 0
            message.header[HEADER_FIELD_RESERVED] = (byte)0;
        }

        /**
         * Add the message type into the message subtype using the
         * {@link MessageInterface} interface member
         *
         * @param messageInterface Interface's member to add into subtype bytes
         * @return Factory
         */
        public Factory withCommand(MessageInterface messageInterface) {
            message.subtype = new byte[2];
            ByteHelper.saveWord(message.subtype, 0, messageInterface.getValue());
            return this;
        }

        /**
         * Add the message type into the message subtype using the simple int type
         * value.
         *
         * @param intValue Message subtype value as a simple int value
         * @return Factory
         */
        public Factory withCommand(Integer intValue) {
            message.subtype = new byte[2];
            ByteHelper.saveWord(message.subtype, 0, intValue);
            return this;
        }

        /**
         * Add message priority
         *
         * @param messagePriority Message priority as an into value
         * @return Factory
         */
        public Factory withPriority(int messagePriority) {
            mPriority = messagePriority;
            message.header[HEADER_FIELD_FLAGS] = getFlags(mPriority, mFragmented, mResponse);
            return this;
        }

        /**
         * Add application id into the message
         *
         * @param appId Application id
         * @return Factory
         */
        public Factory withAppId(int appId) {
            ByteHelper.saveWord(message.header, HEADER_FIELD_APP_ID, appId);
            return this;
        }

        /**
         * Generate next running application id and use it as message appId.
         *
         * @return Factory
         */
        public Factory withRunningAppId() {
            ByteHelper.saveWord(message.header, HEADER_FIELD_APP_ID, EMSMessage.generateNewAppId());
            return this;
        }

        /**
         * Adds payload into the message
         *
         * @param bytes Payload to send as an byte array message
         * @return Factory
         */
        public Factory withPayload(byte[] bytes) {
            // The array is stored as given, not copied.
            message.payload = bytes;
            return this;
        }

        /**
         * Add response flag for the message.
         *
         * @param isResponse message is response
         * @return Factory instance
         */
        public Factory withResponse(boolean isResponse) {
            mResponse = isResponse;
            message.header[HEADER_FIELD_FLAGS] = getFlags(mPriority, mFragmented, mResponse);
            return this;
        }

        /**
         * Add "fragmented" flag for the message.
         *
         * @param isFragmented Indicate if message is fragmented or not
         * @return Factory instance
         */
        public Factory withFragment(boolean isFragmented) {
            mFragmented = isFragmented;
            message.header[HEADER_FIELD_FLAGS] = getFlags(mPriority, mFragmented, mResponse);
            return this;
        }

        /**
         * Add NG security - session id
         *
         * @param sessionId
         * @return Factory instance
         */
        public Factory withSessionId(byte sessionId) {
            message.header[HEADER_FIELD_INFO] |= EMSMessage.INFO_AUTH_MASK;
            message.header[HEADER_FIELD_INFO] = (byte) ((message.header[HEADER_FIELD_INFO] & ~INFO_VERSION_MASK) | VERSION_NG);
            if (message.securityPayload == null) {
                // The shared 2-byte field holds the response at index 0 and session id at index 1,
                // so either setter may create it and the other fills its slot.
                message.securityPayload = new byte[2];
            }
            message.securityPayload[NG_SEC_SESSION_ID] = sessionId;

            return this;
        }

        /**
         * Add NG security - encryption response
         *
         * @param encryptionResponse
         * @return Factory instance
         */
        public Factory withEncryptionResponse(byte encryptionResponse) {
            message.header[HEADER_FIELD_INFO] |= EMSMessage.INFO_ENCRYPT_MASK;
            message.header[HEADER_FIELD_INFO] = (byte) ((message.header[HEADER_FIELD_INFO] & ~INFO_VERSION_MASK) | VERSION_NG);
            if (message.securityPayload == null) {
                message.securityPayload = new byte[2];
            }
            message.securityPayload[NG_SEC_RESPONSE] = encryptionResponse;

            return this;
        }

        /**
         * Convert the factories properties into {@link EMSMessage}
         *
         * @return An new message created with the properties of this factory
         */
        public EMSMessage build() {
            return message;
        }
    }
}
