/*
 * Shows and edits a device's forward-path settings: the adjustment mode (as a radio group or a
 * single ALC checkbox), power save, output switches and optional OLC and RPD offsets. Launch
 * arguments decide which controls appear, and `setupUI` wires the change listeners. `sendMessage`
 * picks a request message the device supports and remembers its name. `messageReceived` fills the
 * controls from the reply while change events are muted. `saveValue` builds the `<name>_save`
 * message from the controls; its reply, matched by app id, clears the changed state and closes the
 * fragment.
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
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.ace8android.view.commonViews.MinMaxSpinner;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FwdSettingsFragmentACE8 extends BaseAdjustmentFragment implements CommunicatingElement, OnBackPressedExtra{

	private RadioGroup alcModeGroup;
	private CheckBox chkEnableALC;
	/**
	 * When true, one ALC checkbox stands in for the mode radio group, so only ALC_OLC (checked) or
	 * OLC (unchecked) can be chosen.
	 */
	private boolean showOnlyALC = false;
	private CheckBox chkPowerSave;
	private CheckBox chkOutput2;
	private CheckBox chkOutput3;
	private CheckBox chkOutput4;
    private CheckBox chkOutput34Enabling;
    private TextView offsetTitle;
    private View olcOffsetContainer;
    private CustomEditText olcOffset;
    private MinMaxSpinner rpdOffset;
    private View rpdOffsetContainer;
	private boolean showOutputSettings = false;
    private boolean show34OutputSetting = false;
    /**
     * Last raw OUTPUT word from the device; saving the combined 3/4 switch changes only bits 2 and
     * 3 of this value, so other bits go back as they came.
     */
    private short secondaryOutputControl = 0;
	/**
	 * Output bitmask from the last reply, parsed by HandleOutput; sendWithOutput edits a copy of
	 * it and compares against it to find outputs being switched off.
	 */
	private Integer orgOutputValue;
    private boolean showRPDOffset = false, showOLCOffset = false;
	
	/**
	 * Cleared by sendMessage only when neither "fp_settings" nor the second-generation message is
	 * used; it then selects the older parameter format in messageReceived and saveValue.
	 */
	private boolean useNewSettings = true;
    /**
     * Name of the request message that was created; saveValue appends "_save" to it, and a null
     * value means nothing was requested, so saving just resets the changed state.
     */
    private String strMessageName = null;
	/**
	 * App id of the pending save message; a reply with the same id ends the save instead of being
	 * shown as data.
	 */
	private Integer saveAppId; // save message app id
    /**
     * Set by setupUI from the system configuration; sendMessage uses it to choose the
     * second-generation message when "fp_settings" cannot be created.
     */
    private boolean secondGen = false;

	/*
     * Handles CheckBoxes of ALC, PowerSave and Output
     */
	private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Marks the page as edited, and messageReceived then stops overwriting the controls
            // with device values.
            valueChangedSupport.fire(true);
        }
    };

    /*
     * Handles open state of the RPD offset spinner
     */
    private final CustomSpinner.OnStateChangedListener onStateChangedListener = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean isOpen) {
            // Keeps the value-changing state on while the spinner list is open, so the selection
            // is not disturbed mid-choice.
            setValueChanging(isOpen);
        }
    };

    private final AdapterView.OnItemSelectedListener onItemSelectedListener  = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> adapterView, View selectedItemView, int position, long id) {
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // do nothing
        }
    };

    private final OnDoneListener onDoneListener = new OnDoneListener(){
        @Override
        public void onDone(EditText editText) {
            valueChangedSupport.fire(true);
            // With easy multi-editing on, the keyboard stays open so the user can move to the next
            // field.
            if(!Preferences.isEasyMultiEditingEnabled()){
                InputMethodCloser.closeInput(editText);
            }
        }
    };

    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focus on the offset field counts as editing; messageReceived also skips the OLC
            // field while it has focus.
            setValueChanging(hasFocus);
        }
    };
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The offset views are null-checked because the layout may omit them; setupUI then turns
		// the matching show flag off. Both offset inputs start disabled and are enabled only once
		// messageReceived gets a usable device value.
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_fwd_settings_ace8, container, false);
        ViewHelper.setupFocusHack(rootView);
		// Needed for the refresh and save menu actions handled in onOptionsItemSelected.
		setHasOptionsMenu(true);

		alcModeGroup = (RadioGroup)rootView.findViewById(R.id.alc_adjustment_mode_group);
		chkPowerSave = (CheckBox)rootView.findViewById(R.id.checkbox_powersave);
		chkEnableALC = (CheckBox)rootView.findViewById(R.id.checkbox_ALC);
		chkOutput2 = (CheckBox)rootView.findViewById(R.id.checkbox_output_2);
		chkOutput3 = (CheckBox)rootView.findViewById(R.id.checkbox_output_3);
		chkOutput4 = (CheckBox)rootView.findViewById(R.id.checkbox_output_4);
        chkOutput34Enabling = (CheckBox)rootView.findViewById(R.id.checkbox_output_34);

        offsetTitle = (TextView) rootView.findViewById(R.id.subTitleOffset);
        olcOffsetContainer = rootView.findViewById(R.id.olc_offset_container);
        olcOffset = (CustomEditText) rootView.findViewById(R.id.olc_offset_value);
        if (olcOffset != null){
            olcOffset.setEnabled(false);
            olcOffset.showDoneKey();
            olcOffset.setOnDoneListener(onDoneListener);
            olcOffset.setOnFocusChangeListener(onFocusChangeListener);
            olcOffset.setEnabled(false);
        }

        rpdOffsetContainer = rootView.findViewById(R.id.rpd_offset_container);
        rpdOffset = (MinMaxSpinner) rootView.findViewById(R.id.rpd_offset_spinner);
        if (rpdOffset != null){
            rpdOffset.setEnabled(false);
            rpdOffset.setOnItemSelectedExListener(onItemSelectedListener);
            rpdOffset.setOnStateListener(onStateChangedListener);
        }

		setupUI();
		
		return rootView;
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		case R.id.action_refresh:
			// Refresh asks the device again through the base class; save goes through saveValues,
			// which leads to saveValue here.
			sendMessages(true);
			return true;
		case R.id.action_save:
            Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
			saveValues();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	
	private void setupUI() {
		// With no arguments every optional control keeps its layout visibility, and both offset
		// flags stay false so the offset title is hidden.
		Bundle args = getArguments();
		if(args != null){

            // -1 is the "absent" default; a valid mode preselects the radio button or ALC checkbox
            // before any device data arrives.
            int mode = args.getInt("adjustmentMode", -1);
            if (mode != -1){
                AdjustmentMode adjustmentMode = AdjustmentMode.getAdjustmentModeFromInt(mode);
                if (adjustmentMode != null){
                    HandleAdjustmentMode(adjustmentMode);
                }
            }

            showOnlyALC = args.getBoolean("showOnlyALC", false);
			if (showOnlyALC){
				alcModeGroup.setVisibility(View.GONE);
				chkEnableALC.setVisibility(View.VISIBLE);
			}

			showOutputSettings = args.getBoolean("showOutputSettings", false);
			// One entry per output starting with output 1, so output 2 is index 1; a missing array
			// leaves every output controllable.
			boolean[] controlOutputs = args.getBooleanArray("controlOutputs");

			if (showOutputSettings){
				chkOutput2.setVisibility(isOutputControllable(controlOutputs, 2) ? View.VISIBLE : View.GONE);
				chkOutput3.setVisibility(isOutputControllable(controlOutputs, 3) ? View.VISIBLE : View.GONE);
				chkOutput4.setVisibility(isOutputControllable(controlOutputs, 4) ? View.VISIBLE : View.GONE);

				chkOutput2.setOnCheckedChangeListener(onCheckedChangeListener);
				chkOutput3.setOnCheckedChangeListener(onCheckedChangeListener);
				chkOutput4.setOnCheckedChangeListener(onCheckedChangeListener);
			}

            show34OutputSetting = args.getBoolean("output34Enabling", false);
            if(show34OutputSetting) {
                chkOutput34Enabling.setVisibility(View.VISIBLE);
                chkOutput34Enabling.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            showRPDOffset = args.getBoolean("rpdOffset", false);
            if (showRPDOffset) {
                // If the argument asks for the RPD offset but the layout has no container, the
                // flag is cleared so later code never touches the missing views.
                if (rpdOffsetContainer != null) {
                    rpdOffsetContainer.setVisibility(View.VISIBLE);
                } else {
                    showRPDOffset = false;
                }
            } else {
                if (rpdOffsetContainer != null) {
                    rpdOffsetContainer.setVisibility(View.GONE);
                }
            }

            showOLCOffset = args.getBoolean("olcOffset", false);
            if (showOLCOffset) {
                if (olcOffsetContainer != null) {
                    olcOffsetContainer.setVisibility(View.VISIBLE);
                } else {
                    showOLCOffset = false;
                }
            } else {
                if (olcOffsetContainer != null) {
                    olcOffsetContainer.setVisibility(View.GONE);
                }
            }
        }

        // The shared title is hidden when no offset is shown, singular for one offset and plural
        // when both OLC and RPD are visible.
        if (!showRPDOffset && !showOLCOffset) {
            if (offsetTitle != null) {
                offsetTitle.setVisibility(View.GONE);
                offsetTitle.setVisibility(View.GONE);
            }
        } else {
            if (offsetTitle != null) {
                if (showOLCOffset && showRPDOffset) {
                    offsetTitle.setText(R.string.title_group_offsets);
                } else {
                    offsetTitle.setText(R.string.title_group_offset);
                }
                offsetTitle.setVisibility(View.VISIBLE);
            }
        }

        chkPowerSave.setOnCheckedChangeListener(onCheckedChangeListener);

        if (showOnlyALC){
            chkEnableALC.setOnCheckedChangeListener(onCheckedChangeListener);
        } else {
            // In full mode, any change of the checked radio button marks the page as edited.
            alcModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    valueChangedSupport.fire(true);
                }
            });
        }

        final Map<String, Object> sysConfig = getMainActivity().getSysConfig();
        // The device generation is read from the station driver in the system configuration and
        // only matters for the message fallback in sendMessage.
        if (DriverHelper.STATION.getDriverEnum(sysConfig).equals(ACDriver.ACE8_2ndGen)){
            secondGen = true;
        }
	}

    /**
     * Index is the 1-based output number. Example: with {false, true} output 2 reads index 1,
     * giving true, and output 3 falls past the end, which also gives true.
     */
    private boolean isOutputControllable(boolean[] controllableOutputs, int index){

        if(controllableOutputs == null) return true;
        if((index - 1) >= controllableOutputs.length) return true;
        return controllableOutputs[index - 1];
    }
	
	@Override
	public void messageReceived(EMSMessage message) {

		// Parsed first because the early returns below need the same ordering: save replies are
		// recognised even while the page is edited.
		Map<String, Object> parameters = getMainActivity().parseMessage(message);

        // A reply to our save clears the edit flag and leaves the page; its contents are not
        // shown.
        if (saveAppId != null && saveAppId.equals(message.getAppId())) {
            saveAppId = null;
            resetChanged();
            getMainActivity().popFragment();
            return;
        }

        // Unsaved user edits win over fresh device values, so a periodic reply cannot overwrite
        // what the user is typing.
        if (valueChanged) {
            return;
        }
		
		if(parameters == null){
			return;
		}

		// The handlers below call setChecked and setText, and muting valueChangedSupport stops
		// those programmatic updates from counting as user edits.
		valueChangedSupport.setEnabled(false);
		
		// Handle ALC MODE
		HandleAdjustmentMode(ObjectConvertUtils.convertInstanceOfObject(parameters.get("ADJ_MODE"), AdjustmentMode.class));
		
		// Power save, outputs and RPD offset are read only with the newer message layouts; older
		// devices supply just the mode and the OLC offset.
		if(useNewSettings){
			// Power mode
			HandlePowerSave(ObjectConvertUtils.convertInstanceOfObject(parameters.get("POWER_SAVE"), PerformanceMode.class));
			// Output
			if(showOutputSettings){
                HandleOutput((String) parameters.get("OUTPUT"));
            }

            if (showRPDOffset && rpdOffsetContainer != null && rpdOffset != null) {
                // The RPD spinner is filled only for an RPD driver other than USTxCommOnly and
                // only when all four range values are present; otherwise it stays disabled and
                // saveValue leaves RPD_OFFSET out.
                Short driverCode = StringUtils.numberValueOf(parameters.get("RPD_DRIVER"), Short.class);
                if (driverCode != null && isDriverOk(ACDriver.getDriverFromCode(driverCode))){
                    Short minVal = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_MIN"), Short.class);
                    Short maxVal = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_MAX"), Short.class);
                    Short stepVal = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_STEP_SIZE"), Short.class);
                    Short currentVal = StringUtils.numberValueOf(parameters.get("RPD_OFFSET_VALUE"), Short.class);
                    if (minVal != null && maxVal != null && stepVal != null && currentVal != null) {
                        rpdOffset.initValues(minVal, maxVal, stepVal, 100);
                        rpdOffset.setSelectionByFittingValue(currentVal);
                        rpdOffset.setEnabled(true);
                    }
                }
            }
		}

        // The field is not refreshed while focused, so a value being typed is kept.
        if (showOLCOffset && olcOffset != null && olcOffsetContainer != null && !olcOffset.isFocused()) {
            Short rawValue = StringUtils.numberValueOf(parameters.get("OLC_OFFSET"), Short.class);
            if (rawValue != null) {
                olcOffset.setEnabled(true);
                // device value is in hundredths
                Double adjustedValue = rawValue * 0.01;
                olcOffset.setText(String.format(Constants.LOCALE, "%.1f", adjustedValue));
            }
        }

        if(this.show34OutputSetting){
            chkOutput34Enabling.setEnabled(true);
            // The combined 3/4 switch reads the same OUTPUT parameter as HandleOutput, but as a
            // number, and keeps the whole word for saving.
            Short secondaryOutputControl = StringUtils.numberValueOf(parameters.get("OUTPUT"), Short.class);
            if(secondaryOutputControl != null){
                this.secondaryOutputControl = secondaryOutputControl;
                boolean outputEnabled = (this.secondaryOutputControl & 0x000C) == 0x000C; //we check if both OUT3 and OUT4 (bits 2,3) are enabled (bit mask: 12 = 0000 0000 0000 1100)
                chkOutput34Enabling.setChecked(outputEnabled);
            }
        }
		
		// Re-enabled on every path that reached the disable above, so later user changes are
		// reported again.
		valueChangedSupport.setEnabled(true);

	}


	private void HandleOutput(String outputStr) {
		if(outputStr != null){
			// Integer.decode takes decimal or 0x hex text. Bit 1 is output 2, bit 2 output 3 and
			// bit 3 output 4; for example "0x0A" (10) checks outputs 2 and 4 and leaves 3
			// unchecked.
			orgOutputValue = Integer.decode(outputStr);
			chkOutput2.setChecked((orgOutputValue & (1<<1)) > 0);
			chkOutput3.setChecked((orgOutputValue & (1<<2)) > 0);
			chkOutput4.setChecked((orgOutputValue & (1<<3)) > 0);
			chkOutput2.setEnabled(true);
			chkOutput3.setEnabled(true);
			chkOutput4.setEnabled(true);
		}
	}
	
	private void HandlePowerSave(PerformanceMode mode) {
		if(mode != null){
			chkPowerSave.setChecked(mode == PerformanceMode.POWERSAVE);
			chkPowerSave.setEnabled(true);
		}
	}

    private void HandleAdjustmentMode(AdjustmentMode adjustmentMode){
        // Modes without a matching FPAdjustmentMode, or a null mode, leave the controls untouched
        // and disabled.
        final FPAdjustmentMode mode = FPAdjustmentMode.adjustmentModeForMode(adjustmentMode);
        if (mode != null){
            if (showOnlyALC){
                // In ALC-only mode the checkbox is checked only for ALC_OLC; OLC and MANUAL both
                // show it unchecked.
                chkEnableALC.setChecked(mode == FPAdjustmentMode.ALC_OLC);
                chkEnableALC.setEnabled(true);
            } else {
                alcModeGroup.check(mode.radioId);
                setRadioGroupChildrenEnabled(alcModeGroup, true);
            }
        }
    }

	private void setRadioGroupChildrenEnabled(RadioGroup group, boolean enabled){
		// Every child of the group is enabled, including non-radio children, and null children are
		// skipped.
		for(int i=0; i< group.getChildCount(); i++){
			View v = group.getChildAt(i);
			if(v != null){
				v.setEnabled(true);
			}
		}
	}

    @Override
    public void sendMessage() {
        // "fp_settings" is preferred; if it cannot be created, second-generation devices use their
        // own message with the new format and others fall back to the old format. Power save
        // appears only on the new-format paths.
        strMessageName = "fp_settings";
        EMSMessage msg = getMainActivity().createMessage(strMessageName);
        if (msg == null) {
			strMessageName = "fp_old_settings";
            if (secondGen) {
                strMessageName = "fp_adjustment_mode_second_gen";
				useNewSettings = true;
                chkPowerSave.setVisibility(View.VISIBLE);
            } else {
				useNewSettings = false;
            }
            msg = getMainActivity().createMessage(strMessageName);
        } else {
            chkPowerSave.setVisibility(View.VISIBLE);
        }

        // If no candidate message can be created, nothing is sent and strMessageName still holds
        // the last name tried.
        if (msg != null) {
            getMainActivity().sendMessage(msg, this);
        }
    }

	@Override
	public void saveValue() {

		if(this.strMessageName == null){
			resetChanged();
			return;
		}
			   
		// Build save parameters
		Map<String, Object> parameters = new HashMap<>();
		
		String messageName = this.strMessageName + "_save";
        FPAdjustmentMode mode;
        // In ALC-only mode the checkbox maps to ALC_OLC or OLC; otherwise the checked radio id is
        // looked up in FPAdjustmentMode.
        if(showOnlyALC) {
            mode = chkEnableALC.isChecked() ? FPAdjustmentMode.ALC_OLC : FPAdjustmentMode.OLC;
        } else {
            mode = FPAdjustmentMode.adjustmentModeForRadioIndex(alcModeGroup.getCheckedRadioButtonId());
        }

		if (useNewSettings){
			
			// The new format sends the enum objects themselves, while the old format below sends
			// only the mode's enumeration value.
			parameters.put("ADJ_MODE", mode.mode);
			parameters.put("POWER_SAVE", chkPowerSave.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH);

            if(showOutputSettings){
                // A true result means a warning dialog now owns sending, so this method must not
                // send a second time.
                if(sendWithOutput(parameters, messageName)){
                    return;
                }
            } else {
                if(this.show34OutputSetting){
                    Short outputSettings = secondaryOutputControl;
                    // Example: a stored word of 0x0001 with the box checked becomes 0x000D. When
                    // unchecked, the byte cast gives -13, whose bits clear only bits 2 and 3, so
                    // 0x000F becomes 0x0003.
                    if(chkOutput34Enabling.isChecked()) outputSettings = (short) (outputSettings | (byte) 0x000C); //mask: 0000 0000 0000 1100
                    else outputSettings = (short)(outputSettings & (byte)0xFFF3); //mask: 1111 1111 1111 0011
                    parameters.put("OUTPUT", outputSettings);
                }
            }

            if (showOLCOffset && olcOffset != null && olcOffset.isEnabled()) {
                Double parsedOffset = StringUtils.numberValueOf(olcOffset.getText().toString(), Double.class);
                if (parsedOffset != null){
                    // Text is converted back to hundredths and rounded to the nearest; for
                    // example "1.5" becomes 150. Unparseable text leaves OLC_OFFSET out of the
                    // message.
                    parameters.put("OLC_OFFSET", (short) Math.round(parsedOffset * 100.0));
                }
            }
            if (showRPDOffset && rpdOffset != null && rpdOffset.isEnabled()) {
                // Sent only when the spinner was enabled by a valid device range in
                // messageReceived.
                parameters.put("RPD_OFFSET", rpdOffset.getSelectedValue().shortValue());
            }
		} else {
			parameters.put("ADJ_MODE", mode.mode.enumerationValue());

            if (showOLCOffset && olcOffset != null && olcOffset.isEnabled()) {
                Double parsedOffset = StringUtils.numberValueOf(olcOffset.getText().toString(), Double.class);
                if (parsedOffset != null){
                    parameters.put("OLC_OFFSET", (short) Math.round(parsedOffset * 100.0));
                }
            }
        }
		
		EMSMessage msg = getMainActivity().createMessage(messageName, parameters);
        if (msg != null) {
            // The app id is kept so messageReceived can recognise the reply to this save.
            saveAppId = msg.getAppId();
            getMainActivity().sendMessage(msg, this);
        } else {
            // If the save message cannot be built, the edit state is still cleared so the page
            // does not stay marked as edited.
            resetChanged();
        }
	}
	
	private boolean sendWithOutput(final Map<String, Object> parameters, final String messageName){
        // Starts from the device's last bitmask, so hidden outputs and unrelated bits keep their
        // device values; only visible checkboxes change their bit.
        Integer newOutputs = this.orgOutputValue;
		if(chkOutput2.getVisibility() == View.VISIBLE){
			if(chkOutput2.isChecked())
				newOutputs = newOutputs | 2;
			else
				newOutputs = newOutputs & ~2;
		}
		
		if(chkOutput3.getVisibility() == View.VISIBLE){
			if(chkOutput3.isChecked())
				newOutputs = newOutputs | 4;
			else
				newOutputs = newOutputs & ~4;
		}
	
		if(chkOutput4.getVisibility() == View.VISIBLE){
			if(chkOutput4.isChecked())
				newOutputs = newOutputs | 8;
			else
				newOutputs = newOutputs & ~8;
		}

        // Example: orgOutputValue 14 (outputs 2, 3 and 4 on) with output 3 unchecked gives 10, so
        // check3 is true and the dialog lists output 3.
        final Short outputValue = newOutputs.shortValue();
		
		// check if some control output is turned off
		boolean check2 = ((this.orgOutputValue & 2) > 0) && ((newOutputs & 2) == 0);
		boolean check3 = ((this.orgOutputValue & 4) > 0) && ((newOutputs & 4) == 0);
		boolean check4 = ((this.orgOutputValue & 8) > 0) && ((newOutputs & 8) == 0);

        String turnedOffOutputs = null;
		
		if(check2 || check3 || check4){
			List<Integer> list = new ArrayList<>();
			if(check2) list.add(2);
			if(check3) list.add(3);
			if(check4) list.add(4);
            turnedOffOutputs = StringUtils.toHumanReadableList(list);
        }

        // With any output being switched off, the save is sent from the dialog instead. OK
        // includes the new OUTPUT value, while Cancel still sends the save but without OUTPUT, so
        // the device outputs keep their state.
        if (turnedOffOutputs != null) {
            ActionDialog dialog = new ActionDialog(getActivity(), "Warning", String.format("Turning off output(s) %s might have consequences.", turnedOffOutputs));
            dialog.setOnFinishedListener(new OnFinishedListener() {
                @Override
                public void OnOK(String value) {

                    parameters.put("OUTPUT", outputValue);

                    EMSMessage msg = getMainActivity().createMessage(messageName, parameters);
                    if (msg != null) {
                        saveAppId = msg.getAppId();
                        getMainActivity().sendMessage(msg, FwdSettingsFragmentACE8.this);
                    } else {
                        resetChanged();
                    }
                }

                @Override
                public void OnCancel() {

                    EMSMessage msg = getMainActivity().createMessage(messageName, parameters);
                    if (msg != null) {
                        saveAppId = msg.getAppId();
                        getMainActivity().sendMessage(msg, FwdSettingsFragmentACE8.this);
                    } else {
                        resetChanged();
                    }
                }
            });
            dialog.show();
            return true;
        }

        // No output is being switched off, so OUTPUT is added and the caller sends the message
        // itself.
        parameters.put("OUTPUT", outputValue);
        return false;
	}

    private boolean isDriverOk(Driver driver) {
        // Accepts only RPD drivers, and excludes USTxCommOnly even though it may report as RPD.
        return (driver.isRpd() && !driver.equals(ACDriver.USTxCommOnly));
    }

	@Override
	public boolean ExitBlockTask(){
		return false;
	}


    @Override
    public boolean OnBackPressExit() {
        return true;
    }


    /**
     * Links each mode radio button id to a device AdjustmentMode; the two static maps give lookups
     * in both directions and return null for an unknown id or mode.
     */
    public enum FPAdjustmentMode {
        ALC_OLC(R.id.radio_alc_olc, AdjustmentMode.ALC_OLC),
        OLC(R.id.radio_olc, AdjustmentMode.OLC),
        MANUAL(R.id.radio_manual, AdjustmentMode.MANUAL);

        private static final HashMap<Integer, FPAdjustmentMode> radioValueMap;
        private static final HashMap<AdjustmentMode, FPAdjustmentMode> modeValueMap;

        static {
            // Built once from values(), so adding a constant with its radio id and mode is enough
            // to make both lookups work.
            radioValueMap = new HashMap<Integer, FPAdjustmentMode>();
            modeValueMap = new HashMap<AdjustmentMode, FPAdjustmentMode>();
            for (int i = 0; i < FPAdjustmentMode.values().length; i++) {
                final FPAdjustmentMode mode = FPAdjustmentMode.values()[i];
                radioValueMap.put(mode.radioId, mode);
                modeValueMap.put(mode.mode, mode);
            }
        }

        public final int radioId;
        public final AdjustmentMode mode;

        public static FPAdjustmentMode adjustmentModeForRadioIndex(int index) {
            return radioValueMap.get(index);
        }

        public static FPAdjustmentMode adjustmentModeForMode(AdjustmentMode mode) {
            return modeValueMap.get(mode);
        }

        private FPAdjustmentMode(int id, AdjustmentMode mode) {
            this.radioId = id;
            this.mode = mode;
        }
    }

}
