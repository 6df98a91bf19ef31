/*
 * Converts the port change-counter message between its payload and a list of PortChangeCounter
 * entries in the inherited values map. The payload is a format byte of 1 followed by five-byte
 * records, each four address bytes and one count byte.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.NetworkMessage;
import com.selvonix.tsemp.utils.IpAddressHelper;

import java.util.ArrayList;
import java.util.List;

public class PortChangeCountersParser extends AbstractParser {

	public static final String KEY_CHANGE_COUNTERS = "changeCounters";

	private static final byte SIMPLE_FORMAT = 1;

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_NETWORK.getType();
	}

	@Override
	public int getSubType() {
		return NetworkMessage.EMS_PORT_CHANGECOUNTERS.getValue();
	}

	@SuppressWarnings("unchecked")
	public List<PortChangeCounter> getChangeCounters() {
		return (List<PortChangeCounter>) values.get(KEY_CHANGE_COUNTERS);
	}

	public void setChangeCounters(List<PortChangeCounter> changeCounters) {
		values.put(KEY_CHANGE_COUNTERS, changeCounters);
	}

	public void parse(EMSMessage message) {
		byte [] payload = message.getPayload();
		if (payload[0] != SIMPLE_FORMAT) {
			throw new ParserException("Unknown message format");
		}
		
		// After the format byte, the length must be a whole number of records: 11 bytes leaves 10,
		// two records.
		if ((payload.length - 1) % 5 != 0) {
			throw new ParserException("Invalid message data");
		}
		
		List<PortChangeCounter> list = new ArrayList<PortChangeCounter>();
		
		for (int i = 1; i < payload.length; i++) {
			String ip = IpAddressHelper.getIpAddress(payload, i);
			// The count is the fifth byte of the record, read unsigned so it ranges 0 to 255.
			int changeCount = payload[i + 4] & 0xFF;
			list.add(new PortChangeCounter(ip, changeCount));

			// With the loop's own increment this steps five bytes per record, so records start at
			// 1, 6, 11 and so on.
			i += 4;
		}
		
		setChangeCounters(list);
	}

	public byte[] getData() {
		List<PortChangeCounter> changeCounters = getChangeCounters();
		// One format byte plus five per counter; an empty list yields just the format byte.
		byte [] data = new byte[changeCounters.size() * 5 + 1];
		int i = 0;
		data[i++] = SIMPLE_FORMAT;
		
		for (PortChangeCounter counter : changeCounters) {
			IpAddressHelper.setIpAddress(counter.getIpAddress(), data, i);
			i += 4;
			data[i++] = (byte) counter.getChangeCounter();
		}
		
		return data;
	}
}
