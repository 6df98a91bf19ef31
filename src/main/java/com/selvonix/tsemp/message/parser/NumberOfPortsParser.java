/*
 * Converts the port-count message between the payload's first byte and an integer in the inherited
 * values map.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.NetworkMessage;

public class NumberOfPortsParser extends AbstractParser {

	public static final String KEY_NUMBER_OF_PORTS = "numberOfPorts";

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_NETWORK.getType();
	}

	@Override
	public int getSubType() {
		return NetworkMessage.EMS_NUMBER_OF_PORTS.getValue();
	}

	public int getPortCount() {
		// Unboxing throws NullPointerException when no count has been set or parsed yet.
		return (Integer) values.get(KEY_NUMBER_OF_PORTS);
	}

	public void setPortCount(int portCount) {
		values.put(KEY_NUMBER_OF_PORTS, portCount);
	}

	public void parse(EMSMessage message) {
		byte [] msgData = message.getPayload();
		if (msgData.length < 1) {
			throw new ParserException("Invalid message");
		}
		// Masking reads the byte unsigned, so 0xFF gives 255 rather than -1; any further bytes are
		// ignored.
		setPortCount(msgData[0] & 0xFF);
	}

	public byte[] getData() {
		return new byte[] { (byte) getPortCount() };
	}
}
