package com.selvonix.ace8android.message.parser;

import com.selvonix.element.communication.ElementCharacterSet;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FunctionalMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.utils.IpAddressHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses SNMP trap receivers from EMSMessages.
 *
 */
public class SnmpTrapReceiverParser
{
    private boolean valid;

    /**
     * Constructs a parser to parse and encode messages related to
     * SNMP trap receivers.
     *
     */
    public SnmpTrapReceiverParser()
    {
        valid = false;
    }

    /**
     * Parses a functional based EMSMessage with SNMP trap receivers.
     *
     * Parser will assume message to be invalid if parsing fails. Message
     * of another message type will cause parsing to fail.
     *
     * @param message functional based EMSMessage with SNMP trap receivers.
     * @return list of trap receivers or null if message content could not be parsed.
     */
    public List<TrapReceiver> parse(EMSMessage message)
    {
        valid = false;
        List<TrapReceiver> result = new ArrayList<TrapReceiver>();

        if (message.getMessageType() == MessageType.MESSAGE_TYPE_FUNC_BASED)
        {
            try
            {
                ByteBuffer buffer = ByteBuffer.wrap(message.getPayload());
                // Entries repeat until an index byte of 0xFF, which reads as -1 in a signed byte.
                // A payload with no terminator fails with an underflow, and the method returns
                // null.
                while (true)
                {
                    byte index = buffer.get();
                    if (index == -1)
                    {
                        break;
                    }
                    // Masking shows the index as unsigned, so 0x80 gives "Trap receiver 128".
                    String title = String.format("Trap receiver %d", index & 0xff);

                    byte[] ipBase = new byte[4];
                    buffer.get(ipBase, 0, ipBase.length);
                    String ip = IpAddressHelper.getIpAddress(ipBase, 0);

                    short destinationPort = buffer.getShort();

                    byte commLength = buffer.get();
                    // A community length of 128 or more is negative as a signed byte, so parsing
                    // fails.
                    byte[] data = new byte[commLength];
                    buffer.get(data, 0, commLength);
                    String community = new String(data, ElementCharacterSet.getElementCharset());
                    result.add(new TrapReceiver(index, title, ip, community, destinationPort));
                }
                valid = true;
                return result;
            }
            catch (Exception e)
            {
                // Message could not be parsed, continue
            }
        }
        return null;
    }

    /**
     * Create encoded message from trap receiver list.
     *
     * @param trapReceivers Trap receiver list to be encoded.
     * @return encoded message, or null if encoding failed
     */
    public static EMSMessage encodeTrapReceivers(List<TrapReceiver> trapReceivers)
    {
        EMSMessage.Factory messageFactory = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED)
                .withCommand(FunctionalMessage.SNMP);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // The sub-command for trap receivers; unlike the parser's input, no 0xFF terminator is
            // appended after the last entry.
            out.write(new byte[]{0, 0x5});
            for (TrapReceiver trapReceiver : trapReceivers)
            {
                // getIndex already returns 0 to 255, and the cast keeps the same low byte.
                out.write((byte) trapReceiver.getIndex());
                byte[] ip = new byte[4];
                IpAddressHelper.setIpAddress(trapReceiver.getIp(), ip, 0);
                out.write(ip);
                // The port is written big-endian; write keeps only the low 8 bits of each call.
                out.write(trapReceiver.getDestinationPort() >> 8);
                out.write(trapReceiver.getDestinationPort());
                byte[] community = trapReceiver.getCommunity().getBytes(ElementCharacterSet.getElementCharset());
                out.write(community.length);
                out.write(community);
            }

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
     * a trap receiver list. If last parse was unsuccessful, this method
     * returns false, otherwise true.
     */
    public boolean isValid()
    {
        return valid;
    }
}
