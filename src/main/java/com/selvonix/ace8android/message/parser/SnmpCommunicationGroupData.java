/*
 * Holds the SNMP communication settings decoded from one functional-based message.
 * SnmpCommunicationGroupParser.parse creates an instance, calls the setters in payload order and
 * returns it only if the whole payload was read. That order is: the listening port, the read
 * community and its max size, the write community and its max size, four trap shorts, seven
 * further shorts, then a count followed by that many 6-byte multicast addresses. The class only
 * stores values and checks nothing, so any range rules belong to the code that fills or reads it.
 */
package com.selvonix.ace8android.message.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents data received from FUNCTIONAL_BASED messages
 * with FunctionalMessage command SNMP.
 *
 */
public class SnmpCommunicationGroupData

{
    /**
     * The parser reads this as a signed big-endian short, so a port above 32767 shows up negative.
     * For example, 40000 is stored as -25536, and masking with 0xffff gives 40000 back.
     */
    private short listeningPort;

    /**
     * Decoded with the element charset from a length-prefixed byte run. It stays null until set.
     */
    private String readCommunity;
    /**
     * The parser reads this byte after the string. It is separate from the string's own length
     * prefix, which only decides how many bytes are decoded.
     */
    private byte readCommunityMaxSize;

    private String writeCommunity;
    private byte writeCommunityMaxSize;

    /**
     * The parser fills these four shorts in declaration order, each as a signed big-endian short.
     */
    private short trapSending;
    private short trapInterval;
    private short trapLifetime;
    private short trapDelay;

    /**
     * The parser fills these seven shorts in declaration order, right after the trap fields.
     */
    private short backoffPeriod;
    private short maxMacRetries;
    private short ackTimeoutWindow;
    private short minExponent;
    private short maxExponent;
    private short channelDescriptionTimeout;
    private short pollTimeout;

    /**
     * Each entry is a 6-character string decoded with ISO-8859-1, one char per address byte, so
     * encoding it with ISO-8859-1 gives the exact 6 bytes back.
     */
    private List<String> multicastMacAddresses;

    /**
     * Constructs a simple data container object for SNMP communication group.
     *
     */
    @SuppressWarnings("checkstyle:magicnumber")
    public SnmpCommunicationGroupData()
    {
        listeningPort = 0;
        readCommunity = null;
        readCommunityMaxSize = 0;
        writeCommunity = null;
        writeCommunityMaxSize = 0;
        trapSending = 0;
        trapInterval = 0;
        trapLifetime = 0;
        trapDelay = 0;
        backoffPeriod = 0;
        maxMacRetries = 0;
        ackTimeoutWindow = 0;
        minExponent = 0;
        maxExponent = 0;
        channelDescriptionTimeout = 0;
        // Starting with an empty list means the getter returns non-null until
        // setMulticastMacAddresses is given null.
        multicastMacAddresses = new ArrayList<String>();
    }

    public short getListeningPort()
    {
        return listeningPort;
    }

    public void setListeningPort(short listeningPort)
    {
        this.listeningPort = listeningPort;
    }

    public String getReadCommunity()
    {
        return readCommunity;
    }

    public void setReadCommunity(String readCommunity)
    {
        this.readCommunity = readCommunity;
    }

    public byte getReadCommunityMaxSize()
    {
        return readCommunityMaxSize;
    }

    public void setReadCommunityMaxSize(byte readCommunityMaxSize)
    {
        this.readCommunityMaxSize = readCommunityMaxSize;
    }

    public String getWriteCommunity()
    {
        return writeCommunity;
    }

    public void setWriteCommunity(String writeCommunity)
    {
        this.writeCommunity = writeCommunity;
    }

    public byte getWriteCommunityMaxSize()
    {
        return writeCommunityMaxSize;
    }

    public void setWriteCommunityMaxSize(byte writeCommunityMaxSize)
    {
        this.writeCommunityMaxSize = writeCommunityMaxSize;
    }

    public short getTrapSending()
    {
        return trapSending;
    }

    public void setTrapSending(short trapSending)
    {
        this.trapSending = trapSending;
    }

    public short getTrapInterval()
    {
        return trapInterval;
    }

    public void setTrapInterval(short trapInterval)
    {
        this.trapInterval = trapInterval;
    }

    public short getTrapLifetime()
    {
        return trapLifetime;
    }

    public void setTrapLifetime(short trapLifetime)
    {
        this.trapLifetime = trapLifetime;
    }

    public short getTrapDelay()
    {
        return trapDelay;
    }

    public void setTrapDelay(short trapDelay)
    {
        this.trapDelay = trapDelay;
    }

    public short getBackoffPeriod()
    {
        return backoffPeriod;
    }

    public void setBackoffPeriod(short backoffPeriod)
    {
        this.backoffPeriod = backoffPeriod;
    }

    public short getMaxMacRetries()
    {
        return maxMacRetries;
    }

    public void setMaxMacRetries(short maxMacRetries)
    {
        this.maxMacRetries = maxMacRetries;
    }

    public short getAckTimeoutWindow()
    {
        return ackTimeoutWindow;
    }

    public void setAckTimeoutWindow(short ackTimeoutWindow)
    {
        this.ackTimeoutWindow = ackTimeoutWindow;
    }

    public short getMinExponent()
    {
        return minExponent;
    }

    public void setMinExponent(short minExponent)
    {
        this.minExponent = minExponent;
    }

    public short getMaxExponent()
    {
        return maxExponent;
    }

    public void setMaxExponent(short maxExponent)
    {
        this.maxExponent = maxExponent;
    }

    public short getChannelDescriptionTimeout()
    {
        return channelDescriptionTimeout;
    }

    public void setChannelDescriptionTimeout(short channelDescriptionTimeout)
    {
        this.channelDescriptionTimeout = channelDescriptionTimeout;
    }

    public short getPollTimeout()
    {
        return pollTimeout;
    }

    public void setPollTimeout(short pollTimeout)
    {
        this.pollTimeout = pollTimeout;
    }

    public List<String> getMulticastMacAddresses()
    {
        // Returns the stored list itself, so changes made by the caller show up in this object.
        return multicastMacAddresses;
    }

    public void setMulticastMacAddresses(List<String> multicastMacAddresses)
    {
        // Keeps the reference it is given, so later changes to the caller's list show up here.
        this.multicastMacAddresses = multicastMacAddresses;
    }
}
