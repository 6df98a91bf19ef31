/*
 * Shows and edits the forward-path settings of a device: adjustment mode, power save, output
 * enables and the OLC and RPD offsets. onCreateView finds the widgets and calls setupUI, which
 * uses the fragment arguments to choose which controls are visible and reads the station driver to
 * set secondGen. sendMessage picks a read message name, and messageReceived fills the widgets from
 * the reply. saveValue builds a save message from the widget states, either directly or through
 * sendWithOutput's warning dialog. The reply to that save, matched by saveAppId, closes the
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
import android.widget.RadioGroup;
import android.widget.TextView;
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
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.ace8android.view.commonViews.MinMaxSpinner;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FwdSettingsFragment extends BaseAdjustmentFragment implements CommunicatingElement, OnBackPressedExtra {

    /**
     * Links each adjustment radio button id to its protocol AdjustmentMode. It can be looked up in
     * both directions; an unknown id or mode gives null.
     */
    public enum FPAdjustmentMode {
        ALC_OLC(R.id.radio_alc_olc, AdjustmentMode.ALC_OLC),
        OLC(R.id.radio_olc, AdjustmentMode.OLC),
        MANUAL(R.id.radio_manual, AdjustmentMode.MANUAL);

        private final static HashMap<Integer, FPAdjustmentMode> radioValueMap = new HashMap<>();
        private final static HashMap<AdjustmentMode, FPAdjustmentMode> modeValueMap = new HashMap<>();
        public final int radioId;
        public final AdjustmentMode mode;

        FPAdjustmentMode(int radioId, AdjustmentMode mode) {
            this.radioId = radioId;
            this.mode = mode;
        }

        static {
            for (FPAdjustmentMode i: FPAdjustmentMode.values()) {
                radioValueMap.put(i.radioId, i);
                modeValueMap.put(i.mode, i);
            }
        }

        public static FPAdjustmentMode adjustmentModeForRadioIndex(int radioId) {
            return radioValueMap.get(radioId);
        }

        public static FPAdjustmentMode adjustmentModeForMode(AdjustmentMode adjustmentMode) {
            return modeValueMap.get(adjustmentMode);
        }
    }

    private RadioGroup alcModeGroup;
    private CheckBox chkPowerSave;
    private CheckBox chkEnableALC;

    private boolean showOnlyALC = false;

    private CheckBox chkOutput2;
    private CheckBox chkOutput3;
    private CheckBox chkOutput4;
    /**
     * Output bitmask as last read from the device's OUTPUT value. sendWithOutput changes only the
     * visible outputs' bits in a copy of it, so bits for hidden outputs are written back
     * unchanged.
     */
    private Integer orgOutputValue;

    private CheckBox chkOutput34Enabling;

    private boolean showOutputSettings = false;
    private boolean show34OutputSetting = false;
    /**
     * Last OUTPUT value read when the outputs 3/4 checkbox is shown. saveValue sets or clears bits
     * 0xC on this value, so the other bits are kept.
     */
    private short secondaryOutputControl = 0;

    private View rpdOffsetContainer;
    private MinMaxSpinner rpdOffset;
    private boolean showRPDOffset = false;

    private View olcOffsetContainer;
    private MinMaxSpinner olcOffset;
    private boolean showOLCOffset = false;
    private TextView offsetTitle;

    private boolean useNewSettings = true;
    /**
     * Name of the read message chosen by sendMessage. It stays null until sendMessage runs, and
     * saveValue saves nothing while it is null.
     */
    private String strMessageName = null;
    private boolean secondGen = false;
    /**
     * App id of the save message in flight. messageReceived compares replies against it to tell
     * the save confirmation apart from ordinary reads.
     */
    private Integer saveAppId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_fwd_settings_node, container, false);
        ViewHelper.setupFocusHack(rootView);
        setHasOptionsMenu(true);

        alcModeGroup = (RadioGroup) rootView.findViewById(R.id.alc_adjustment_mode_group);

        chkPowerSave = (CheckBox)rootView.findViewById(R.id.checkbox_powersave);
        chkEnableALC = (CheckBox)rootView.findViewById(R.id.checkbox_ALC);

        chkOutput2 = (CheckBox) rootView.findViewById(R.id.checkbox_output_2);
        chkOutput3 = (CheckBox) rootView.findViewById(R.id.checkbox_output_3);
        chkOutput4 = (CheckBox) rootView.findViewById(R.id.checkbox_output_4);

        chkOutput34Enabling = (CheckBox) rootView.findViewById(R.id.checkbox_output_34);

        offsetTitle = (TextView) rootView.findViewById(R.id.subTitleOffset);

        olcOffsetContainer = rootView.findViewById(R.id.olc_offset_container);
        olcOffset = (MinMaxSpinner) rootView.findViewById(R.id.olc_offset_spinner);
        // The offset spinners start disabled and are enabled only after the device sends a valid
        // value. saveValue skips disabled spinners, so an offset that was never read is never
        // written.
        if (olcOffset != null) {
            olcOffset.setEnabled(false);
            olcOffset.setOnItemSelectedExListener(onItemSelectedListener);
            olcOffset.setOnStateListener(this.onStateChangedListener);
        }

        rpdOffsetContainer = rootView.findViewById(R.id.rpd_offset_container);
        rpdOffset = (MinMaxSpinner) rootView.findViewById(R.id.rpd_offset_spinner);
        if (rpdOffset != null) {
            rpdOffset.setEnabled(false);
            rpdOffset.setOnItemSelectedExListener(onItemSelectedListener);
            rpdOffset.setOnStateListener(this.onStateChangedListener);
        }

        setupUI();

        return rootView;
    }

    /**
     * Shared by all checkboxes: any user toggle marks the screen as changed.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            valueChangedSupport.fire(true);
        }

    };

    /**
     * Passes the spinner's open or closed state to setValueChanging, so the open dropdown counts
     * as an edit in progress.
     */
    private final CustomSpinner.OnStateChangedListener onStateChangedListener
            = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean open) {
            setValueChanging(open);
        }
    };

    private final AdapterView.OnItemSelectedListener onItemSelectedListener
            = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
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

    /**
     * Reads the optional fragment arguments: an initial adjustmentMode int, showOnlyALC,
     * showOutputSettings with a controlOutputs array, output34Enabling, rpdOffset and olcOffset.
     * Without arguments every optional control keeps its layout visibility. Listeners are attached
     * only to controls that are in use.
     */
    private void setupUI() {
        Bundle data = getArguments();
        if (data != null) {
            int adjMode = data.getInt("adjustmentMode", -1);
            // -1 is the default for a missing key, so a mode is applied only when the caller
            // passed one.
            if(adjMode != -1) {
                AdjustmentMode adjustmentMode = AdjustmentMode.getAdjustmentModeFromInt(adjMode);
                if (adjustmentMode != null) {
                    HandleAdjustmentMode(adjustmentMode);
                }
            }

            showOnlyALC = data.getBoolean("showOnlyALC", false);
            // In ALC-only mode the three-way radio group is replaced by a single on/off checkbox.
            if(showOnlyALC) {
                alcModeGroup.setVisibility(View.GONE);
                chkEnableALC.setVisibility(View.VISIBLE);
            }

            showOutputSettings = data.getBoolean("showOutputSettings", false);
            boolean[] controlOutputs = data.getBooleanArray("controlOutputs");
            if(showOutputSettings) {
                chkOutput2.setVisibility(isOutputControllable(controlOutputs, 2) ? View.VISIBLE : View.GONE);
                chkOutput3.setVisibility(isOutputControllable(controlOutputs, 3) ? View.VISIBLE : View.GONE);
                chkOutput4.setVisibility(isOutputControllable(controlOutputs, 4) ? View.VISIBLE : View.GONE);
                chkOutput2.setOnCheckedChangeListener(onCheckedChangeListener);
                chkOutput3.setOnCheckedChangeListener(onCheckedChangeListener);
                chkOutput4.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            show34OutputSetting = data.getBoolean("output34Enabling", false);
            if (show34OutputSetting) {
                chkOutput34Enabling.setVisibility(View.VISIBLE);
                chkOutput34Enabling.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            showRPDOffset = data.getBoolean("rpdOffset", false);
            if (showRPDOffset) {
                if (rpdOffsetContainer != null) {
                    rpdOffsetContainer.setVisibility(View.VISIBLE);
                } else {
                    // The flag is cleared when the layout has no container, so messageReceived and
                    // saveValue never use an RPD spinner that is not shown.
                    showRPDOffset = false;
                }
            } else if (rpdOffsetContainer != null ) {
                rpdOffsetContainer.setVisibility(View.GONE);
            }

            showOLCOffset = data.getBoolean("olcOffset", false);
            if (showOLCOffset) {
                if (olcOffsetContainer != null) {
                    olcOffsetContainer.setVisibility(View.VISIBLE);
                } else {
                    showOLCOffset = false;
                }
            } else if (olcOffsetContainer != null ) {
                olcOffsetContainer.setVisibility(View.GONE);
            }
        }
        // The title uses the plural string only when both offsets are shown.
        if ( showRPDOffset || showOLCOffset ){
            if( offsetTitle != null ) {
                if( showOLCOffset && showRPDOffset ) {
                    offsetTitle.setText(R.string.title_group_offsets);
                } else {
                    offsetTitle.setText(R.string.title_group_offset);
                }
                offsetTitle.setVisibility(View.VISIBLE);
            }
        } else {
            if( offsetTitle != null ) {
                offsetTitle.setVisibility(View.GONE);
                offsetTitle.setVisibility(View.GONE);
            }
        }


        chkPowerSave.setOnCheckedChangeListener(onCheckedChangeListener);
        if(showOnlyALC) {
            chkEnableALC.setOnCheckedChangeListener(onCheckedChangeListener);
        } else {
            alcModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    valueChangedSupport.fire(true);
                }
            });
        }

        // secondGen is read later by sendMessage and saveValue to pick the second-generation
        // message names.
        Map<String, Object> sysConfig = getMainActivity().getSysConfig();
        if (DriverHelper.STATION.getDriverEnum(sysConfig).equals(ACDriver.ACE8_2ndGen)) {
            secondGen = true;
        }
    }

    /**
     * controlOutputs is indexed from output 2 at index 1. Example: for [true, false, true], output
     * 2 reads index 1 and is hidden, output 3 is shown, and output 4 is past the end, so it
     * defaults to shown. A null array shows every output.
     */
    private boolean isOutputControllable(boolean[] controlOutputs, int outputNumber) {
        if (controlOutputs == null) {
            return true;
        } else if (outputNumber - 1 >= controlOutputs.length) {
            return true;
        } else {
            return controlOutputs[outputNumber -1];
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        Map<String, Object> values = this.getMainActivity().parseMessage(message);

        if(saveAppId != null && saveAppId.equals(message.getAppId())) {
            // Values saved, now we close
            saveAppId = null;
            resetChanged();
            getMainActivity().popFragment();
        } else if(!valueChanged && values != null) {
            // Change events are turned off while the widgets are set from the device, and turned
            // back on at the end. The listener fires caused by these setChecked and selection
            // calls happen while it is disabled.
            valueChangedSupport.setEnabled(false);

            // The fp_settings and second-gen replies carry named fields. The legacy
            // fp_adjustment_mode reply carries only the mode, under "value".
            if(useNewSettings) {
                HandleAdjustmentMode(ObjectConvertUtils.convertInstanceOfObject(values.get("ADJ_MODE"), AdjustmentMode.class));
                HandlePowerSave(ObjectConvertUtils.convertInstanceOfObject(values.get("POWER_SAVE"), PerformanceMode.class));

                if(showOutputSettings) {
                    HandleOutput((String)values.get("OUTPUT"));
                }

                if (showOLCOffset && olcOffset != null && olcOffsetContainer != null) {
                    Short ch = StringUtils.numberValueOf(values.get("OLC_OFFSET"), Short.class);
                    if (ch != null) {
                        olcOffset.setEnabled(true);
                        olcOffset.setSelectionByFittingValue(ch);
                    }
                }

                if (showRPDOffset && rpdOffsetContainer != null && rpdOffset != null) {
                    Short driverId = StringUtils.numberValueOf(values.get("RPD_DRIVER"), Short.class);
                    if( driverId != null) {
                        // The RPD offset is shown only for an RPD driver other than USTxCommOnly.
                        // It needs all four of min, max, step and the current value, or the
                        // spinner stays disabled.
                        Driver driver = ACDriver.getDriverFromCode((int) driverId.shortValue());
                        if(isDriverOk(driver)) {
                            Short min = StringUtils.numberValueOf(values.get("RPD_OFFSET_MIN"), Short.class);
                            Short max = StringUtils.numberValueOf(values.get("RPD_OFFSET_MAX"), Short.class);
                            Short step = StringUtils
                                    .numberValueOf(values.get("RPD_OFFSET_STEP_SIZE"), Short.class);
                            Short cur = StringUtils
                                    .numberValueOf(values.get("RPD_OFFSET_VALUE"), Short.class);

                            if (min != null && max != null && step != null && cur != null) {
                                rpdOffset.initValues(min, max, step, 100);
                                rpdOffset.setSelectionByFittingValue(cur);
                                rpdOffset.setEnabled(true);
                            }
                        }
                    }

                }
            } else {
                HandleAdjustmentMode(ObjectConvertUtils.convertInstanceOfObject(values.get("value"), AdjustmentMode.class));
            }

            if (show34OutputSetting) {
                chkOutput34Enabling.setEnabled(true);
                Short controlValue = StringUtils.numberValueOf(values.get("OUTPUT"), Short.class);
                if (controlValue != null) {
                    secondaryOutputControl = controlValue;
                    // Outputs 3 and 4 count as enabled only when both bits 0x4 and 0x8 are set.
                    // Example: 0x0C or 0x0F gives checked, while 0x04 gives unchecked.
                    boolean output34Enabled = ((secondaryOutputControl & 0xC) == 0xC);
                    chkOutput34Enabling.setChecked(output34Enabled);
                }
            }

            valueChangedSupport.setEnabled(true);
        }
    }

    /**
     * Integer.decode accepts decimal, a 0x or # hex prefix and a leading-zero octal form. Example:
     * "0xA" is 10, which checks outputs 2 and 4 and leaves output 3 clear.
     */
    private void HandleOutput(String msgValue) {
        if(msgValue != null) {
            orgOutputValue = Integer.decode(msgValue);
            chkOutput2.setChecked((orgOutputValue & 0x2) > 0);  //output 2
            chkOutput3.setChecked((orgOutputValue & 0x4) > 0);  //output 3
            chkOutput4.setChecked((orgOutputValue & 0x8) > 0);  //output 4
            chkOutput2.setEnabled(true);
            chkOutput3.setEnabled(true);
            chkOutput4.setEnabled(true);
        }
    }

    private void HandlePowerSave(PerformanceMode powerSave) {
        if(powerSave != null) {
            boolean isPower = powerSave == PerformanceMode.POWERSAVE;
            chkPowerSave.setChecked(isPower);
            chkPowerSave.setEnabled(true);
        }
    }

    /**
     * A null or unknown mode leaves the controls untouched and disabled. In ALC-only mode,
     * anything other than ALC_OLC, including MANUAL, shows as unchecked.
     */
    private void HandleAdjustmentMode(AdjustmentMode msgValue) {
        FPAdjustmentMode values = FPAdjustmentMode.adjustmentModeForMode(msgValue);
        if(values != null) {
            if(showOnlyALC) {
                chkEnableALC.setChecked(values == FPAdjustmentMode.ALC_OLC);
                chkEnableALC.setEnabled(true);
            } else {
                alcModeGroup.check(values.radioId);
                setRadioGroupChildrenEnabled(alcModeGroup, true);
            }
        }
    }

    private void setRadioGroupChildrenEnabled(RadioGroup grp, boolean enabled) {
        for (int i = 0; i < grp.getChildCount(); i++) {
            View child = grp.getChildAt(i);
            if(child != null) {
                child.setEnabled(true);
            }
        }
    }

    @Override
    public void sendMessage() {
        strMessageName = "fp_settings";
        EMSMessage msg = getMainActivity().createMessage(strMessageName);

        if (msg == null) {
            strMessageName = "fp_adjustment_mode";

            if (secondGen) {
                strMessageName += "_second_gen";
                useNewSettings = true;
                chkPowerSave.setVisibility(View.VISIBLE);
            } else {
                useNewSettings = false;
            }
            msg = getMainActivity().createMessage(strMessageName);
        } else {
            chkPowerSave.setVisibility(View.VISIBLE);
        }

        if (msg != null) {
            getMainActivity().sendMessage(msg, this);
        }
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    @Override
    public void saveValue() {
        if(strMessageName == null) {
            resetChanged();
            return;
        }

        Map<String, Object> properties = new HashMap<String, Object>();

        String realName = strMessageName;
        if(secondGen) {
            strMessageName = strMessageName + "_second_gen";
        }
        // Uses the read name captured before the second-gen suffix is added. Example: a read of
        // "fp_settings" saves as "fp_settings_save".
        String messageName = realName + "_save";

        FPAdjustmentMode adjustmentMode;
        // The ALC-only checkbox can express only ALC_OLC when checked or OLC when unchecked.
        // MANUAL is reachable only through the radio group.
        if(showOnlyALC) {
            if(chkEnableALC.isChecked()) {
                adjustmentMode = FPAdjustmentMode.ALC_OLC;
            } else {
                adjustmentMode = FPAdjustmentMode.OLC;
            }
        } else {
            adjustmentMode = FPAdjustmentMode.adjustmentModeForRadioIndex(alcModeGroup.getCheckedRadioButtonId());
        }
        if (adjustmentMode == null) {
            resetChanged();
            return;
        }

        if(useNewSettings) {
            properties.put("ADJ_MODE", adjustmentMode.mode);

            properties.put("POWER_SAVE", chkPowerSave.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH);
            if(showOutputSettings) {
                // When the output warning dialog is shown, the dialog's callbacks send the save
                // message, so this method must return without sending a second one.
                if (sendWithOutput(properties, messageName)) return;
            } else if (show34OutputSetting) {
                Short control = secondaryOutputControl;
                if (chkOutput34Enabling.isChecked()) {
                    control = (short) (control | 0xC);
                } else {
                    // The mask 0xFFF3 clears bits 0x4 and 0x8 only. Example: 0x0F becomes 0x03.
                    control = (short) (control & 0xFFF3);
                }
                properties.put("OUTPUT", control);
            }
            if (showOLCOffset && olcOffset != null && olcOffset.isEnabled()) {
                properties.put("OLC_OFFSET", (short) olcOffset.getSelectedValue().intValue());
            }
            if (showRPDOffset && rpdOffset != null && rpdOffset.isEnabled()) {
                properties.put("RPD_OFFSET", (short) rpdOffset.getSelectedValue().intValue());
            }
        } else {
            // Legacy messages take the mode's enumeration value under "data" and ignore power
            // save, outputs and offsets.
            properties.put("data", adjustmentMode.mode.enumerationValue());
        }

        EMSMessage msg = getMainActivity().createMessage(messageName, properties);
        if (msg != null) {
            saveAppId = msg.getAppId();
            getMainActivity().sendMessage(msg, this);
        } else {
            resetChanged();
        }
    }

    /**
     * Merges the visible output checkboxes into the original bitmask and puts the result under
     * OUTPUT. If any output that was on is now off, it shows a warning instead and returns true,
     * and the dialog sends the message. Example: original 0xE with output 3 unchecked gives 0xA,
     * output3Off is true, and the warning lists 3.
     */
    private boolean sendWithOutput(final Map<String, Object> properties, final String messageName) {
        final Integer orgOutput = this.orgOutputValue;
        if (orgOutput == null) {
            return false;
        }
        Integer orgValue = orgOutput;

        if (chkOutput2.getVisibility() == View.VISIBLE) {
            if (chkOutput2.isChecked()) {
                orgValue |= 0x2;
            } else {
                orgValue &= ~0x2;
            }
        }
        if (chkOutput3.getVisibility() == View.VISIBLE) {
            if (chkOutput3.isChecked()) {
                orgValue |= 0x4;
            } else {
                orgValue &= ~0x4;
            }
        }
        if (chkOutput4.getVisibility() == View.VISIBLE) {
            if (chkOutput4.isChecked()) {
                orgValue |= 0x8;
            } else {
                orgValue &= ~0x8;
            }
        }
        final Short shortValue = orgValue.shortValue();

        // Only on-to-off changes raise the warning. Turning an output on is saved without asking.
        final boolean output2Off = (orgOutput & 0x2) > 0 && (orgValue & 0x2) == 0;
        final boolean output3Off = (orgOutput & 0x4) > 0 && (orgValue & 0x4) == 0;
        final boolean output4Off = (orgOutput & 0x8) > 0 && (orgValue & 0x8) == 0;
        String warningOutputs = null;

        if (output2Off || output3Off || output4Off) {
            List<Integer> powerSaveDisableIndex = new ArrayList<Integer>();
            if (output2Off) {powerSaveDisableIndex.add(2);}
            if (output3Off) {powerSaveDisableIndex.add(3);}
            if (output4Off) {powerSaveDisableIndex.add(4);}
            warningOutputs = StringUtils.toHumanReadableList(powerSaveDisableIndex);
        }
        if (warningOutputs != null) {

            ActionDialog dlg = new ActionDialog(getActivity(),
                    "Warning",
                    String.format("Turning off output(s) %s might have consequences.", warningOutputs));
            dlg.setOnFinishedListener(new OnFinishedListener() {
                @Override
                public void OnOK(String resultTxt) {
                    properties.put("OUTPUT", shortValue);
                    EMSMessage msg = getMainActivity().createMessage(messageName, properties);
                    if (msg != null) {
                        saveAppId = msg.getAppId();
                        getMainActivity().sendMessage(msg, FwdSettingsFragment.this);
                    } else {
                        resetChanged();
                    }
                }

                @Override
                public void OnCancel() {
                    EMSMessage msg = getMainActivity().createMessage(messageName, properties);
                    if (msg != null) {
                        saveAppId = msg.getAppId();
                        getMainActivity().sendMessage(msg, FwdSettingsFragment.this);
                    } else {
                        resetChanged();
                    }
                }
            });
            dlg.show();
            return true;
        } else {
            properties.put("OUTPUT", shortValue);
        }
        return false;
    }

    /**
     * The RPD offset is editable only for RPD drivers other than USTxCommOnly.
     */
    private boolean isDriverOk(Driver driver) {
        return driver.isRpd() && !driver.equals(ACDriver.USTxCommOnly);
    }

}
