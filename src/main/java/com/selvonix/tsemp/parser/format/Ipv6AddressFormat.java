package com.selvonix.tsemp.parser.format;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Converts exactly 16 bytes to and from the textual IPv6 form.
 */
public class Ipv6AddressFormat extends Format {

    private static final long serialVersionUID = 8317042913943421857L;

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {
        if (value.length != 16) {
            throw new IllegalArgumentException("IPv6 address length must be 16 bytes.");
        }

        try {
            // A 16-byte array always yields an Inet6Address, so the cast holds after the length
            // check.
            Inet6Address addr = (Inet6Address) InetAddress.getByAddress(value);
            return addr.getHostAddress();
        } catch (RuntimeException | UnknownHostException e) {
            throw new IllegalArgumentException("Unable to format IPv6 address", e);
        }
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        if (wireFieldLength == null || wireFieldLength.intValue() != 16) {
            throw new IllegalArgumentException("IPv6 address length must be 16 bytes.");
        }

        try {
            // getByName also accepts IPv4 text or hostnames; a 4-byte result is rejected by the
            // length check below.
            InetAddress addr = InetAddress.getByName(value.toString());
            byte[] res = addr.getAddress();
            if (res.length != wireFieldLength.intValue()) {
                throw new IllegalArgumentException("Not an IPv6 address: " + value.toString());
            }
            return res;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unable to unformat IPv6 address", e);
        }
    }
}
