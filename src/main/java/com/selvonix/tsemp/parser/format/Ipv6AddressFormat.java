/*
 * Converts between a 16-byte IPv6 address and its text form. format builds an Inet6Address from
 * the bytes and returns its host address string. unformat accepts only text shaped like an IPv6
 * literal, lets InetAddress parse it, and widens an IPv4-mapped result back to 16 bytes.
 */
package com.selvonix.tsemp.parser.format;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ipv6AddressFormat extends Format {

    private static final long serialVersionUID = 8317042913943421857L;

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {
        if (value.length != 16) {
            throw new IllegalArgumentException("IPv6 address length must be 16 bytes.");
        }

        try {
            // Build the Inet6Address directly so IPv4-mapped addresses keep their IPv6 form.
            Inet6Address addr = Inet6Address.getByAddress(null, value, -1);
            // The JDK writes all eight groups in hex without :: shortening, so 16 zero bytes give
            // "0:0:0:0:0:0:0:0".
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
            // Only IPv6 literal text is passed to getByName, so no name lookup happens; an
            // IPv4-mapped literal yields 4 bytes and is widened back to its 16-byte form.
            String text = value.toString();
            // The text needs a colon and a first character that is a hex digit, ':' or '[', which
            // rules out dotted IPv4 text and plain host names.
            if (text.indexOf(':') < 0 || (Character.digit(text.charAt(0), 16) < 0
                    && text.charAt(0) != ':' && text.charAt(0) != '[')) {
                throw new IllegalArgumentException("Not an IPv6 address: " + text);
            }
            InetAddress addr = InetAddress.getByName(text);
            byte[] res = addr.getAddress();
            if (res.length == 4) {
                byte[] mapped = new byte[16];
                mapped[10] = (byte) 0xff;
                mapped[11] = (byte) 0xff;
                System.arraycopy(res, 0, mapped, 12, 4);
                res = mapped;
            }
            if (res.length != wireFieldLength.intValue()) {
                throw new IllegalArgumentException("Not an IPv6 address: " + value.toString());
            }
            return res;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unable to unformat IPv6 address", e);
        }
    }
}
