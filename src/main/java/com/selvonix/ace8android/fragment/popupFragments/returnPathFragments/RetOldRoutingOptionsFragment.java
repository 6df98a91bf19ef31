/*
 * A screen for choosing the return-path routing mode with a radio group and, optionally, a
 * power-save mode with a spinner. `newInstance` packs the starting mode and the spinner's
 * visibility into arguments, which `setupUI` reads. Every resume requests the device state, and
 * `messageReceived` applies it unless the user is editing. Saving sends the routing mode only if
 * it differs from the last value received, and the power-save mode only if the spinner position
 * differs from `lastPos`, then closes. The two enums translate between radio ids and mode codes,
 * and between spinner titles and power-save codes.
 */
package com.selvonix.ace8android.fragment.popupFragments.returnPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetOldRoutingOptionsFragment extends BaseAdjustmentFragment implements OnBackPressedExtra {
	private static final Logger logger = LoggerFactory.getLogger(
			RetOldRoutingOptionsFragment.class);
	
	/**
	 * The mode argument is optional; without it `setupUI` reads the -1 default and leaves every
	 * radio unchecked.
	 */
	public static RetOldRoutingOptionsFragment newInstance(Integer value, boolean showPowerSave) {
		Bundle args = new Bundle();
		if (value != null)
			args.putInt("routingMode", value);
		args.putBoolean("retPowerSave", showPowerSave);
		
		RetOldRoutingOptionsFragment fragment = new RetOldRoutingOptionsFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Mode code last taken from the arguments or a device reply; `saveMode` compares the user's
	 * choice with it to decide whether to send.
	 */
	private Integer lastCheckedMode;
	/**
	 * Compared with the selected spinner position in `saveMode`; while it is -1, any real
	 * selection counts as different.
	 */
	private int lastPos = -1;
	
	/**
	 * Mode code of the checked radio as reported by the change listener; it stays null until that
	 * listener runs.
	 */
	private Integer checkedMode;
	
	private CustomSpinner powerSaveSpinner;
	private RadioGroup routingRadios;
	private boolean showPowerSave = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup entry = (ViewGroup) inflater.inflate(R.layout.fragment_ret_old_routing_options,
														container,
														false);
		
		ViewHelper.setupFocusHack(entry);
		
		routingRadios = (RadioGroup) entry.findViewById(R.id.rCtrl_radio_group);
		powerSaveSpinner = (CustomSpinner) entry.findViewById(R.id.power_save_spinner);
		setupUI(entry);
		setHasOptionsMenu(true);				
		
		return entry;
	}
	
	@SuppressWarnings("unchecked")
	private void setupUI(ViewGroup entry) {
		Bundle args = getArguments();
		if (args != null) {
			int showMode = args.getInt("routingMode", -1);
			
			if (showMode != -1) {
				// The argument value is shifted right eight bits and offset by four before lookup,
				// unlike the reply code in `messageReceived`, which is used as is.
				showMode = (showMode >> 8) + 4;
				Integer index = RPRoutingMode.radioIndexForRoutingMode(showMode);
				
				if (index != null) {
					lastCheckedMode = showMode;
					// The radio is checked before the listener is attached, so `checkedMode` is
					// set here along with `lastCheckedMode`.
					checkedMode = showMode;
					routingRadios.check(index);
				}
			}
			
			showPowerSave = args.getBoolean("retPowerSave", true);
		}
		
		// `RadioGroup.check` also invokes this listener when the selection changes. Replies
		// therefore update `checkedMode` to the same code as `lastCheckedMode`, and that alone
		// triggers no save.
		routingRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				checkedMode = RPRoutingMode.routingModeForRadioIndex(checkedId);
				
				logger.debug("Checked mode: {}", checkedMode);
				
				valueChangedSupport.fire(true);
			}
		});
		
		// The title is hidden together with the spinner.
		powerSaveSpinner.setVisibility(showPowerSave ? View.VISIBLE : View.GONE);
		entry.findViewById(R.id.power_save_title).setVisibility(showPowerSave ? View.VISIBLE : View.GONE);
		
		// With power save hidden the spinner gets no adapter; `messageReceived` and `saveMode`
		// both check `showPowerSave` before touching it.
		if (!showPowerSave) return;
		
		// Titles are added in enum declaration order, so adapter positions follow that order.
		PowerSave states[] = PowerSave.values();
		List<String> titles = new ArrayList<String>();
		
		for (PowerSave state : states)
			titles.add(state.title);
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
				R.layout.spinner_dropdown_item_style_selvonix_white_large_font, titles.toArray(new String[0]));
	    
		powerSaveSpinner.setAdapter(dataAdapter);
		
		powerSaveSpinner.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A finished touch marks the next selection as a user choice. Returning false
				// leaves the spinner to handle the touch normally.
				if (event.getAction() == MotionEvent.ACTION_UP)
					valueChanging = true;
				
				return false;
			}
		});
		
		powerSaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A selection counts as a change only after a user touch. A selection made by
				// code, such as `setSelection` in `messageReceived`, only clears the flag.
				if (position != -1 && valueChanging)
					valueChangedSupport.fire(true);
				else
					valueChanging = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				valueChanging = false;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// State is requested on every resume, not only on first creation.
		sendMessage();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
			saveValue();
			return true;
		case R.id.action_refresh:
			sendMessages(true);
			// Clearing `valueChanged` lets the refresh reply be applied instead of dropped.
			valueChanged = false;
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(EMSMessage msg) {
		Map<String, Object> data = getMainActivity().parseMessage(msg);
		if (data == null) return;

		if (valueChanged || valueChanging)
			return;
		
		// Change reporting is off while the controls are set from the reply; the radio listener
		// still runs but its change report is made while reporting is off.
		valueChangedSupport.setEnabled(false);
		
		Object mode = data.get("value");
		
		if (mode != null) {
			try {
				int code = Integer.parseInt((String)mode);
				int index = RPRoutingMode.radioIndexForRoutingMode(code);
				lastCheckedMode = code;
				routingRadios.check(index);
			} catch (Exception e) {}
		}
		
		Object powerSave = data.get("POWER_SAVE");
		if (showPowerSave && powerSave != null) {
			try {
				// The numeric code is looked up as an enum constant, and its title gives the
				// adapter position; unknown codes leave the spinner as it was. Parse and cast
				// failures are ignored.
				int powerSaveVal = Integer.parseInt((String)powerSave);				
				PowerSave savePower = PowerSave.stateForValue(powerSaveVal);
				
				if (savePower != null) {
					ArrayAdapter<String> adapter = (ArrayAdapter<String>) powerSaveSpinner.getAdapter();
					
					int index = adapter.getPosition(savePower.title);
					
					powerSaveSpinner.setSelection(index);
					lastPos = index;
				}
			} catch (Exception e) {}
		}
		
		valueChangedSupport.setEnabled(true);
	}
	
	@Override
	public void sendMessage() {
		EMSMessage msg = getMainActivity().createMessage("return_path_routing_mode_control");
		getMainActivity().sendMessage(msg, this);
	}
	
	/**
	 * Worked case: the device reports 2, so `lastCheckedMode` and `checkedMode` are both 2. The
	 * user picks the separate manual radio, `checkedMode` becomes 4, and the two differ, so {
	 * "data": 4 } is sent. The power-save save follows the same pattern and the fragment closes
	 * either way.
	 */
	public void saveMode() {
		if (ObjectUtils.notEqual(checkedMode, lastCheckedMode)) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("data", checkedMode );
			EMSMessage msg = getMainActivity().createMessage("return_path_routing_mode_control_save", data);
			if (msg != null)
				getMainActivity().sendMessage(msg);
		}
		
		if (showPowerSave) {
			int pos = powerSaveSpinner.getSelectedItemPosition();
			
			if (pos != -1 && pos != lastPos) {
				Map<String, Object> data = new HashMap<String, Object>();
				// The selected title is mapped back to its code, for example "RF stages" to 2.
				data.put("data", PowerSave.stateForTitle((String)powerSaveSpinner.getSelectedItem()).value);
				EMSMessage msg2 = getMainActivity().createMessage("return_path_power_save_mode_save", data);
				if (msg2 != null)
					getMainActivity().sendMessage(msg2);
			}
		}
		close();
	}
	
	@Override
	public void saveValue() {
		saveMode();
	}
	
	@Override
	public void setSaveValueChangedListener(
			SaveValueChangedListener changedListener) {
		// Passes the listener into `valueChangedSupport`, whose `fire` calls report the changes
		// made on this screen.
		valueChangedSupport.setListener(changedListener);
	}
	
	@Override
	public boolean ExitBlockTask() {
		return false;
	}
	
	@Override
	public boolean OnBackPressExit() {
		return true;
	}
	
	/**
	 * Pairs each radio button id with its routing mode code. The two static maps give lookups in
	 * both directions, for example the separate automatic radio to 3 and 3 back to that radio's
	 * id.
	 */
	public enum RPRoutingMode {
		MODE_1(R.id.separate_mode, 1),
		MODE_2(R.id.combined_mode, 2),
		MODE_3(R.id.separate_automatic_mode, 3),
		MODE_4(R.id.separate_manual_mode, 4);

		private static final HashMap<Integer, Integer> radioValueMap = new HashMap<Integer, Integer>();
		private static final HashMap<Integer, Integer> codeValueMap = new HashMap<Integer, Integer>();

		static {
			for (int i = 0; i < RPRoutingMode.values().length; i++) {
				RPRoutingMode mode = RPRoutingMode.values()[i];
				radioValueMap.put(mode.radioId, mode.mode);
				codeValueMap.put(mode.mode, mode.radioId);
			}
		}

		public final int radioId;
		public final int mode;

		RPRoutingMode(int id, int value) {
			radioId = id;
			mode = value;
		}

		public static int routingModeForRadioIndex(int index) {
			return radioValueMap.get(index);
		}

		public static int radioIndexForRoutingMode(int mode) {
			return codeValueMap.get(mode);
		}
	}
	
	/**
	 * Each spinner title is paired with the numeric code exchanged with the device; the title is
	 * both the visible text and the key for lookups.
	 */
	private enum PowerSave {
		DISABLED("Disabled", 1),
		RF_STAGES("RF stages", 2),
		RF_LASER_1("RF + laser 1", 3),
		RF_LASER_2("RF + laser 2", 4);
		
		public final String title;
		public final int value;
		
		PowerSave(final String title, final int value) {
			this.title = title;
			this.value = value;
		}
		
		private static final HashMap<String, PowerSave> titleStateMap = new HashMap<String, RetOldRoutingOptionsFragment.PowerSave>();
		private static final HashMap<Integer, PowerSave> valueStateMap = new HashMap<Integer, RetOldRoutingOptionsFragment.PowerSave>();
		
		static {
			for (PowerSave state : PowerSave.values()) {
				titleStateMap.put(state.title, state);
				valueStateMap.put(state.value, state);
			}
		}
		
		/**
		 * Returns null for a title or code not declared above.
		 */
		public static PowerSave stateForTitle(final String title) {
			return titleStateMap.get(title);
		}
		
		public static PowerSave stateForValue(final int value) {
			return valueStateMap.get(value);
		}
	}
}
