/*
 * Polls a device at a fixed interval: start sends one request through sendMessage at once, then a
 * Timer task repeats it every pollInterval milliseconds until stop, and restart builds a fresh
 * task. Subclasses clear isMessageHandled when they send and set it on a reply, so a tick that
 * finds it still false reports TIMEOUT, while a reply they handle reports READY. The listener
 * hears at most one state, delivered on the UI thread.
 */
package com.selvonix.ace8android.communication.update;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.communication.update.NotifyInitializedListener.InitialState;
import com.selvonix.ace8android.intergration.CommunicatingElement;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BackgroundUpdater implements CommunicatingElement {

	private static final Logger logger = LoggerFactory.getLogger(BackgroundUpdater.class);

	protected final MainActivity mainActivity;

	private static final int DEFAULT_POLL_INTERVAL = 2000;
	private int pollInterval;

	private Timer timer;
	private TimerTask timerTask = createTimerTask();

	private NotifyInitializedListener notifyInitializedListener = null;

	private boolean isStopped;
	protected boolean isMessageHandled;
	private boolean isInitialized;

	protected BackgroundUpdater(MainActivity activity) {
		mainActivity= activity;
		isStopped = true;
		isMessageHandled = false;
		isInitialized = false;
		this.pollInterval = DEFAULT_POLL_INTERVAL;
	}

	protected BackgroundUpdater(MainActivity activity, int pollInterval) {
		mainActivity= activity;
		isStopped = true;
		isMessageHandled = false;
		isInitialized = false;
		this.pollInterval = pollInterval;
	}

	// A TimerTask can be scheduled only once, so every restart needs a new one
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (!isMessageHandled) {
					notifyInitialized(true);
				}
				sendMessage();
			}
		};
	}

	public void start() {
		isStopped = false;
		sendMessage();
		timer = new Timer();
		// Delay and period both equal the interval. With 2000, the request goes out now, then
		// again at 2000 ms, 4000 ms and so on. setPoolInterval changes a running timer only after
		// a restart.
		timer.schedule(timerTask, getPoolInterval(), getPoolInterval());
	}

	public void stop() {

		isStopped = true;
		try {
			timerTask.cancel();
			// Exceptions are ignored here, such as the NullPointerException raised when stop runs
			// before start has created a timer.
			timer.cancel();
		} catch (Exception e) {
			//ignore
		}
	}

	public void restart() {
		if (!isStopped) {
			return;
		}
		isStopped = false;
		try {
			sendMessage();
			timer = new Timer();
			timerTask = createTimerTask();
			timer.schedule(timerTask, getPoolInterval(), getPoolInterval());
		} catch (Exception e) {
			//ignore
		}
	}

	protected synchronized void notifyInitialized(boolean timeOut) {
		// Without a listener the call returns before isInitialized latches, so a later call can
		// still notify once a listener is set.
		if (notifyInitializedListener == null || isInitialized) {
			return;
		}
		isInitialized = true;
		InitialState state;
		if (timeOut) {
			state = InitialState.TIMEOUT;
		} else {
			state = InitialState.READY;
		}

		logger.debug("Notify initialization called, state: {}, interval: {}", state, getPoolInterval());

		final InitialState initialState = state;
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyInitializedListener.onNotifyInitialized(initialState);
			}
		});
	}

	public void setNotifyInitializedListener(NotifyInitializedListener listener) {
		this.notifyInitializedListener = listener;
	}

	public boolean isStopped() {
		return isStopped;
	}

	public void setPoolInterval(int millis) {
		this.pollInterval = millis;
	}

	private int getPoolInterval() {
		return pollInterval;
	}
}
