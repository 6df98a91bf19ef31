/*
 * Converts the port-type message between a payload of one type code per byte and a list of
 * PortType values in the inherited values map, position for position. An empty payload gives an
 * empty list.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.NetworkMessage;
import com.selvonix.tsemp.message.messagetypes.PortType;

import java.util.ArrayList;
import java.util.List;

public class TypeOfPortsParser extends AbstractParser {

	public static final String KEY_PORT_TYPES = "portTypes";

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_NETWORK.getType();
	}

	@Override
	public int getSubType() {
		return NetworkMessage.EMS_TYPE_OF_PORTS.getValue();
	}

	@SuppressWarnings("unchecked")
	public List<PortType> getPortTypes() {
		return (List<PortType>) values.get(KEY_PORT_TYPES);
	}

	public void setPortTypes(List<PortType> portTypes) {
		values.put(KEY_PORT_TYPES, portTypes);
	}

	public void parse(EMSMessage message) {
		byte [] payload = message.getPayload();
		List<PortType> list = new ArrayList<PortType>();

		for (int i = 0; i < payload.length; i++) {
			// Each byte is read unsigned before lookup, so 0xC8 is looked up as 200, not -56.
			list.add(PortType.getPortType(payload[i] & 0xFF));
		}

		setPortTypes(list);
	}

	public byte[] getData() {
		List<PortType> portTypes = getPortTypes();
		byte [] data = new byte[portTypes.size()]; 
		for (int i = 0; i < portTypes.size(); i++) {
			// Each type's code is cast to a byte in list order, mirroring how parse reads them.
			data[i] = (byte)portTypes.get(i).getValue();
		}
		return data;
	}
}
