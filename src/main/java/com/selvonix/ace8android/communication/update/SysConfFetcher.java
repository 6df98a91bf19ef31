/*
 * Polls the system configuration table every 5000 ms through MainActivity and caches the latest
 * reply that parses to a non-null map. A tick sends only after the previous reply has been
 * handled, as tracked by mMessageHandled. Without a MainActivity no request is ever sent.
 */
package com.selvonix.ace8android.communication.update;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SysConfFetcher implements CommunicatingElement {

	private Map<String, Object> mSysConf;
	private MainActivity mMainActivity = null;
	private boolean mMessageHandled = true;

	private Timer timer;

	private final TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			if (mMessageHandled) {
				sendMessage();
			}
		}
	};

	public SysConfFetcher(MainActivity mainActivity) {
		// Starts as an empty map, and only non-null results replace it, so getSysConf never
		// returns null.
		mSysConf = new HashMap<String, Object>();
		if (mainActivity instanceof MainActivity) {
			mMainActivity = mainActivity;
		}

		sendMessage();

		timer = new Timer();
		timer.schedule(timerTask, 0, 5000);
	}

	@Override
	public void messageReceived(EMSMessage emsMessage) {
		if (MessageHelper.isMessageOk(emsMessage)) {
			if (mMainActivity != null) {
				Map<String, Object> parsedSysConf = mMainActivity
						.parseMessage(emsMessage);
				// A failed parse keeps the last good table.
				if (parsedSysConf != null) {
					mSysConf = parsedSysConf;
				}
			}

		}
		// Reset on every reply, errors included, so the timer resumes sending.
		mMessageHandled = true;
	}

	@Override
	public void sendMessage() {
		if (mMainActivity != null) {
			mMessageHandled = false;
			EMSMessage message = mMainActivity
					.createMessage("system_configuration_table");
			mMainActivity.sendMessage(message, this);
		}
	}

	public Map<String, Object> getSysConf() {
		return mSysConf;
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
			// A new Timer and a wrapper task are needed because timerTask cannot be scheduled a
			// second time.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerTask.run();
				}
			}, 0, 5000);
		} catch (Exception e) {

		}
	}
}
