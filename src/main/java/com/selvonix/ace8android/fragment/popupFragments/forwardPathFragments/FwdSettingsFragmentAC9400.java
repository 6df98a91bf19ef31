/*
 * Shows and edits a device's forward-path settings: the adjustment mode, the power-save mode, the
 * output enable bits, and the OLC and RPD offsets. The fragment arguments, read in setupUI, decide
 * which controls are visible and which get change listeners. sendMessage asks for "fp_settings"
 * and falls back to "fp_adjustment_mode"; messageReceived then fills the controls from the parsed
 * reply while change events are muted. saveValue builds a "<name>_save" message from the same
 * shared state (strMessageName, useNewSettings, orgOutputValue, secondaryOutputControl), so a load
 * has to come first. When the device answers that save, changes are reset and the fragment is
 * popped.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.ace8android.view.commonViews.MinMaxSpinner;
import com.selvonix.ace8android.view.commonViews.PredefinedSpinner;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing CommunicatingElement lets the main activity pass replies for messages sent with
 * this fragment to messageReceived.
 */
public class FwdSettingsFragmentAC9400 extends BaseAdjustmentFragment implements CommunicatingElement,
        OnBackPressedExtra{
    /**
     * Set from the "showOnlyALC" argument. When true, a single checkbox replaces the radio group,
     * and only ALC_OLC or OLC can be saved.
     */
    private boolean showOnlyALC = false;
    private boolean showOutputSettings = false;
    private boolean show34OutputSetting = false;
    /**
     * Output bit mask last decoded from the device's OUTPUT value. sendWithOutput starts from it,
     * so bits without a visible checkbox keep their device value, and compares against it to find
     * outputs being switched off.
     */
    private Integer orgOutputValue;

    private RadioGroup alcModeGroup;
    private PredefinedSpinner spnPowerSave;
    private CheckBox chkEnableALC;
    private CheckBox chkOutput2;
    private CheckBox chkOutput3;
    private CheckBox chkOutput4;
    private CheckBox chkOutput34Enabling;

    /**
     * Raw OUTPUT value last read while the 3/4 checkbox is shown. Saving sets or clears its 0x0C
     * bits and keeps every other bit.
     */
    private short secondaryOutputControl = 0;
    /**
     * Cleared by sendMessage when only the older message exists. It then selects which parameter
     * names messageReceived reads and saveValue writes.
     */
    private boolean useNewSettings = true;

    // OLC
    private MinMaxSpinner olcOffset;
    
    // RPD
    private View rpdOffsetContainer;
    private MinMaxSpinner rpdOffset;
    
    /**
     * App id of the pending save message. A reply carrying this id ends the save instead of
     * refreshing the controls.
     */
    private Integer saveAppId;
    /**
     * Null until sendMessage runs. saveValue appends "_save" to it, and treats null as nothing to
     * save.
     */
    private String strMessageName = null;

    /**
     * Shared by the output checkboxes and the ALC checkbox, so any toggle marks the fragment as
     * changed.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            valueChangedSupport.fire(true);
        }
    };

    /**
     * Reports true to setValueChanging while a spinner's list is open and false once it closes.
     */
    private final CustomSpinner.OnStateChangedListener onStateChangedListener = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean opened) {
            setValueChanging(opened);
        }
    };

    private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view1, int i, long l) {
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_ac9400, container, false);
        ViewHelper.setupFocusHack(v);
       
		// Needed so that onOptionsItemSelected receives the refresh and save menu items.
		setHasOptionsMenu(true);
		alcModeGroup = (RadioGroup) v.findViewById(R.id.alc_adjustment_mode_group);
        spnPowerSave = (PredefinedSpinner) v.findViewById(R.id.power_save_spinner);
        chkEnableALC = (CheckBox) v.findViewById(R.id.checkbox_ALC);
        chkOutput2 = (CheckBox) v.findViewById(R.id.checkbox_output_2);
        chkOutput3 = (CheckBox) v.findViewById(R.id.checkbox_output_3);
        chkOutput4 = (CheckBox) v.findViewById(R.id.checkbox_output_4);
        chkOutput34Enabling = (CheckBox) v.findViewById(R.id.checkbox_output_34);
        
        // Both offset spinners start disabled and are enabled only when a reply supplies their
        // values; saveValue sends only enabled offsets. The null checks allow layouts that lack
        // these views.
        olcOffset = (MinMaxSpinner) v.findViewById(R.id.olc_offset_spinner);
        if (olcOffset != null) {
            olcOffset.setEnabled(false);
            olcOffset.setOnItemSelectedExListener(onItemSelectedListener);
            olcOffset.setOnStateListener(onStateChangedListener);
        }

        // The RPD container is made visible only in messageReceived, and only for a qualifying
        // driver.
        rpdOffsetContainer = v.findViewById(R.id.rpd_offset_container);
        rpdOffset = (MinMaxSpinner) v.findViewById(R.id.rpd_offset_spinner);
        if (rpdOffset != null) {
            rpdOffset.setEnabled(false);
            rpdOffset.setOnItemSelectedExListener(onItemSelectedListener);
            rpdOffset.setOnStateListener(onStateChangedListener);
        }

        // Must run after the views above are bound, because setupUI reads and wires them.
        setupUI();
        return v;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Asks the device for the current values again.
			sendMessages(true);
			return true;
        case R.id.action_save:
            Toast.makeText(getMainActivity(), "Saving" , Toast.LENGTH_LONG).show();
            saveValues();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    private void setupUI () {
        // Without arguments the defaults apply: the radio group is used and no output checkboxes
        // are made visible.
        Bundle extras = getArguments();
        if ( extras != null ){
            // -1 marks a missing "adjustmentMode" argument. A given mode is shown before any reply
            // arrives, using whatever showOnlyALC holds at this point.
            int i = extras.getInt("adjustmentMode",-1);
            if (i!=-1){
                AdjustmentMode mode = AdjustmentMode.getAdjustmentModeFromInt(i);
                if (mode != null )
                    HandleAdjustmentMode(mode);
            }
            showOnlyALC = extras.getBoolean("showOnlyALC", false);
            if ( showOnlyALC ){
                alcModeGroup.setVisibility(View.GONE);
                chkEnableALC.setVisibility(View.VISIBLE);
            }

            showOutputSettings = extras.getBoolean("showOutputSettings", false);
            // Holds one flag per output, with index 0 for output 1. isOutputControllable treats a
            // null array or a short array as "controllable".
            boolean[] controllableOutputs = extras.getBooleanArray("controlOutputs");
            if ( showOutputSettings ){
                // For example, {true,false,true} hides output 2 (index 1) and shows output 3
                // (index 2). Output 4 is shown because index 3 is past the end of the array.
                chkOutput2.setVisibility( isOutputControllable(controllableOutputs, 2) ? CheckBox.VISIBLE : CheckBox.GONE );
                chkOutput3.setVisibility( isOutputControllable(controllableOutputs, 3) ? CheckBox.VISIBLE : CheckBox.GONE );
                chkOutput4.setVisibility( isOutputControllable(controllableOutputs, 4) ? CheckBox.VISIBLE : CheckBox.GONE );
                
                chkOutput2.setOnCheckedChangeListener(onCheckedChangeListener);
                chkOutput3.setOnCheckedChangeListener(onCheckedChangeListener);
                chkOutput4.setOnCheckedChangeListener(onCheckedChangeListener);
            }
            show34OutputSetting = extras.getBoolean("output34Enabling", false);
            if ( show34OutputSetting){
                chkOutput34Enabling.setVisibility(CheckBox.VISIBLE);
                chkOutput34Enabling.setOnCheckedChangeListener(onCheckedChangeListener);
            }

        }

        // Power save is always wired, whatever the arguments say.
        spnPowerSave.setOnItemSelectedExListener(onItemSelectedListener);
        spnPowerSave.setOnStateListener(onStateChangedListener);
        // Only the control that setupUI chose to show gets a listener: the checkbox when
        // showOnlyALC is set, the radio group otherwise.
        if (showOnlyALC){
            chkEnableALC.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        else
            alcModeGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    valueChangedSupport.fire(true);
                }
            } );

    }

    /**
     * Converts the 1-based output number to an array index. A null array or an index past its end
     * counts as controllable, so the checkbox stays visible.
     */
    private boolean isOutputControllable( boolean[] outputs, int outputNumber){
        if ( outputs == null)
            return true;
        outputNumber--; // controllableOutputs index is zero-based
        if ( outputNumber >= outputs.length )
            return true;
        else
            return outputs[outputNumber];
    }

    @Override
	public void messageReceived(EMSMessage message) {
		Map<String, Object> parameters = getMainActivity().parseMessage(message);
        // A reply to our own save message ends the edit: the changed flag is cleared and the
        // fragment closes.
        if( (saveAppId!=null) && saveAppId.equals(message.getAppId()) ){
            saveAppId = null;
            resetChanged();
            getMainActivity().popFragment();
        }
		else if (!valueChanged && parameters != null) {
            // Change events are muted while controls are set from code, so filling them does not
            // mark the fragment changed. They are re-enabled at the end of this block.
            valueChangedSupport.setEnabled(false);

            // The newer message reports ADJ_MODE, POWER_SAVE and OUTPUT. The older message reports
            // only the mode under "value".
            if ( useNewSettings ){
                HandleAdjustmentMode( ObjectConvertUtils.convertInstanceOfObject(parameters.get("ADJ_MODE"), AdjustmentMode.class) );
                HandlePowerSave( ObjectConvertUtils.convertInstanceOfObject( parameters.get("POWER_SAVE"), PerformanceMode.class ) );
                if ( showOutputSettings)
                    HandleOutput((String) parameters.get("OUTPUT"));
            }
            else
                HandleAdjustmentMode( ObjectConvertUtils.convertInstanceOfObject(parameters.get("value"), AdjustmentMode.class) );
            // The 3/4 checkbox is checked only when both bits 0x04 and 0x08 are set. For example,
            // 0x0E gives checked and 0x06 gives unchecked.
            if ( show34OutputSetting ){
                chkOutput34Enabling.setEnabled(true);
                Short tmp =  StringUtils.numberValueOf(parameters.get("OUTPUT"),Short.class);
                if ( tmp!=null ){
                    secondaryOutputControl = tmp.shortValue();
                    boolean oEnabled = ((secondaryOutputControl&0x0C)==0x0C);
                    chkOutput34Enabling.setChecked(oEnabled);
                }

            }

            // The OLC spinner stays disabled until a reply carries OLC_OFFSET, and so does not get
            // saved before then.
            if ( olcOffset != null ){
                Short v = StringUtils.numberValueOf(parameters.get("OLC_OFFSET"), Short.class);
                if (v != null) {
                    olcOffset.setEnabled(true);
                    olcOffset.setSelectionByValue(v.shortValue());
                }
            }
            
            // The RPD offset is shown for RPD drivers other than USTxCommOnly. The spinner is set
            // up and enabled only when all four range and value fields are present.
            if ( rpdOffsetContainer != null && rpdOffset != null ){
                Short driver = StringUtils.numberValueOf(parameters.get("RPD_DRIVER"), Short.class);
                if (driver != null && isDriverOk(ACDriver.getDriverFromCode((int) driver.shortValue())) ) {
                    if ( rpdOffsetContainer.getVisibility() != View.VISIBLE )
                        rpdOffsetContainer.setVisibility(View.VISIBLE);

                    Short v1 = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_MIN"), Short.class);
                    Short v2 = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_MAX"), Short.class);
                    Short v3 = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_STEP_SIZE"), Short.class);
                    Short v4 = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_VALUE"), Short.class);
                    if (v1 != null && v2 != null && v3 != null && v4 != null) {
                        rpdOffset.initValues(v1.shortValue(),v2.shortValue(),v3.shortValue(),100);
                        rpdOffset.setSelectionByValue(v4.shortValue());
                        rpdOffset.setEnabled(true);
                    }
                }
            }

            valueChangedSupport.setEnabled(true);
		}
	}

    /**
     * Integer.decode accepts decimal, "0x" hex and leading-zero octal text. Bits 0x02, 0x04 and
     * 0x08 map to outputs 2, 3 and 4. For example, "0x0A" is 10, which checks outputs 2 and 4 and
     * unchecks output 3.
     */
    private void HandleOutput(String strOutput) {
        if ( strOutput != null){
            orgOutputValue = Integer.decode(strOutput);

            chkOutput2.setChecked( (orgOutputValue&0x02) > 0);
            chkOutput3.setChecked( (orgOutputValue&0x04) >0);
            chkOutput4.setChecked( (orgOutputValue&0x08) >0);

            chkOutput2.setEnabled(true);
            chkOutput3.setEnabled(true);
            chkOutput4.setEnabled(true);
        }
    }

    /**
     * A missing or unconvertible value leaves the spinner's selection unchanged.
     */
    private void HandlePowerSave(PerformanceMode pm) {
        if ( pm != null)
            spnPowerSave.setSelectionByValue(pm.enumerationValue());
    }

    /**
     * Modes without an FPAdjustmentMode entry leave the controls untouched. A known mode selects
     * the matching control and enables it, since it now has a valid value.
     */
    private void HandleAdjustmentMode(AdjustmentMode mode){
        FPAdjustmentMode adjustmentMode = FPAdjustmentMode.adjustmentModeForMode(mode);
        if ( adjustmentMode != null ) {
            if ( showOnlyALC ){
                chkEnableALC.setChecked( adjustmentMode == FPAdjustmentMode.ALC_OLC );
                chkEnableALC.setEnabled(true);
            }
            else {
                alcModeGroup.check(adjustmentMode.radioId);
                setRadioGroupChildrenEnabled(alcModeGroup, true);
            }
        }
    }

    /**
     * Enables every radio button in the group once a valid mode has been displayed.
     */
    private void setRadioGroupChildrenEnabled( RadioGroup group, boolean set ){
        for ( int i = 0; i < group.getChildCount(); i++ ){
            View child = group.getChildAt(i);
            if ( child != null )
                child.setEnabled(true);
        }
    }


	@Override
	public void sendMessage() {
        // The newer combined settings message is tried first.
        strMessageName = "fp_settings";

		EMSMessage message = getMainActivity().createMessage( strMessageName );
        // Fall back to the older message name when the new one is not available
        if ( message == null ){
            strMessageName = "fp_adjustment_mode";
            message = getMainActivity().createMessage( strMessageName );
            // After this fallback, messageReceived reads "value" and saveValue sends only "data".
            useNewSettings = false;
        }

        if ( message != null )
            getMainActivity().sendMessage(message, this);
	}

	@Override
	public void saveValue() {
        // Nothing has been loaded yet, so there is nothing to save; the changed state is just
        // reset.
        if ( strMessageName == null)
            resetChanged();
        else {
            Map<String, Object> parameters = new HashMap<String, Object>();
            FPAdjustmentMode adjustmentMode = null;
            // For example, "fp_settings" becomes "fp_settings_save".
            String saveName = strMessageName + "_save";

            if (showOnlyALC) {
                adjustmentMode = chkEnableALC.isChecked() ? FPAdjustmentMode.ALC_OLC : FPAdjustmentMode.OLC;
            } else {
                // The checked radio button's view id is looked up through the enum's
                // radioValueMap.
                adjustmentMode = FPAdjustmentMode.adjustmentModeForRadioIndex(alcModeGroup.getCheckedRadioButtonId());
            }

            if ( useNewSettings ){
                parameters.put("ADJ_MODE", adjustmentMode.mode);
                int powerSave = spnPowerSave.getSelectedValue();
                // The spinner's integer is mapped back to a PerformanceMode. A value that matches
                // none of the three leaves POWER_SAVE out of the message.
                if (powerSave == PerformanceMode.AUTOMATIC.enumerationValue())
                    parameters.put("POWER_SAVE", PerformanceMode.AUTOMATIC);
                else if (powerSave == PerformanceMode.HIGH.enumerationValue())
                    parameters.put("POWER_SAVE", PerformanceMode.HIGH);
                else if (powerSave == PerformanceMode.POWERSAVE.enumerationValue())
                    parameters.put("POWER_SAVE", PerformanceMode.POWERSAVE);
                // The per-output checkboxes take priority over the 3/4 checkbox. When
                // sendWithOutput returns true, its dialog takes over sending the message.
                if ( showOutputSettings ){
                    if ( sendWithOutput(parameters,saveName) )
                        return;
                }
                else if( show34OutputSetting ){
                    // 0xFFF3 clears only bits 0x04 and 0x08. For example, a stored 0x03 becomes
                    // 0x0F when checked, and a stored 0x0E becomes 0x02 when unchecked.
                    parameters.put("OUTPUT", chkOutput34Enabling.isChecked() ? ((short)( secondaryOutputControl | 0x0c )) : ((short)( secondaryOutputControl&0xFFF3 )));
                }
                // Only offsets enabled by a reply are sent, so values never loaded are not written
                // back.
                if ( olcOffset != null && olcOffset.isEnabled() ){
                    parameters.put("OLC_OFFSET", ((short)olcOffset.getSelectedValue().intValue()) );
                }
                if ( rpdOffset != null && rpdOffset.isEnabled() ){
                    parameters.put("RPD_OFFSET", ((short)rpdOffset.getSelectedValue().intValue()) );
                }
            }
            else {
                // The older save message carries just the mode's enumeration value.
                parameters.put("data", adjustmentMode.mode.enumerationValue());
            }

            EMSMessage message = getMainActivity().createMessage(saveName, parameters);
            if (message != null) {
                // The app id is remembered so that messageReceived can recognize the save reply. A
                // message that cannot be created simply resets the changed state.
                saveAppId = message.getAppId();
                getMainActivity().sendMessage(message, this);
            } else
                resetChanged();
        }
	}

    /**
     * Merges the visible output checkboxes into the device mask. It returns false after putting
     * OUTPUT, or without OUTPUT when no mask has been loaded yet, leaving the caller to send. It
     * returns true when a warning dialog will send the message itself.
     */
    private boolean sendWithOutput( final Map<String, Object> parameters, final String saveName ) {
        // Start from the loaded mask. For example, with 0x0E loaded, output 3 unchecked and
        // outputs 2 and 4 checked, the result is 0x0A, and output 3 counts as turned off.
        if ( orgOutputValue == null )
            return false;
        Integer ocontrol = orgOutputValue;
        if ( chkOutput2.getVisibility()==CheckBox.VISIBLE ){
            if ( chkOutput2.isChecked() )
                ocontrol |= 0x02;
            else
                ocontrol &= (~0x02);
        }
        if ( chkOutput3.getVisibility()==CheckBox.VISIBLE ){
            if ( chkOutput3.isChecked() )
                ocontrol |= 0x04;
            else
                ocontrol &= (~0x04);
        }
        if ( chkOutput4.getVisibility()==CheckBox.VISIBLE ){
            if ( chkOutput4.isChecked() )
                ocontrol |= 0x08;
            else
                ocontrol &= (~0x08);
        }
        // Computed once and captured by the dialog callbacks below.
        final Short outputValueShort = ocontrol.shortValue();
        // An output counts as turned off only if it was on in the loaded mask and is off in the
        // new one. Turning an output on never triggers the warning.
        boolean turnedOffOutput2 = (orgOutputValue&0x02) > 0 && (ocontrol&0x02)==0;
        boolean turnedOffOutput3 = (orgOutputValue&0x04) > 0 && (ocontrol&0x04)==0;
        boolean turnedOffOutput4 = (orgOutputValue&0x08) > 0 && (ocontrol&0x08)==0;
        String turnedOffText=null;
        if ( turnedOffOutput2 || turnedOffOutput3 || turnedOffOutput4 ){
            List<Integer> tmp = new ArrayList<Integer>();
            if ( turnedOffOutput2 )
                tmp.add(2);
            if ( turnedOffOutput3 )
                tmp.add(3);
            if ( turnedOffOutput4 )
                tmp.add(4);
            // Collects the numbers of the outputs being switched off for the warning text.
            turnedOffText = StringUtils.toHumanReadableList(tmp);
        }

        if ( turnedOffText != null ){
            // Either button sends a save message, so every other setting is stored in both cases.
            ActionDialog dialog = new ActionDialog( getActivity(),"Warning",String.format("Turning off output(s) %s might have consequences.",turnedOffText));
            dialog.setOnFinishedListener( new OnFinishedListener() {
                @Override
                public void OnOK(String value) {
                    // Confirming adds the new OUTPUT value before the message is created.
                    parameters.put("OUTPUT", outputValueShort);
                    EMSMessage message = getMainActivity().createMessage(saveName, parameters);
                    if (message != null) {
                        saveAppId = message.getAppId();
                        getMainActivity().sendMessage(message, FwdSettingsFragmentAC9400.this);
                    } else
                        resetChanged();
                }

                @Override
                public void OnCancel() {
                    // Cancelling saves without OUTPUT, so the device keeps its current outputs
                    // while the other settings are still saved.
                    EMSMessage message = getMainActivity().createMessage(saveName, parameters);
                    if (message != null) {
                        saveAppId = message.getAppId();
                        getMainActivity().sendMessage(message,FwdSettingsFragmentAC9400.this);
                    } else
                        resetChanged();
                }
            } );
            dialog.show();
            return true;
        }
        else
            parameters.put("OUTPUT", outputValueShort);
        return false;
    }

    /**
     * Decides whether the RPD offset controls apply to the reported driver.
     */
    private boolean isDriverOk( Driver driver ) {
        return (driver.isRpd() &&  !driver.equals(ACDriver.USTxCommOnly));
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
	 * Links each radio button's view id to an AdjustmentMode, so messages and the UI can be
	 * translated in both directions.
	 */
	public static enum FPAdjustmentMode {
		ALC_OLC(R.id.radio_alc_olc, AdjustmentMode.ALC_OLC), OLC(R.id.radio_olc, AdjustmentMode.OLC), MANUAL(R.id.radio_manual, AdjustmentMode.MANUAL);

		/**
		 * Both lookup maps are filled once in the static block below. An unknown key returns null.
		 */
		private static final HashMap<Integer, FPAdjustmentMode> radioValueMap = new HashMap<Integer, FPAdjustmentMode>();
		private static final HashMap<AdjustmentMode, FPAdjustmentMode> modeValueMap = new HashMap<AdjustmentMode, FPAdjustmentMode>();
        public final int radioId;
		public final AdjustmentMode mode;

		FPAdjustmentMode(final int radioId, final AdjustmentMode mode) {
            this.radioId = radioId;
			this.mode = mode;
		}

		static {
			// Each constant's id and mode are indexed so that either one can be used to find the
			// enum value.
			for (FPAdjustmentMode adjustmentMode : FPAdjustmentMode.values()) {
				radioValueMap.put(adjustmentMode.radioId, adjustmentMode);
                modeValueMap.put(adjustmentMode.mode, adjustmentMode);
            }
		}

		public static FPAdjustmentMode adjustmentModeForRadioIndex(final int value) {
			return radioValueMap.get(value);
		}

		public static FPAdjustmentMode adjustmentModeForMode(final AdjustmentMode mode) {
			return modeValueMap.get(mode);
		}
	}
	
}
