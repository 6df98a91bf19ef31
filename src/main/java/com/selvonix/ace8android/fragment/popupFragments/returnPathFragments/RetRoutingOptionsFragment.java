/*
 * Presents a popup for choosing the return path routing mode and the TX2-to-TX1 and TX4-to-TX3
 * split options, then sends them back to the device. The initial radio selection comes from the
 * "routingMode" fragment argument, and later from the reply to the fetch message sent by
 * sendMessage. Each view is tagged with its parameter key. When the base class asks, appendChange
 * turns a tag into a value for the save message named by getMainSetMessageName. A reply to the
 * save closes the popup.
 */
package com.selvonix.ace8android.fragment.popupFragments.returnPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.AdjustmentPopupFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.routingViews.Split;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetRoutingOptionsFragment extends AdjustmentPopupFragment implements OnBackPressedExtra {
	private static final Logger logger = LoggerFactory.getLogger(RetRoutingOptionsFragment.class);

	/**
	 * The first name fetches the current values and the second saves them.
	 */
	private static final String MESSAGE_NAME = "return_path_routing_mode_control";
	private static final String SAVE_MESSAGE_NAME = "return_path_routing_mode_control_save";

	/**
	 * These tags are the keys in the parsed reply map and in the save map.
	 */
	private static final String PARAM_MODE = "MODE";
	private static final String PARAM_SPLIT = "SPLIT";

	private RadioGroup routingRadioGroup;
	private CheckBox chkSplitTx2toTx1;
	private CheckBox chkSplitTx4toTx3;

	/**
	 * Pairs each radio button id with the device mode code, which runs from 0x5 for MODE_1 to 0x10
	 * for MODE_12. The static block fills one map for each lookup direction.
	 */
	public enum RPRoutingMode {
		MODE_1(R.id.routing_mode5, 0x5),
		MODE_2(R.id.routing_mode6, 0x6),
		MODE_3(R.id.routing_mode7, 0x7),
		MODE_4(R.id.routing_mode8, 0x8),
		MODE_5(R.id.routing_mode9, 0x9),
		MODE_6(R.id.routing_mode10, 0xA),
		MODE_7(R.id.routing_mode11, 0xB),
		MODE_8(R.id.routing_mode12, 0xC),
		MODE_9(R.id.routing_mode13, 0xD),
		MODE_10(R.id.routing_mode14, 0xE),
		MODE_11(R.id.routing_mode15, 0xF),
		MODE_12(R.id.routing_mode16, 0x10),
		;

		public final int radioId;
		public final int mode;
		private static final HashMap<Integer, Integer> radioValueMap = new HashMap<>();
		private static final HashMap<Integer, Integer> codeValueMap = new HashMap<>();
		static {
			for(int i = 0; i < values().length; i++) {
				RPRoutingMode rt = values()[i];
				radioValueMap.put(rt.radioId, rt.mode);
				codeValueMap.put(rt.mode, rt.radioId);
			}
		}

		private RPRoutingMode(int radioId, int mode) {
			this.radioId = radioId;
			this.mode = mode;
		}

		/**
		 * Returns null for an id not in the table, such as -1, which
		 * RadioGroup.getCheckedRadioButtonId returns when nothing is checked; that null is then
		 * put into the save map.
		 */
		public static Integer routingModeForRadioIndex(Integer radioIndex) {
			return radioValueMap.get(radioIndex);
		}

		/**
		 * Returns null for any code outside 5 to 16.
		 */
		public static Integer radioIndexForRoutingMode(Integer routingMode) {
			return codeValueMap.get(routingMode);

		}
	}

	/**
	 * A null mode leaves the "routingMode" argument out, so setupUI preselects nothing.
	 */
	public static RetRoutingOptionsFragment newInstance(Integer mode) {
		Bundle args = new Bundle();
		if(mode != null) {
			args.putInt("routingMode", mode);
		}
		RetRoutingOptionsFragment fragment = new RetRoutingOptionsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_ret_routing_options, container, false);
		ViewHelper.setupFocusHack(root);
		routingRadioGroup = (RadioGroup) root.findViewById(R.id.rCtrl_radio_group);
		chkSplitTx2toTx1 = (CheckBox) root.findViewById(R.id.split_tx2totx1_check);
		chkSplitTx4toTx3 = (CheckBox) root.findViewById(R.id.split_tx4totx3_check);

		// Both checkboxes share PARAM_SPLIT, so a change to either one yields a single split value
		// built from the state of both.
		routingRadioGroup.setTag(PARAM_MODE);
		chkSplitTx2toTx1.setTag(PARAM_SPLIT);
		chkSplitTx4toTx3.setTag(PARAM_SPLIT);

		setupUI(root);
		setHasOptionsMenu(true);
		return root;
	}

	private void setupUI(View root) {
		// Modes 9 and 10 are offered only when partial ACE messaging is in use.
		if(!UISettings.getSettings().usesPartialACEMessaging()) {
			View modeNine = root.findViewById(RPRoutingMode.MODE_9.radioId);
			View modeTen = root.findViewById(RPRoutingMode.MODE_10.radioId);
			modeNine.setVisibility(View.GONE);
			modeTen.setVisibility(View.GONE);
		}

		Driver ret1Driver = DriverHelper.STATION.getDriverEnum(getMainActivity().getSysConfig());
		// Modes 11 and 12 and both split options are shown only when the station driver is
		// AC9100_NEO or AC9400.
		if(!(ACDriver.AC9100_NEO.equals(ret1Driver) || ACDriver.AC9400.equals(ret1Driver))) {
			View modeEleven = root.findViewById(RPRoutingMode.MODE_11.radioId);
			View modeTwelve = root.findViewById(RPRoutingMode.MODE_12.radioId);
			modeEleven.setVisibility(View.GONE);
			modeTwelve.setVisibility(View.GONE);
			chkSplitTx2toTx1.setVisibility(View.GONE);
			chkSplitTx4toTx3.setVisibility(View.GONE);

		}

		Bundle args = this.getArguments();
		if(args != null) {
			int tmpMode = args.getInt("routingMode", -1);
			if(tmpMode != -1) {
				// The argument is shifted right by 8 and then offset by 4: 0x100 gives 1+4=5,
				// which selects MODE_1, and 0x300 gives 7, which selects MODE_3. Any result
				// outside 5 to 16 clears the group.
				int routingMode = (tmpMode>>8) + 4;
				setRadioChecked(routingMode);
			}
		}

		// The listeners are attached only after the preselection, so that checking a radio from
		// the arguments is not reported as a user change.
		this.routingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onViewValueChanged(group);
			}
		});

		this.chkSplitTx2toTx1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onViewValueChanged(buttonView);
			}
		});

		this.chkSplitTx4toTx3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onViewValueChanged(buttonView);
			}
		});
	}

	@Override
	protected void onGetResponseReceived(EMSMessage message, int requestId) {
		Map<String, Object> map = getMainActivity().parseMessage(message);

		if(map == null) {
			return;
		}

		try {
			// Integer.decode accepts both "7" and "0x7", and either one selects MODE_3. Unlike the
			// argument path, no shift or offset is applied here. A non-numeric string throws, and
			// the catch below logs it and skips the split handling.
			String tmpMode = ObjectConvertUtils.convertInstanceOfObject(map.get(PARAM_MODE), String.class);
			if(tmpMode != null) {
				setRadioChecked(Integer.decode(tmpMode));
			}

			String tmpSplit = ObjectConvertUtils.convertInstanceOfObject(map.get(PARAM_SPLIT), String.class);
			if(tmpSplit != null) {
				Split split = Split.getSplit(Integer.decode(tmpSplit));

				// A Split that getSplit does not recognize unchecks both boxes. Split2to1And4to3
				// checks both.
				if(split != null) {
					chkSplitTx4toTx3.setChecked((split.equals(Split.Split2to1And4to3) || split.equals(Split.Split4to3)));
					chkSplitTx2toTx1.setChecked((split.equals(Split.Split2to1And4to3) || split.equals(Split.Split2to1)));
				} else {
					chkSplitTx2toTx1.setChecked(false);
					chkSplitTx4toTx3.setChecked(false);
				}

				// The split checkboxes are enabled only after a split value has been received.
				chkSplitTx2toTx1.setEnabled(true);
				chkSplitTx4toTx3.setEnabled(true);
			}

		} catch(Exception ex) {
			logger.warn("Invalid value", ex);
		}
	}

	private void setRadioChecked(Integer mode) {
		Integer radioIndex = RPRoutingMode.radioIndexForRoutingMode(mode);
		if(radioIndex != null) {
			routingRadioGroup.check(radioIndex);
		} else {
			// An unknown code clears the selection, so a stale choice is not left showing.
			routingRadioGroup.clearCheck();
		}
	}

	@Override
	protected void onSetResponseReceived(EMSMessage message, int requestId) {
		// Any set reply closes the popup, and its content is not examined.
		close();
	}

	@Override
	public void sendMessage() {
		EMSMessage ems = getMainActivity().createMessage(MESSAGE_NAME);
		getMainActivity().sendMessage(ems, this);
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
	protected String getMainSetMessageName() {
		return SAVE_MESSAGE_NAME;
	}

	@Override
	protected boolean appendChange(String tag, View view, Map<String, Object> map) {
		RadioGroup rGroup = ObjectConvertUtils.convertInstanceOfObject(view, RadioGroup.class);
		switch(tag) {
			case PARAM_MODE: {
				map.put(tag, RPRoutingMode.routingModeForRadioIndex(rGroup.getCheckedRadioButtonId()));
				return true;
			}

			case PARAM_SPLIT: {
				// The value is built from zero on each call. For example, both boxes checked gives
				// 0x10|0x4000 = 0x4010, only TX2-to-TX1 gives 0x10, and neither gives 0.
				Integer splitMode = 0x00;

				if(chkSplitTx2toTx1.isChecked()) {
					splitMode |= 0x10;
				} else {
					splitMode &= ~0x10;
				}

				if(chkSplitTx4toTx3.isChecked()) {
					splitMode |= 0x4000;
				} else {
					splitMode &= ~0x4000;
				}

				map.put(tag, splitMode);
				return true;
			}

			default:
				// Any other tag adds nothing to the map and reports false.
				return false;
		}
	}
}
