/*
 * Polls the device for flag states every 2000 ms with a get-flags request tagged with the running
 * app id, and keeps the last flag map that parsed successfully.
 */
package com.selvonix.ace8android.communication.update.impl;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.communication.update.BackgroundUpdater;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FlagMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.FlagParser;

/**
 * Queries TSEMP system for flag states
 */
public class FlagsUpdater extends BackgroundUpdater {

	private FlagParser.FlagMap flagMap;

	public FlagsUpdater(MainActivity activity) {
		super(activity, 2000);
	}

	@Override
	public void messageReceived(EMSMessage message) {
		if (MessageHelper.isMessageOk(message) && MessageType.MESSAGE_TYPE_FLAGS.equals(message.getMessageType())) {
			FlagParser.FlagMap map = FlagParser.getParser().parseFlagMessage(message.getPayload());
			if (map != null) {
				synchronized (this) {
					flagMap = map;
				}
			}
		}
		// Any reply counts as handled and reports READY, even a failed or unparsable one, so the
		// timer does not report TIMEOUT.
		isMessageHandled = true;
		notifyInitialized(false);
	}

	@Override
	public void sendMessage() {
		EMSMessage message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FLAGS)
				.withCommand(FlagMessage.EMS_GET_FLAGS)
				.withRunningAppId()
				.build();
		if (mainActivity != null) {
			// Cleared before sending, so a tick that fires before the reply sees the request as
			// unanswered.
			isMessageHandled = false;
			mainActivity.sendMessage(message, this);
		}
	}

	public FlagParser.FlagMap getFlagMap() {
		return flagMap;
	}
}
