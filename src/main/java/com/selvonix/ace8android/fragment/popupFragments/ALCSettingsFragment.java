/*
 * Shows the front-panel ALC adjustment mode as three radio buttons plus a power-save checkbox,
 * loads the current values from the device and writes edits back. onCreateView finds the views and
 * calls setupUI, which applies an optional initial mode from the arguments and then attaches
 * listeners that report edits through valueChangedSupport. Each onResume calls sendMessage, which
 * requests "fp_settings" or falls back to "fp_adjustment_mode" and records which format is in use.
 * messageReceived either recognises the reply to a pending save and closes the fragment, or fills
 * the controls from the reply while there are no unsaved edits. saveValue needs sendMessage to
 * have run first, because it builds its message name from strMessageName.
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

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

public class ALCSettingsFragment extends BaseAdjustmentFragment implements CommunicatingElement, OnBackPressedExtra {

	private RadioGroup mALCModeGroup;


    private CheckBox chkPowerSave;

	/**
	 * mLastCheckedMode is the baseline last loaded from the device or confirmed by a save, and
	 * mCheckedMode is the current radio selection; comparing the two decides whether a radio
	 * change counts as an edit.
	 */
	protected FPAdjustmentMode mLastCheckedMode;
	protected FPAdjustmentMode mCheckedMode;
	/**
	 * App id of the outstanding save message; null means no save is pending.
	 */
	private Integer mSaveAppId;

	/**
	 * Set to false by sendMessage when "fp_settings" cannot be created; it selects the parameter
	 * names used in messageReceived and saveValue.
	 */
	private boolean bUseNewSettings = true;
	/**
	 * Stays null until sendMessage runs; saveValue appends "_save" to it, so "fp_settings" becomes
	 * "fp_settings_save".
	 */
	private String strMessageName = null;
	
	/**
	 * Links each radio button id to its protocol AdjustmentMode, with a lookup table for each
	 * direction.
	 */
	public enum FPAdjustmentMode {
		ALC_OLC     (R.id.radio_alc_olc, AdjustmentMode.ALC_OLC),
		OLC         (R.id.radio_olc, AdjustmentMode.OLC),
		MANUAL      (R.id.radio_manual, AdjustmentMode.MANUAL);

		private final static HashMap<Integer, FPAdjustmentMode> radioValueMap = new HashMap<Integer, FPAdjustmentMode>();
		private final static HashMap<AdjustmentMode, FPAdjustmentMode> modeValueMap = new HashMap<AdjustmentMode, FPAdjustmentMode>();
		static {
			// The static block fills both tables once, when the enum class is initialised.
			for (int i = 0; i < FPAdjustmentMode.values().length; ++i) {
				FPAdjustmentMode mode = FPAdjustmentMode.values()[i];
				radioValueMap.put(mode.radioId, mode);
				modeValueMap.put(mode.mode, mode);
			}
		}

		public final int radioId;
		public final AdjustmentMode mode;
		FPAdjustmentMode(int radioId, AdjustmentMode mode) {
			this.radioId = radioId;
			this.mode = mode;
		}

		/**
		 * Returns null for an id with no constant, such as the -1 that RadioGroup reports when its
		 * selection is cleared.
		 */
		public static FPAdjustmentMode adjustmentModeForRadioIndex(int index) {
			return radioValueMap.get(index);
		}

		public static FPAdjustmentMode adjustmentModeForMode(AdjustmentMode mode) {
			return modeValueMap.get(mode);
		}

	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alc_settings, container, false);
        mALCModeGroup = (RadioGroup) root.findViewById(R.id.alc_adjustment_mode_group);
        chkPowerSave = (CheckBox) root.findViewById(R.id.checkbox_powersave);
        // Needed so that onOptionsItemSelected receives the refresh and save actions.
        setHasOptionsMenu(true);
        // setupUI runs after the views are found because it checks radios and attaches listeners
        // to them.
        setupUI();
        return root;
    }

	public void onResume() {
		super.onResume();

		// The current settings are requested again every time the fragment resumes.
		sendMessage();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = true;

        switch (item.getItemId()) {
            case R.id.action_refresh:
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

        Bundle args = getArguments();
        if (args != null) {
            // -1 means no initial mode was passed; otherwise the integer is matched against each
            // mode's enumerationValue.
            int nInitialValue = args.getInt("adjustmentMode", -1);

            if (nInitialValue != -1) {
                for (AdjustmentMode mode : AdjustmentMode.values()) {
                    if (mode.enumerationValue() == nInitialValue) {
                        // This runs before the listeners are attached, so checking the initial
                        // radio is not reported as an edit.
                        HandleAdjustmentMode(mode);
                        break;
                    }
                }
            }
        }

        chkPowerSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle counts as an edit, even one that restores the loaded value.
				valueChangedSupport.fire(true);
			}
		});
		mALCModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mCheckedMode = FPAdjustmentMode.adjustmentModeForRadioIndex(checkedId);
				// Reports false when the user returns to the loaded mode; for example, moving OLC
				// to MANUAL and back to OLC ends with fire(false).
				valueChangedSupport.fire(mCheckedMode != mLastCheckedMode);
			}
		});

	}

	public void messageReceived(EMSMessage message) {

		Map<String, Object> parameters = getMainActivity().parseMessage(message);
		// A reply whose app id matches the pending save confirms it; the current selection becomes
		// the new baseline before the fragment is popped.
		if (mSaveAppId != null && mSaveAppId.equals(message.getAppId())) {
			mSaveAppId = null;
			Toast.makeText(getActivity(), "Settings mode.", Toast.LENGTH_SHORT).show();
			mLastCheckedMode = mCheckedMode;
			getMainActivity().popFragment();

		} else if (!mValueChanged) {
			// Reporting is switched off while the controls are set from the reply, so these
			// programmatic updates are not recorded as user edits.
			valueChangedSupport.setEnabled(false);

            // The old message carries the mode under "value" and the new one under "ADJ_MODE".
            String strMessageParameter = "value";

            if (bUseNewSettings) {
                strMessageParameter = "ADJ_MODE";

                PerformanceMode powerSaveMode = (PerformanceMode) parameters.get("POWER_SAVE");
                // The checkbox is updated and enabled only when the reply contains POWER_SAVE.
                if (powerSaveMode != null) {
                    chkPowerSave.setChecked(powerSaveMode == PerformanceMode.POWERSAVE);
                    chkPowerSave.setEnabled(true);
                }
            }

            AdjustmentMode mode = (AdjustmentMode) parameters.get(strMessageParameter);
            // A missing or unmatched mode leaves the radios unchanged.
            HandleAdjustmentMode(mode);

			valueChangedSupport.setEnabled(true);
		}
	}

    private void HandleAdjustmentMode(AdjustmentMode mode) {

        // Modes without a matching radio button are ignored
        FPAdjustmentMode initialMode = FPAdjustmentMode.adjustmentModeForMode(mode);
        if (initialMode != null) {

            // Setting the baseline and the selection to the same mode before check() makes the
            // resulting listener call fire false.
            mLastCheckedMode = mCheckedMode = initialMode;
            mALCModeGroup.check(mCheckedMode.radioId);

            if (mLastCheckedMode != null) {
                // Every child of the group is enabled once a mode is known.
                for (int i = 0; i < mALCModeGroup.getChildCount(); i++) {
                    View child = mALCModeGroup.getChildAt(i);
                    child.setEnabled(true);
                }
            }
        }
    }

	public void sendMessage() {

        strMessageName = "fp_settings";

        /*
			If the fp_settings message is not available
			we fall back to the old fp_adjustment_mode message.
		*/
        EMSMessage msg = getMainActivity().createMessage(strMessageName);
        if (msg == null) {
            strMessageName = "fp_adjustment_mode";
            msg = getMainActivity().createMessage(strMessageName);
            bUseNewSettings = false;
        } else {
            // The power-save checkbox appears only with the new message, because the old save
            // format has no field for it.
            chkPowerSave.setVisibility(View.VISIBLE);
        }

        getMainActivity().sendMessage(msg, this);
	}
	
	@Override
	public void saveValue() {
        // Nothing is saved until a request has been sent and a mode is selected.
        if (strMessageName != null && mCheckedMode != null) {
            Map<String, Object> params = new HashMap<String, Object>();

            if (bUseNewSettings) {
				params.put("ADJ_MODE", mCheckedMode.mode);
                // A checked box is saved as POWERSAVE and an unchecked one as HIGH.
                params.put("POWER_SAVE", chkPowerSave.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH );
            } else {
                // The old format sends only the mode's integer value under "data".
                params.put("data", mCheckedMode.mode.enumerationValue());
            }

            EMSMessage message = getMainActivity().createMessage(strMessageName + "_save", params);
            // The id is recorded so that messageReceived can recognise the reply to this save.
            mSaveAppId = message.getAppId();
            getMainActivity().sendMessage(message, this);
		}
	}	

	@Override
	public boolean OnBackPressExit() {
		// Fixed answers to the OnBackPressedExtra queries: true here and false from ExitBlockTask,
		// whatever the unsaved state.
		return true;
	}

	@Override
	public boolean ExitBlockTask() {
		return false;
	}
}
