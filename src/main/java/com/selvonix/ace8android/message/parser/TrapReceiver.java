/*
 * Holds one SNMP trap receiver: its index, display title, IPv4 address text, community string and
 * destination port. SnmpTrapReceiverParser.parse builds these from a payload. encodeTrapReceivers
 * reads them back through the getters to build a message.
 */
package com.selvonix.ace8android.message.parser;

public class TrapReceiver
{
    private byte index;
    private String title;
    private String ip;
    private String community;
    private short destinationPort;

    public TrapReceiver(byte index, String title, String ip, String community, short destinationPort)
    {
        this.index = index;
        this.title = title;
        this.ip = ip;
        this.community = community;
        this.destinationPort = destinationPort;
    }

    /**
     * Copies each field from r; the strings are shared as references.
     */
    public TrapReceiver(TrapReceiver r)
    {
        index = r.index;
        title = r.title;
        ip = r.ip;
        community = r.community;
        destinationPort = r.destinationPort;
    }

    public String getCommunity()
    {
        return community;
    }

    public String getIp()
    {
        return ip;
    }

    public String getTitle()
    {
        return title;
    }

    public short getDestinationPort()
    {
        // This is signed. The encoder writes the high byte and then the low byte, so all 16 bits
        // reach the message.
        return destinationPort;
    }

    public int getIndex()
    {
        // Masks the byte to 0..255: a stored (byte) 200 is -56 and returns 200. The encoder's byte
        // cast turns it back into -56.
        return index & 0xff;
    }

    public void setCommunity(String community)
    {
        this.community = community;
    }

    public void setIndex(byte index)
    {
        this.index = index;
    }

    public void setDestinationPort(short destinationPort)
    {
        this.destinationPort = destinationPort;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }
}
