/*
 * Receives an updater's one initial state: READY or TIMEOUT.
 */
package com.selvonix.ace8android.communication.update;

public interface NotifyInitializedListener {
	enum InitialState {
		READY, TIMEOUT
	}

	void onNotifyInitialized(InitialState state);
}
