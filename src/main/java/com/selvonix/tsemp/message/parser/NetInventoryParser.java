/*
 * Converts the network inventory message between its payload and a list of dotted addresses in the
 * inherited values map. A leading format byte of 1 means consecutive four-byte addresses. A format
 * byte of 2 means a bitmap whose bits, most significant first, each mark one host of the subnet
 * set by the constructor's address and netmask. parse rebuilds addresses from that subnet's base,
 * and getData sizes the bitmap from its host range.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.NetworkMessage;
import com.selvonix.tsemp.utils.IpAddressHelper;

import java.util.ArrayList;
import java.util.List;

public class NetInventoryParser extends AbstractParser {

	public static final String KEY_IP_ADDRESSES = "ipAddresses";

	private static final byte SIMPLE_FORMAT = 1;
	private static final byte BITMAP_FORMAT = 2;

	private final String ipAddress;
	private final String netmask;

	public NetInventoryParser(String ipAddress, String netmask) {
		this.ipAddress = ipAddress;
		this.netmask = netmask;
	}

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_NETWORK.getType();
	}

	@Override
	public int getSubType() {
		return NetworkMessage.EMS_NET_INVENTORY.getValue();
	}

	public List<String> getIpAddresses() {
		return (List<String>) values.get(KEY_IP_ADDRESSES);
	}

	public void setIpAddresses(List<String> ipAddresses) {
		values.put(KEY_IP_ADDRESSES, ipAddresses);
	}

	public void parse(EMSMessage message) {
		byte [] payload = message.getPayload();
		if (payload.length == 0) {
			throw new ParserException("Empty message");
		}
		int index = 0;
		List<String> addresses = new ArrayList<String>();
		if (payload[0] == SIMPLE_FORMAT) {
			index++;
			while (index < payload.length) {
				addresses.add(IpAddressHelper.getIpAddress(payload, index));
				index += 4;
			}
		} else if (payload[0] == BITMAP_FORMAT) {
			long baseAddress = getBaseIpAddress(ipAddress, netmask);

			// The counter advances for every bit, set or not, so bit j of byte i stands for base +
			// (i - 1) * 8 + (7 - j).
			for (int i = 1; i < payload.length; i++) {
				for (int j = 7; j >= 0; j--) {
					if ((payload[i] & (1 << j)) > 0) {
						addresses.add(longToIp(baseAddress));
					}
					baseAddress++;
				}
			}
		} else {
			throw new ParserException("Unknown message format " + payload[0]);
		}
		setIpAddresses(addresses);
	}

	public byte[] getData() {
		List<String> addresses = getIpAddresses();

		// Complementing as a long also sets the upper 32 bits, which the 0xFFFFFFFFL mask and the
		// 32-bit addresses ANDed with it both discard.
		long hostMask = ~ipToLong(netmask);

		// create the bit field by using:
		// - subnet size (calculated from higher layer netmask)
		// - one leading byte for mode
		int bitmapLength = (int)((hostMask & 0xFFFFFFFFL) + 1) / 8 + 1;
		byte[] data = new byte[bitmapLength];

		// use the simple format if less than 2 addresses
		if (addresses.size() < 2) {
			// Simple output keeps the bitmap-sized array, so unused bytes stay zero; writing one
			// address needs at least five bytes, a host range of 32 or more.
			data[0] = SIMPLE_FORMAT;
			if (addresses.size() == 1) {
				byte ipOctets[] = ipToOctests(addresses.get(0));
				data[1] = ipOctets[0];
				data[2] = ipOctets[1];
				data[3] = ipOctets[2];
				data[4] = ipOctets[3];
			}
		} else {
			data[0] = BITMAP_FORMAT;
			// selects the leaf bits of 32-bit IP-address. e.g. xx.yy.zz.hhh/23 -> "hhh/23"  000000000000000000111111111 
			for (int i = 0; i < addresses.size(); i++) {
				
				long addressLong = ipToLong(addresses.get(i));
				int hostAddress = (int)(addressLong & hostMask);
				int bytePos = hostAddress / 8 + 1;

				// add 1 to bitmask position, due to first byte indicates the format
				// the 7 - (..) gives the position of the last bit in byte, and the % gives the last byte number
				data[bytePos] |= (1 << (7 - hostAddress % 8));
			}
		}
		return data;
	}

	private long ipToLong(String ipAddress) {
		byte[] octets = ipToOctests(ipAddress);
		long result = 0;
		for (int octet : octets) {
			result <<= 8;
			// Masking undoes sign extension: octet 200 is held as byte -56 and widens to int -56,
			// which & 0xff restores to 200.
			result |= octet & 0xff;
		}
		return result;
	}

	private String longToIp(long i) {
		return String.format("%d.%d.%d.%d", (i & 0xff000000) >> 24, (i & 0xff0000) >> 16, (i & 0xff00) >> 8, i & 0xff);
	}

	private byte[] ipToOctests(String ipAddress) {
		String[] ipParts = ipAddress.split("\\.");
		if (ipParts.length != 4) {
			throw new ParserException("Unable to resolve IP address " + ipAddress);
		}
		return new byte [] {
				(byte) Integer.parseInt(ipParts[0]),
				(byte) Integer.parseInt(ipParts[1]),
				(byte) Integer.parseInt(ipParts[2]),
				(byte) Integer.parseInt(ipParts[3])
		};
	}
	
	private long getBaseIpAddress(String ipAddress, String netmask) {
		long addr = ipToLong(ipAddress);
		return ipToLong(netmask) & addr;
	}
}
