/*
 * Shows a settings layout whose Save and Refresh menu items call the base class's saveValues and
 * sendMessages. Its own messageReceived, saveValue and sendMessage overrides are empty, so it
 * reads and writes no parameters of its own.
 */
package com.selvonix.ace8android.fragment.popupFragments.returnPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.tsemp.message.EMSMessage;

public class RetSettingsFragment extends BaseAdjustmentFragment implements OnBackPressedExtra {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_ret_settings, container, false);
		ViewHelper.setupFocusHack(root);
		setHasOptionsMenu(true);

		// Registers the root with the base class's contentViews list.
		contentViews.add(root);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_save:
				// The toast appears before saveValues runs, regardless of whether anything is then
				// sent.
				Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
				saveValues();
				return true;
			case R.id.action_refresh:
				sendMessages(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void messageReceived(EMSMessage message) {

	}

	@Override
	public void saveValue() {

	}

	@Override
	public boolean OnBackPressExit() {
		return true;
	}

	@Override
	public boolean ExitBlockTask() {
		return false;
	}

	@Override
	public void sendMessage() {

	}
}
