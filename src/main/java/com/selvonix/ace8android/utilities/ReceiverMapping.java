/*
 * Routes a reply to the receiver registered under its application id. Delivery removes the
 * mapping, so each registration serves one message, a new registration for the same id replaces
 * the old, and unmapped messages are dropped.
 */
package com.selvonix.ace8android.utilities;

import com.selvonix.ace8android.intergration.MessageReceiver;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReceiverMapping {
	private final Map<Integer, MessageReceiver> receiverMap = Collections.synchronizedMap(new HashMap<Integer, MessageReceiver>());
	
	public void addMapping(EMSMessage msg, MessageReceiver receiver) {
		receiverMap.put(msg.getAppId(), receiver);
	}
	
	public void sendToReceiver(EMSMessage msg) {
		Integer appId = msg.getAppId();
		if (receiverMap.containsKey(appId)) {
			receiverMap.remove(appId).messageReceived(msg);
		}
	}
}
