/*
 * Reads and saves return path settings for automatic attenuation, the TX1 and TX2 pilot generator
 * switches and the pilot frequency, using the "ret_settings" message and its "_save" variant. Each
 * view is tagged with its parameter name, and the listeners add that tag to the changes set while
 * valueChangedSupport is enabled. saveValue looks up each changed view by tag, builds the
 * parameter map, sends it and remembers the message's app id. When a reply carries that id, the
 * fragment is popped. Other replies refresh the views with valueChangedSupport turned off, so
 * these updates from code are not recorded as edits.
 */
package com.selvonix.ace8android.fragment.popupFragments.returnPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.PredefinedSpinner;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class RetSettingsFragmentICON extends BaseAdjustmentFragment implements OnBackPressedExtra {
	private static final String MESSAGE_NAME = "ret_settings";

	private static final String PARAM_AUTOMATIC_ATTENUATION = "AUTOMATIC_ATTENUATION";
	private static final String PARAM_AUTOMATIC_ATTENUATION_VERSION = "AUTOMATIC_ATTENUATION_VERSION";

	private static final String PARAM_TX1_CONTROL = "TX_PILOT_CONTROL_1";
	private static final String PARAM_TX1_FREQ = "TX_PILOT_FREQ_1";
	private static final String PARAM_TX2_CONTROL = "TX_PILOT_CONTROL_2";
	private static final String PARAM_TX2_FREQ = "TX_PILOT_FREQ_2";


	private static final String PILOT_GEN_OFF_STATE = "off";
	private static final String PILOT_GEN_ON_STATE = "on";

	private static final String ENABLED_STATE = "Enabled";
	private static final String DISABLED_STATE = "Disabled";

	private ViewGroup root;
	private PredefinedSpinner spnAutoAtt;

	private PredefinedSpinner spnPilotGen;

	private CheckBox chkTx1PilotGen;
	private CheckBox chkTx2PilotGen;

	/**
	 * Holds the tags of views edited since the last save. Being a set, repeated edits to one view
	 * are sent only once. It is cleared after a save and in resetChanged.
	 */
	private final Set<String> changes = new HashSet<>();
	/**
	 * -1 means no save is pending. messageReceived compares incoming app ids against this value.
	 */
	private int saveAppId = -1;
	/**
	 * Remembers the last attenuation version seen, so the spinner's value list is reloaded only
	 * when the version changes. It starts null.
	 */
	private Integer autoAttVersion = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		root = (ViewGroup) inflater.inflate(R.layout.fragment_ret_settings_icon7900, container, false);
		ViewHelper.setupFocusHack(root);

		spnAutoAtt = (PredefinedSpinner) root.findViewById(R.id.attenuateReturnPathAutoSpn);

		spnAutoAtt.setTag(PARAM_AUTOMATIC_ATTENUATION);

		spnAutoAtt.setOnItemSelectedExListener(onItemSelectedListener);

		chkTx1PilotGen = (CheckBox) root.findViewById(R.id.tx1PilotGen);
		chkTx1PilotGen.setTag(PARAM_TX1_CONTROL);
		chkTx1PilotGen.setOnCheckedChangeListener(onCheckedChangeListener);

		chkTx2PilotGen = (CheckBox) root.findViewById(R.id.tx2PilotGen);
		chkTx2PilotGen.setTag(PARAM_TX2_CONTROL);
		chkTx2PilotGen.setOnCheckedChangeListener(onCheckedChangeListener);

		spnPilotGen = (PredefinedSpinner) root.findViewById(R.id.freqSpinner);
		// The spinner starts with the TX1 frequency tag. messageReceived may retag it to TX2, so
		// the key it is saved under follows whichever transmitter's frequency it shows.
		spnPilotGen.setTag(PARAM_TX1_FREQ);
		spnPilotGen.setOnItemSelectedExListener(onItemSelectedListener);

		contentViews.add(root);
		setHasOptionsMenu(true);

		setupUI();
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
	public void saveValue() {
		Map<String, Object> paramValues = new HashMap<>();
		for(String tag : changes) {
			View view = root.findViewWithTag(tag);
			appendChange(tag, view, paramValues);
		}

		saveValue(paramValues);
		// The pending tags are dropped even when the map was empty and nothing was sent.
		changes.clear();
	}

	private void saveValue(Map<String, Object> params) {
		// An empty map sends nothing and leaves saveAppId unchanged.
		if(params.size() == 0) {
			return;
		}

		EMSMessage msg = getMainActivity().createMessage(MESSAGE_NAME + "_save", params);
		// If createMessage returns null, nothing is sent and no save reply is awaited.
		if(msg != null) {
			saveAppId = msg.getAppId();
			getMainActivity().sendMessage(msg, this);
		}
	}

	/**
	 * Both casts run first, and only the one that fits the tag is used. Attenuation saves the
	 * spinner's value, frequencies save its display text, and the pilot controls save "on" or
	 * "off". A tag not listed adds nothing.
	 */
	private void appendChange(String tag, View view, Map<String, Object> map) {
		CheckBox chkBox = ObjectConvertUtils.convertInstanceOfObject(view, CheckBox.class);
		PredefinedSpinner spinView = ObjectConvertUtils.convertInstanceOfObject(view, PredefinedSpinner.class);
		switch(tag) {
			case PARAM_AUTOMATIC_ATTENUATION: {
				map.put(tag, spinView.getSelectedValue());
			} break;
			case PARAM_TX1_CONTROL:
				map.put(tag, chkBox.isChecked() ? PILOT_GEN_ON_STATE : PILOT_GEN_OFF_STATE);
				break;
			case PARAM_TX1_FREQ:
			case PARAM_TX2_FREQ:
				map.put(tag, spinView.getSelectedDisplayValue());
				break;
			case PARAM_TX2_CONTROL:
				map.put(tag, chkBox.isChecked() ? PILOT_GEN_ON_STATE : PILOT_GEN_OFF_STATE);
				break;
		}
	}

	private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			addChange(buttonView);
			valueChangedSupport.fire(true);
		}
	};

	private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			addChange(parent);
			valueChangedSupport.fire(true);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	@Override
	public void sendMessage() {
		EMSMessage ems = getMainActivity().createMessage(MESSAGE_NAME);
		if(ems != null) {
			getMainActivity().sendMessage(ems, this);
		}
	}

	@Override
	public void messageReceived(EMSMessage message) {
		// If it was save message, return to previous fragment
		if(saveAppId == message.getAppId()) {
			((MainActivity) getActivity()).popFragment();
			saveAppId = -1;
			return;
		}

		if(!MessageHelper.isMessageOk(message)) {
			return;
		}

		Map<String, Object> params = getMainActivity().parseMessage(message);
		// Incoming values are skipped while the user has pending or in-progress edits, so a
		// refresh does not overwrite them.
		if(valueChanged || valueChanging || params == null) {
			return;
		}

		// Disabling valueChangedSupport makes addChange ignore the listener calls triggered by the
		// setters below. It is turned back on at the end.
		valueChangedSupport.setEnabled(false);

		Integer tmpAutoAttVersion = StringUtils.numberValueOf(params.get(PARAM_AUTOMATIC_ATTENUATION_VERSION), Integer.class);
		if(!Objects.equals(tmpAutoAttVersion, autoAttVersion)) {
			autoAttVersion = tmpAutoAttVersion;
			// A missing version or version 2 selects the values_ingress_auto_att_2 list, and any
			// other version, for example 1, selects values_ingress_auto_att. The list is loaded
			// before the value is selected below, so that the selection is made against the right
			// list.
			if(tmpAutoAttVersion == null || tmpAutoAttVersion.equals(2)) {
				spnAutoAtt.setValues(getString(R.string.values_ingress_auto_att_2));
			} else {
				spnAutoAtt.setValues(getString(R.string.values_ingress_auto_att));
			}
		}

		Integer autoAtt = StringUtils.numberValueOf(params.get(PARAM_AUTOMATIC_ATTENUATION), Integer.class);
		if(autoAtt != null) {
			spnAutoAtt.setSelectionByValue(autoAtt);
		}

		String isEnabledTx1 = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_TX1_CONTROL), String.class);
		Driver tx1Driver = DriverHelper.TX1.getDriverEnum(getMainActivity().getSysConfig());
		// A transmitter counts as installed only for the ICON67, ICON68 or USTxCommOnly drivers.
		// This decides whether its checkbox and the frequency spinner can be edited.
		boolean tx1Installed = tx1Driver.equals(ACDriver.ICON67) || tx1Driver.equals(ACDriver.ICON68)  || tx1Driver.equals(ACDriver.USTxCommOnly);
		if(isEnabledTx1 != null) {
			// The comparison ignores case, so "ON" or "on" checks the box and any other text
			// unchecks it.
			chkTx1PilotGen.setChecked(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(PILOT_GEN_ON_STATE , isEnabledTx1));
			chkTx1PilotGen.setEnabled(tx1Installed);
		} else {
			// A missing value disables the box but leaves its checked state as it was.
			chkTx1PilotGen.setEnabled(false);
		}

		String isEnabledTx2 = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_TX2_CONTROL), String.class);
		Driver tx2Driver = DriverHelper.TX2.getDriverEnum(getMainActivity().getSysConfig());
		boolean tx2Installed = tx2Driver.equals(ACDriver.ICON67) || tx2Driver.equals(ACDriver.ICON68) || tx2Driver.equals(ACDriver.USTxCommOnly);
		if(isEnabledTx2 != null) {
			chkTx2PilotGen.setChecked(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(PILOT_GEN_ON_STATE , isEnabledTx2));
			chkTx2PilotGen.setEnabled(tx2Installed);
		} else {
			chkTx2PilotGen.setEnabled(false);
		}

		String frequency = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_TX1_FREQ), String.class);
		// The TX1 frequency is used only when it is present and TX1 is installed. Otherwise the
		// TX2 frequency is read and the spinner is retagged, even when TX2's value is also
		// missing. In that case the spinner is disabled below.
		if (frequency != null && tx1Installed) {
			spnPilotGen.setTag(PARAM_TX1_FREQ);
		} else {
			frequency = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_TX2_FREQ), String.class);
			spnPilotGen.setTag(PARAM_TX2_FREQ);
		}
		if(frequency != null) {
			spnPilotGen.setSelectionByDisplayValue(frequency);
			// The shared spinner is editable if either transmitter is installed.
			spnPilotGen.setEnabled(tx1Installed || tx2Installed);
		} else {
			spnPilotGen.setEnabled(false);
		}

		valueChangedSupport.setEnabled(true);
	}

	private void addChange(View view) {
		// A null view, a disabled valueChangedSupport, or a tag that is not a String records
		// nothing.
		if(view == null) return;
		if(valueChangedSupport.isEnabled()) {
			String tag = ObjectConvertUtils.convertInstanceOfObject(view.getTag(), String.class);
			if(tag != null) {
				changes.add(tag);
			}
		}
	}
	@Override
	public void resetChanged() {
		// Also drops the pending tags, so a later save does not resend edits that were reset.
		super.resetChanged();
		changes.clear();
	}

	private void setupUI() {
	}

	@Override
	public boolean OnBackPressExit() {
		return true;
	}

	@Override
	public boolean ExitBlockTask() {
		return false;
	}
}
