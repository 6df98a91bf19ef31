/*
 * Keeps the connect button's enabled state in step with the connection status. While resumed, the
 * fragment registers with the activity and the event bus, and it undoes both on pause. Status
 * arrives either as a main-thread bus event or through onStateChanged, and both paths enable the
 * button only while the status reports disconnected.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvonix.ace8android.Helper;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.utilities.ViewHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The home/connect view controller.
 *
 */
public class HomeFragment extends BaseNavigationFragment {

	private Button connectButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
		ViewHelper.setupFocusHack(root);

		connectButton = (Button) root.findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//disable button until it is made enabled by statuschanged-event
				connectButton.setEnabled(false);
				// A true result re-enables the button at once. Otherwise it stays disabled until a
				// status update enables it.
				if(getMainActivity().tryToConnect(true)) {
					connectButton.setEnabled(true);
				}
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sync ui connection state with the communication connection state
		MainActivity activity = getMainActivity();
		if( activity!=null ) {
			activity.setHomeFragment(this);
		}

		Helper.registerEvents(MainActivity.getEventBus(), this, true);
		// Applies the current status right away, so the button is correct without waiting for the
		// next event.
		this.onEventMainThread(MainActivity.getConnectionStatusFromUI());
	}

	@Override
	public void onPause() {
		MainActivity activity = getMainActivity();
		if( activity!=null ){
			activity.removeHomeFragment();
		}
		// Unregistering here means status events stop reaching the button while the fragment is
		// paused.
		Helper.registerEvents(MainActivity.getEventBus(), this, false);
		super.onPause();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ConnectionStatus status) {
		connectButton.setEnabled(status.isDisconnected());
	}


	public void onStateChanged(ConnectionStatus status) {
		// updates the connect button for the given connection state
		this.onEventMainThread(status);
	}
}
