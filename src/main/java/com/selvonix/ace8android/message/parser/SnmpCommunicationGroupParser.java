package com.selvonix.ace8android.message.parser;

import com.selvonix.element.communication.ElementCharacterSet;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FunctionalMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses data for SNMP communication group from EMSMessages.
 *
 */
public class SnmpCommunicationGroupParser
{
    /**
     * Reflects only the most recent parse call.
     */
    private boolean valid;

    /**
     * Constructs a parser to parse and encode messages related to
     * SNMP communication settings.
     *
     */
    public SnmpCommunicationGroupParser()
    {
        valid = false;
    }

    /**
     * Parses a functional based EMSMessage with SNMP communication group settings.
     *
     * Parser will assume message to be invalid if parsing fails. Message
     * of another message type will cause parsing to fail.
     *
     * @param message functional based EMSMessage with SNMP communication group settings.
     * @return SnmpCommunicationGroupData including settings for
     * SNMP communication group or null if message content could not be parsed.
     */
    @SuppressWarnings("checkstyle:magicnumber")
    public SnmpCommunicationGroupData parse(EMSMessage message)
    {
        valid = false;
        // Any other message type returns null without trying to read the payload.
        if (MessageType.MESSAGE_TYPE_FUNC_BASED.equals(message.getMessageType()))
        {
            try
            {
                SnmpCommunicationGroupData data = new SnmpCommunicationGroupData();

                // ByteBuffer defaults to big-endian, so multi-byte fields are read with the high
                // byte first.
                ByteBuffer buffer = ByteBuffer.wrap(message.getPayload());
                data.setListeningPort(buffer.getShort());

                byte tmp;
                // The length byte is signed, so lengths of 128 or more become negative; the array
                // allocation then throws and parse returns null.
                tmp = buffer.get();
                byte[] readCommunity = new byte[tmp];
                buffer.get(readCommunity, 0, tmp);
                // Decoded with the element charset, matching the encoders.
                data.setReadCommunity(new String(readCommunity, ElementCharacterSet.getElementCharset()));
                data.setReadCommunityMaxSize(buffer.get());

                tmp = buffer.get();
                byte[] writeCommunity = new byte[tmp];
                buffer.get(writeCommunity, 0, tmp);
                data.setWriteCommunity(new String(writeCommunity, ElementCharacterSet.getElementCharset()));
                data.setWriteCommunityMaxSize(buffer.get());

                data.setTrapSending(buffer.getShort());
                data.setTrapInterval(buffer.getShort());
                data.setTrapLifetime(buffer.getShort());
                data.setTrapDelay(buffer.getShort());

                data.setBackoffPeriod(buffer.getShort());
                data.setMaxMacRetries(buffer.getShort());
                data.setAckTimeoutWindow(buffer.getShort());
                data.setMinExponent(buffer.getShort());
                data.setMaxExponent(buffer.getShort());

                data.setChannelDescriptionTimeout(buffer.getShort());
                data.setPollTimeout(buffer.getShort());

                // The MAC count is also a signed byte, so a count of 128 or more reads as negative
                // and the loop reads no addresses.
                byte numMulticastMacAddresses = buffer.get();
                List<String> multicastGroups = new ArrayList<String>();
                for (int i = 0; i < numMulticastMacAddresses; ++i)
                {
                    byte[] macaddr = new byte[6];
                    buffer.get(macaddr, 0, 6);
                    // One char per byte, so every address byte is kept and can be recovered.
                    multicastGroups.add(new String(macaddr, StandardCharsets.ISO_8859_1));
                }
                data.setMulticastMacAddresses(multicastGroups);
                valid = true;
                return data;

            }
            catch (Exception e)
            {
                // message could not be parsed, continue
            }
        }
        return null;
    }

    /**
     * Creates an EMSMessage that will set SNMP write community.
     *
     * @param community Write community string to be set
     *
     * @return EMSMessage containing a command to update SNMP write community
     * on target device, or null if encoding failed.
     */
    public static EMSMessage encodeWriteCommunity(String community)
    {
        EMSMessage.Factory messageFactory = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED)
                .withCommand(FunctionalMessage.SNMP);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // The leading two bytes select the SNMP sub-command, here the one that sets the write
            // community.
            out.write(new byte[]{0, 0x3});
            byte[] writeCommunity = community.getBytes(ElementCharacterSet.getElementCharset());
            // Only the low byte of the length is written, so a community longer than 255 bytes
            // produces a length byte that does not match the data.
            out.write(writeCommunity.length);
            out.write(writeCommunity);

            return messageFactory
                    .withPayload(out.toByteArray())
                    .withRunningAppId().build();
        }
        catch (Exception e)
        {
            // Error happened
        }
        return null;
    }

    /**
     * Creates an EMSMessage that will set SNMP read community.
     *
     * @param community Read community string to be set
     * @return EMSMessage containing a command to update SNMP read community
     * on target device, or null if encoding failed.
     */
    public static EMSMessage encodeReadCommunity(String community)
    {
        EMSMessage.Factory messageFactory = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED)
                .withCommand(FunctionalMessage.SNMP);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // Same layout as encodeWriteCommunity, but the sub-command byte selects the read
            // community.
            out.write(new byte[]{0, 0x2});
            byte[] readCommunity = community.getBytes(ElementCharacterSet.getElementCharset());
            out.write(readCommunity.length);
            out.write(readCommunity);

            return messageFactory
                    .withPayload(out.toByteArray())
                    .withRunningAppId().build();
        }
        catch (Exception e)
        {
            // Error happened
        }
        return null;
    }

    /**
     *
     * @return boolean value indicating if parser could parse EMSMessage to
     * SnmpCommunicationGroupData. If last parse was unsuccessful, this method
     * returns false, otherwise true.
     */
    public boolean isValid()
    {
        return valid;
    }
}
