/*
 * Same four-byte address codec as IpAddressParser, answering to the port netmask subtype instead.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.messagetypes.NetworkMessage;

public class NetmaskParser extends IpAddressParser {

	@Override
	public int getSubType() {
		return NetworkMessage.EMS_PORT_NETMASK.getValue();
	}
}
