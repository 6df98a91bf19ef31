/*
 * Converts an IPv4 address between four bytes at an offset in a buffer and its dotted-decimal
 * string.
 */
package com.selvonix.tsemp.utils;

import com.selvonix.tsemp.message.parser.ParserException;

public class IpAddressHelper {

    public static String getIpAddress(byte[] array, int position)
    {
        if (array.length < position + 4)
        {
            throw new ParserException("Unable to resolve IP address");
        }
        return Integer.toString(array[position] & 0xFF) +
                "." + Integer.toString(array[position + 1] & 0xFF) +
                "." + Integer.toString(array[position + 2] & 0xFF) +
                "." + Integer.toString(array[position + 3] & 0xFF);
    }

    public static void setIpAddress(String ipAddress, byte[] array, int position)
    {
        // The dot is escaped because split takes a regex.
        String[] addr = ipAddress.split("\\.");
        if (addr.length != 4)
        {
            throw new ParserException("Unable to resolve IP address " + ipAddress);
        }
        // The cast keeps only the low 8 bits, so "200" is stored as byte -56 (0xC8).
        array[position] = (byte) Integer.parseInt(addr[0]);
        array[position + 1] = (byte) Integer.parseInt(addr[1]);
        array[position + 2] = (byte) Integer.parseInt(addr[2]);
        array[position + 3] = (byte) Integer.parseInt(addr[3]);
    }


}
