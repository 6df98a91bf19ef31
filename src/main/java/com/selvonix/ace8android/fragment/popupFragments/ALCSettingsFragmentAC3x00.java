/*
 * The AC3x00 variant of the ALC settings screen works in one of two layouts, chosen by the
 * UISettings messaging style. In ACE style, a single checkbox stands for ALSC versus MANUAL using
 * AdjustmentMode values. Otherwise, a radio group offers three AdjustmentModeAC3x00 modes. setupUI
 * records the choice in bACE, and messageReceived and saveValue follow it. Both layouts use only
 * the "fp_adjustment_mode" request and its "_save" message, and the reply to a save is matched by
 * app id before the fragment is popped.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.AdjustmentModeAC3x00;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

public class ALCSettingsFragmentAC3x00 extends BaseAdjustmentFragment implements CommunicatingElement, OnBackPressedExtra {

	private RadioGroup mALCModeGroup;
	private CheckBox chkALSCEnabled;
	protected FPAdjustmentMode mLastCheckedMode;
	protected FPAdjustmentMode mCheckedMode;
	
	/**
	 * -1 means no save is pending; otherwise it holds the app id of the save message, compared as
	 * an int with each reply.
	 */
	private int mSaveAppId = -1;

	/**
	 * Set only in setupUI; when true, the checkbox and AdjustmentMode are used instead of the
	 * radio group and AdjustmentModeAC3x00.
	 */
	private boolean bACE = false;

	/**
	 * Links each radio id to an AdjustmentModeAC3x00 value in both directions, and reuses the
	 * radio ids of the generic layout.
	 */
	public enum FPAdjustmentMode {
		ALSC     (R.id.radio_alc_olc, AdjustmentModeAC3x00.ALSC),
		INT_MANUAL  (R.id.radio_olc, AdjustmentModeAC3x00.INT_MANUAL),
		MANUAL      (R.id.radio_manual, AdjustmentModeAC3x00.MANUAL);

		private final static HashMap<Integer, FPAdjustmentMode> radioValueMap = new HashMap<Integer, FPAdjustmentMode>();
		private final static HashMap<AdjustmentModeAC3x00, FPAdjustmentMode> modeValueMap = new HashMap<AdjustmentModeAC3x00, FPAdjustmentMode>();
		static {
			for (int i = 0; i < FPAdjustmentMode.values().length; ++i) {
				FPAdjustmentMode mode = FPAdjustmentMode.values()[i];
				radioValueMap.put(mode.radioId, mode);
				modeValueMap.put(mode.mode, mode);
			}
		}
		
		public final int radioId;
		public final AdjustmentModeAC3x00 mode;
		FPAdjustmentMode(int radioId, AdjustmentModeAC3x00 mode) {
			this.radioId = radioId;
			this.mode = mode;
		}
		
		public static FPAdjustmentMode adjustmentModeForRadioIndex(int index) {
			return radioValueMap.get(index);
		}

		public static FPAdjustmentMode adjustmentModeForMode(AdjustmentModeAC3x00 mode) {
			return modeValueMap.get(mode);
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_alc_settings_ac3x00, container, false);
		mALCModeGroup = (RadioGroup)root.findViewById(R.id.alc_adjustment_mode_group);
		chkALSCEnabled = (CheckBox)root.findViewById(R.id.checkbox_ALSC);

		// ACE style hides the radio group and shows the checkbox; setupUI repeats this and
		// attaches the matching listener.
		if(UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) {
			mALCModeGroup.setVisibility(View.GONE);
			chkALSCEnabled.setVisibility(View.VISIBLE);
		}

		setHasOptionsMenu(true);
		setupUI();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		sendMessage();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = true;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Clearing the edit flag before refreshing lets messageReceived overwrite the
                // controls with device values, which discards unsaved edits.
                mValueChanged = false;
                sendMessages(true);
                break;

			case R.id.action_save:
				Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG)
						.show();
				saveValues();
                break;
			default:
				bHandled = super.onOptionsItemSelected(item);
				break;
		}

		return bHandled;
	}

	private void setupUI() {

        int nInitialMode = -1;
        Bundle args = getArguments();
        if (args != null) {
            nInitialMode = args.getInt("adjustmentMode", -1);
        }

		if(UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) {

			mALCModeGroup.setVisibility(View.GONE);
			chkALSCEnabled.setVisibility(View.VISIBLE);

			if(nInitialMode != -1) {
				// The checkbox is checked only when the initial value equals ALSC's integer; any
				// other value unchecks it.
				chkALSCEnabled.setChecked(nInitialMode == AdjustmentMode.ALSC.enumerationValue());
				chkALSCEnabled.setEnabled(true);
			}

			// The listener is attached after the initial state is set, so that state is not
			// reported as an edit.
			chkALSCEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					valueChangedSupport.fire(true);
				}
			});

			bACE = true;
		} else {
			if ( nInitialMode != -1) {
				for (AdjustmentModeAC3x00 mode : AdjustmentModeAC3x00.values()) {
					if(mode.enumerationValue() == nInitialMode) {
						// The mode is matched by enumerationValue, and it becomes both the
						// baseline and the selection.
						mLastCheckedMode = mCheckedMode = FPAdjustmentMode.adjustmentModeForMode(mode);
						mALCModeGroup.check(mCheckedMode.radioId);
						break;
					}
				}
			}

			mALCModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mCheckedMode = FPAdjustmentMode.adjustmentModeForRadioIndex(checkedId);
					// Fires false when the selection returns to the loaded mode.
					valueChangedSupport.fire(mLastCheckedMode != mCheckedMode);
				}
			});
		}
	}

	public void messageReceived(EMSMessage message) {
		Map<String, Object> parameters = getMainActivity().parseMessage(message);
		if (mSaveAppId == message.getAppId()) {
			mSaveAppId = -1;
			Toast.makeText(getActivity(), "Settings saved.", Toast.LENGTH_SHORT).show();
			// The confirmed selection becomes the baseline for later change checks.
			mLastCheckedMode = mCheckedMode;
			((MainActivity) getActivity()).popFragment();
		} else if (!mValueChanged) {

			if(bACE) {
				// In ACE style the reply's "value" is read as an AdjustmentMode, and only ALSC
				// checks the box.
				AdjustmentMode mode = (AdjustmentMode) parameters.get("value");

				if (mode != null) {
					chkALSCEnabled.setEnabled(true);
					chkALSCEnabled.setChecked(mode == AdjustmentMode.ALSC);
				}
			} else {
				// A missing or unknown AdjustmentModeAC3x00 gives null and leaves the radios
				// unchanged.
				FPAdjustmentMode mode = FPAdjustmentMode.adjustmentModeForMode((AdjustmentModeAC3x00) parameters.get("value"));

				if (mode != null) {
					// Both fields are set before check(), so the listener it triggers sees them
					// equal and fires false.
					mCheckedMode = mLastCheckedMode = mode;
					mALCModeGroup.check(mCheckedMode.radioId);
				}
			}
		}
	}

	public void sendMessage() {
		EMSMessage msg = getMainActivity().createMessage("fp_adjustment_mode");
		getMainActivity().sendMessage(msg, this);
	}
	
	@Override
	public void saveValue() {
		Map<String, Object> params = new HashMap<String, Object>();

		if(bACE) {
			// The checkbox is saved as ALSC's integer when checked and as MANUAL's integer when
			// unchecked.
			params.put("data", chkALSCEnabled.isChecked() ? AdjustmentMode.ALSC.enumerationValue() : AdjustmentMode.MANUAL.enumerationValue());
		} else  {
			params.put("data", mCheckedMode.mode.enumerationValue());
		}

		EMSMessage message = getMainActivity().createMessage("fp_adjustment_mode_save", params);
		// The id is kept so that messageReceived can tell the save reply apart from refresh
		// replies.
		mSaveAppId = message.getAppId();
		getMainActivity().sendMessage(message, this);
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
