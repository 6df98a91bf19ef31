/*
 * Fetches system configuration every 5000 ms by sending one request per name from UISettings, or
 * the single system_configuration_table request when that list is empty. Every parsed reply is
 * merged into one map. numberOfMessages counts the replies still due, and READY is reported once
 * it reaches zero. A round that starts with replies outstanding resends only the unanswered tail.
 */
package com.selvonix.ace8android.communication.update.impl;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.communication.update.BackgroundUpdater;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

public class SysConfFetcher extends BackgroundUpdater {

	/**
	 * Accumulates across rounds, and a later reply overwrites an earlier value under the same key.
	 * getSysConf returns this same instance.
	 */
	private Map<String, Object> sysConf;
	private static final String REQUEST_SYS_CONF = "system_configuration_table";

	/**
	 * Count of replies still outstanding for the current round; starts at 0 so the first round sends every request.
	 */
	private int numberOfMessages;

	public SysConfFetcher(MainActivity activity) {
		super(activity, 5000);
		this.sysConf = new HashMap<>();
		numberOfMessages = 0;
	}

	@Override
	public void messageReceived(EMSMessage message) {
		if (MessageHelper.isMessageOk(message) && mainActivity != null) {
			Map<String, Object> dataObjects = mainActivity.parseMessage(message);
			if (dataObjects != null) {
				synchronized (this) {
					sysConf.putAll(dataObjects);
				}
			}
		}
		// The guard stops the count from going below zero when extra replies arrive after a round
		// is complete.
		if (numberOfMessages > 0 && --numberOfMessages == 0) {
			notifyInitialized(false);
			isMessageHandled = true;
		}
	}

	@Override
	public void sendMessage() {
		if (mainActivity == null) {
			return;
		}
		isMessageHandled = false;

		String[] requestFunctions = UISettings.getSettings().getSysConfMessages();
		if (requestFunctions.length > 0) {
			if (numberOfMessages > 0) {
				// Resend only the trailing requests that are still unanswered
				int index = requestFunctions.length - numberOfMessages;
				while (index < requestFunctions.length) {
					EMSMessage message = mainActivity.createMessage(requestFunctions[index]);
					mainActivity.sendMessage(message, this);
					index++;
				}
			} else {
				numberOfMessages = requestFunctions.length;
				for (String requestFunction : requestFunctions) {
					EMSMessage message = mainActivity.createMessage(requestFunction);
					mainActivity.sendMessage(message, this);
				}
			}
		} else {
			numberOfMessages = 1;
			EMSMessage message = mainActivity.createMessage(REQUEST_SYS_CONF);
			mainActivity.sendMessage(message, this);
		}
	}

	public synchronized Map<String, Object> getSysConf() {
		return sysConf;
	}
}
