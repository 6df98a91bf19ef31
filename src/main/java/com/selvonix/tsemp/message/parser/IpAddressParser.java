/*
 * Converts a port-address message between its payload and a dotted address string in the inherited
 * values map. It uses IpAddressHelper at offset 0 in both directions, and NetmaskParser reuses it
 * under another subtype.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.NetworkMessage;
import com.selvonix.tsemp.utils.IpAddressHelper;

public class IpAddressParser extends AbstractParser {

	public static final String KEY_IP_ADDRESS = "ipAddress";

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_NETWORK.getType();
	}

	@Override
	public int getSubType() {
		return NetworkMessage.EMS_PORT_ADDR.getValue();
	}

	public String getIpAddress() {
		return (String) values.get(KEY_IP_ADDRESS);
	}

	public void setIpAddress(String ipAddress) {
		values.put(KEY_IP_ADDRESS, ipAddress);
	}

	public void parse(EMSMessage message) {
		setIpAddress(IpAddressHelper.getIpAddress(message.getPayload(), 0));
	}

	public byte[] getData() {
		// Output is exactly four bytes, filled in place by the helper.
		byte [] data = new byte[4];
		IpAddressHelper.setIpAddress(getIpAddress(), data, 0);
		return data;
	}
}
