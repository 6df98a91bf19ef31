/*
 * Shows the forward-path settings popup for a station and writes edits back with a save message.
 * setupUI picks the layout from the UI messaging style. ACE style shows ALSC, slope and, where
 * supported, power-save checkboxes and uses "fp_settings". Any other style shows a three-way radio
 * group and uses "fp_adjustment_mode". messageReceived fills the controls with change events
 * suppressed, and user edits mark changedFields and fire valueChangedSupport. saveValue sends the
 * marked fields as "<name>_save" and remembers the message's app id, so the matching reply clears
 * the edit state and closes the popup.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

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
import com.selvonix.ace8android.communication.enums.ModemDriver;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FwdSettingsFragmentAC3x00 extends BaseAdjustmentFragment implements CommunicatingElement, OnBackPressedExtra {

    /**
     * checkedMode is the radio choice on screen, and lastCheckedMode is the value last confirmed
     * by the device; the radio listener compares the two to decide whether anything changed.
     */
    protected FPAdjustmentMode checkedMode;
    protected FPAdjustmentMode lastCheckedMode;
    /**
     * App id of the save message in flight, or -1 when none is pending; messageReceived uses it to
     * tell a save reply from a read reply.
     */
    private int saveAppId = -1;
    private static final String ADJ_PARAM = "ADJ_MODE";
    private static final String SLOPE_PARAM = "SLOPE_1GHZ";
    private static final String POWER_SAVE_PARAM = "POWER_SAVE";
    /**
     * Device encoding of the 1 GHz slope flag: it arrives as a numeric string and is sent as an
     * int, with 2 meaning on and 1 meaning off.
     */
    private static final int SLOPE_ENABLED = 2;
    private static final int SLOPE_DISABLED = 1;
    private RadioGroup alcModeGroup;
    private CheckBox chkALSCEnabled;
    private CheckBox chkSlopeEnabled;
    private CheckBox chkPowerSave;
    /**
     * Only setupUI's ACE branch sets this, and every later method uses it to choose checkbox
     * handling over radio handling.
     */
    private boolean isACE = false;
    private boolean isPowerSaveSupported = false;
    private boolean isSlopeSupported = true;
    private String messageName = null;

    /**
     * One flag per Changed entry, indexed by ordinal. A set flag means the user edited that
     * control, so incoming values leave it alone and saveValue includes it.
     */
    private boolean[] changedFields = new boolean[Changed.values().length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_ac3x00, container, false);
        ViewHelper.setupFocusHack(v);
        alcModeGroup = (RadioGroup) v.findViewById(R.id.alc_adjustment_mode_group);
        chkALSCEnabled = (CheckBox) v.findViewById(R.id.checkbox_ALSC);
        chkSlopeEnabled = (CheckBox) v.findViewById(R.id.checkbox_SLOPE);
        chkPowerSave = (CheckBox) v.findViewById(R.id.checkbox_powersave);


        // Slope is unsupported on second- and third-generation AC3210 stations. This must run
        // before setupUI, which reads isSlopeSupported.
        Driver driver = DriverHelper.STATION.getDriverEnum(getMainActivity().getSysConfig());
        if(ACDriver.AC3210_2ndGen.equals(driver)||ACDriver.AC3210_3rdGen.equals(driver)){
            isSlopeSupported = false;
        }
        else{
            isSlopeSupported = true;
        }
        setHasOptionsMenu(true);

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
            case R.id.action_refresh: {
                // Clearing the edit flags first lets the refreshed values overwrite every
                // checkbox, which discards unsaved ALSC and slope edits.
                Arrays.fill(changedFields, false);
                sendMessages(true);
                return true;
            }
            case R.id.action_save: {
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void setupUI() {
        Arrays.fill(changedFields, false);
        // -1 means no initial mode was passed, so the controls keep their layout defaults until a
        // reply arrives.
        int adjMode = -1;
        Bundle arguments = getArguments();
        if (arguments != null) {
            adjMode = arguments.getInt("adjustmentMode", -1);
        }
        if (UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) {
            messageName = "fp_settings";
            alcModeGroup.setVisibility(View.GONE);

            chkALSCEnabled.setVisibility(View.VISIBLE);
            if(isSlopeSupported){
                chkSlopeEnabled.setVisibility(View.VISIBLE);
            }
            else{
                chkSlopeEnabled.setVisibility(View.GONE);
            }


            if (adjMode != -1) {
                // The box is ticked only when the passed value equals ALSC's enumeration value;
                // any other mode, such as MANUAL, leaves it unticked.
                chkALSCEnabled.setChecked(adjMode == AdjustmentMode.ALSC.enumerationValue());
                chkALSCEnabled.setEnabled(true);
            }

            chkALSCEnabled.setOnCheckedChangeListener(chkChangedListener);
            if(isSlopeSupported){
                chkSlopeEnabled.setOnCheckedChangeListener(chkChangedListener);
            }


            // Power save is offered for every station driver except ACE3.
            Map<String, Object> config = getMainActivity().getSysConfig();
            Driver driver = DriverHelper.STATION.getDriverEnum(config);
            if(!driver.equals(ACDriver.ACE3)) {
                isPowerSaveSupported = true;
                chkPowerSave.setVisibility(View.VISIBLE);
                chkPowerSave.setOnCheckedChangeListener(chkChangedListener);
            }


            isACE = true;
        } else {
            messageName = "fp_adjustment_mode";

            if(isSlopeSupported){
                chkSlopeEnabled.setVisibility(View.VISIBLE);
            }
            else{
                chkSlopeEnabled.setVisibility(View.GONE);
            }

            if (adjMode != -1) {
                // A linear search turns the integer into an AdjustmentMode. If no mode matches,
                // checkedMode stays null and no radio button is checked.
                for (AdjustmentMode mode : AdjustmentMode.values()) {
                    if (mode.enumerationValue() == adjMode) {

                        checkedMode = lastCheckedMode = FPAdjustmentMode.adjustmentModeForMode(mode);
                        alcModeGroup.check(checkedMode.radioId);
                        break;
                    }

                }
            }
            // The listener is attached after the initial check, so the preset selection does not
            // count as a change.
            alcModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    checkedMode = FPAdjustmentMode.adjustmentModeForRadioIndex(checkedId);
                    // Fires true only when the new choice differs from the last confirmed mode, so
                    // reselecting the confirmed mode reports no change.
                    valueChangedSupport.fire(lastCheckedMode != checkedMode);
                }
            });
        }
        invalidateLayout();
    }

    private void invalidateLayout() {
        if (isACE) {
            String modem = DriverHelper.MODEM.getDriver(getMainActivity().getSysConfig());
            // ALSC is hidden when the modem driver name equals AC6915, ignoring case; a null modem
            // keeps it visible.
            boolean hideAlsc = modem != null && modem.equalsIgnoreCase(ModemDriver.AC6915.toString());


            chkALSCEnabled.setVisibility(hideAlsc ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        Map<String, Object> values = getMainActivity().parseMessage(message);

        // A reply whose app id matches the pending save confirms the save; any other reply is
        // treated as fresh values to display.
        if (saveAppId == message.getAppId()) {
            resetChanged();
            Arrays.fill(changedFields, false);

            if (!isACE) {
                // In radio mode the saved choice becomes the new confirmed mode, so later
                // comparisons start from it.
                lastCheckedMode = checkedMode;
            }
            saveAppId = -1;
            ((MainActivity) getActivity()).popFragment();
        } else {
            // Disabling change support makes chkChangedListener return early, so the setChecked
            // calls below are not taken as user edits. Support is re-enabled at the end.
            valueChangedSupport.setEnabled(false);
            if (isACE) {

                // A field the user edited but has not saved is skipped, so the reply cannot
                // overwrite the edit.
                if (!changedFields[Changed.ALSC.ordinal()]) {
                    AdjustmentMode mode = (AdjustmentMode) values.get(ADJ_PARAM);
                    if (mode != null) {
                        chkALSCEnabled.setEnabled(true);
                        chkALSCEnabled.setChecked(mode == AdjustmentMode.ALSC);
                    }
                }

                if (isSlopeSupported && !changedFields[Changed.SLOPE.ordinal()]) {
                    String mode = (String) values.get(SLOPE_PARAM);
                    if (mode != null) {
                        // A value of "2" gives 2 and ticks the box, while "1" leaves it unticked;
                        // a non-numeric string would throw NumberFormatException.
                        int s = Integer.parseInt(mode);
                        chkSlopeEnabled.setEnabled(true);
                        chkSlopeEnabled.setChecked(s == SLOPE_ENABLED);
                    }
                }

                if(isPowerSaveSupported && !changedFields[Changed.POWER_SAVE.ordinal()]) {
                    // Power save is refreshed only when the user has not edited it.
                    PerformanceMode mode = ObjectConvertUtils.convertInstanceOfObject(values.get(POWER_SAVE_PARAM), PerformanceMode.class);
                    if (mode != null) {
                        chkPowerSave.setChecked(mode == PerformanceMode.POWERSAVE);
                        chkPowerSave.setEnabled(true);
                    }
                }

            } else if (!valueChanged || !valueChanging) {
                AdjustmentMode adjMode = (AdjustmentMode) values.get("value");
                checkedMode = lastCheckedMode = FPAdjustmentMode.adjustmentModeForMode(adjMode);
                alcModeGroup.check(checkedMode.radioId);
            }
            valueChangedSupport.setEnabled(true);
        }
    }

    /**
     * Shared by the ACE checkboxes and ignored while messageReceived fills in values. Each edit
     * sets its flag in changedFields and fires a change.
     */
    private CompoundButton.OnCheckedChangeListener chkChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!valueChangedSupport.isEnabled()) {
                return;
            }
            Changed change = null;
            switch (buttonView.getId()) {
                case R.id.checkbox_ALSC:
                    change = Changed.ALSC;
                    break;
                case R.id.checkbox_SLOPE:
                    change = Changed.SLOPE;
                    break;
                case R.id.checkbox_powersave:
                    change = Changed.POWER_SAVE;
                    break;
            }
            if (change != null) {
                changedFields[change.ordinal()] = true;
                valueChangedSupport.fire(true);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener rbChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            changedFields[Changed.ALSC.ordinal()] = true;
        }
    };

    @Override
    public void sendMessage() {
        invalidateLayout();
        // messageName is set only by setupUI, so nothing is requested before setupUI has run.
        if (messageName == null) {
            return;
        }

        EMSMessage m = getMainActivity().createMessage(messageName);

        if (m != null) {
            getMainActivity().sendMessage(m, this);
        }
    }

    @Override
    public void saveValue() {

        // Without a message name there is nothing to save, so the edit state is cleared instead.
        if (messageName == null) {
            Arrays.fill(changedFields, false);
            resetChanged();
            return;
        }
        Map<String, Object> values = new HashMap<>();
        if (isACE) {

            if (changedFields[Changed.ALSC.ordinal()]) {
                // An unticked ALSC box is saved as MANUAL, never as INT_MANUAL.
                values.put(ADJ_PARAM, chkALSCEnabled.isChecked() ? AdjustmentMode.ALSC : AdjustmentMode.MANUAL);
            }
            if (isSlopeSupported && changedFields[Changed.SLOPE.ordinal()]) {
                values.put(SLOPE_PARAM, chkSlopeEnabled.isChecked() ? SLOPE_ENABLED : SLOPE_DISABLED);
            }
            // Power save is always written when supported. In ACE mode on a non-ACE3 station, a
            // save message is therefore built even when no tracked field changed.
            if(isPowerSaveSupported) {
                values.put(POWER_SAVE_PARAM, chkPowerSave.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH);
            }
        } else {
            // Radio mode always sends the selected mode's enumeration integer under "data".
            values.put("data", checkedMode.mode.enumerationValue());
        }
        // Reached in ACE mode when no tracked field changed and power save is unsupported.
        if (values.size() <= 0) {
            Arrays.fill(changedFields, false);
            resetChanged();
            return;
        }
        EMSMessage message = getMainActivity().createMessage(messageName + "_save", values);
        if (message != null) {
            // The id is stored before sending so that the reply, matched by app id in
            // messageReceived, closes the popup.
            saveAppId = message.getAppId();
            getMainActivity().sendMessage(message, this);
        } else {
            Arrays.fill(changedFields, false);
            resetChanged();
        }
    }


    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    @Override
    public boolean ExitBlockTask() {

        return false;
    }


    /**
     * Links each radio button id to the AdjustmentMode it selects. The static maps give lookups in
     * both directions and return null for an id or mode outside these three.
     */
    public enum FPAdjustmentMode {

        ALSC(R.id.radio_alc_olc, AdjustmentMode.ALSC),

        INT_MANUAL(R.id.radio_olc, AdjustmentMode.INT_MANUAL),

        MANUAL(R.id.radio_manual, AdjustmentMode.MANUAL);

        private static final HashMap<Integer, FPAdjustmentMode> radioValueMap = new HashMap<>();
        private static final HashMap<AdjustmentMode, FPAdjustmentMode> modeValueMap = new HashMap<>();

        static {
            // The static block runs after the constants are created, so values() is complete here.
            for (int i = 0; i < FPAdjustmentMode.values().length; ++i) {
                FPAdjustmentMode e = FPAdjustmentMode.values()[i];
                radioValueMap.put(e.radioId, e);
                modeValueMap.put(e.mode, e);
            }
        }

        public final int radioId;
        public final AdjustmentMode mode;

        private FPAdjustmentMode(int radioId, AdjustmentMode mode) {
            this.radioId = radioId;
            this.mode = mode;
        }

        public static FPAdjustmentMode adjustmentModeForRadioIndex(int radioIndex) {
            return radioValueMap.get(radioIndex);
        }

        public static FPAdjustmentMode adjustmentModeForMode(AdjustmentMode mode) {
            return modeValueMap.get(mode);
        }
    }

    /**
     * Indexes changedFields; ALSC, slope and power save edits are tracked.
     */
    private enum  Changed{
        ALSC,
        SLOPE,
        POWER_SAVE,
    }

}
