/*
 * Polls the device for its flag state and caches the latest reply that parses. The constructor
 * sends one request at once, then a timer fires every 2000 ms. A tick sends a new request only
 * after messageReceived has marked the previous reply as handled. mMessageHandled is shared
 * between the timer thread and the thread that delivers replies.
 */
package com.selvonix.ace8android.communication.update;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FlagMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Requests the flags message at 2 second intervals and keeps the latest parsed flag map.
 */

public class FlagsUpdater implements CommunicatingElement {

	private MainActivity mMainActivity = null;
	private FlagParser.FlagMap mFlagMap;
	/**
	 * Starts true so the first tick may send; sendMessage sets it false and any reply sets it back
	 * to true.
	 */
	private boolean mMessageHandled = true;

	private Timer timer;

	public FlagsUpdater(MainActivity mainActivity) {
		if (mainActivity instanceof MainActivity) {
			mMainActivity = mainActivity;
		}

		sendMessage();

		timer = new Timer();
		// The first tick runs at once but sends only if the constructor's request has already been
		// answered.
		timer.schedule(timerTask, 0, 2000);
	}

	public void stop() {
		try {
			timerTask.cancel();
			timer.cancel();
		} catch (Exception e) {

		}
	}

	public void restart() {
		try {
			timer.cancel();
			timer = new Timer();
			// A cancelled Timer accepts no tasks and a TimerTask cannot be scheduled twice, so a
			// fresh Timer runs a wrapper that calls timerTask.run.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerTask.run();
				}
			}, 0, 2000);
		} catch (Exception e) {

		}
	}

	private final TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if (mMessageHandled) {
				sendMessage();
			}
		}
	};

	@Override
	public void messageReceived(EMSMessage emsMessage) {

		if (MessageHelper.isMessageOk(emsMessage)) {
			if (MessageType.MESSAGE_TYPE_FLAGS.equals(emsMessage
					.getMessageType())) {
				FlagParser.FlagMap flagMap = FlagParser.getParser()
						.parseFlagMessage(emsMessage.getPayload());
				// A null parse keeps the previous map instead of clearing it.
				if (flagMap != null) {
					mFlagMap = flagMap;
				}
			}
		}
		// Reset even for failed or non-flag replies, so polling does not stall.
		mMessageHandled = true;
	}

	@Override
	public void sendMessage() {
		EMSMessage emsMessage = new EMSMessage.Factory(
				MessageType.MESSAGE_TYPE_FLAGS).withCommand(
				FlagMessage.EMS_GET_FLAGS).withRunningAppId()
				.build();
		if (mMainActivity != null) {
			mMessageHandled = false;
			mMainActivity.sendMessage(emsMessage, this);
		}
	}

	/**
	 * Null until a first flag reply has been parsed.
	 */
	public FlagParser.FlagMap getFlagMap() {
		return mFlagMap;
	}
}
