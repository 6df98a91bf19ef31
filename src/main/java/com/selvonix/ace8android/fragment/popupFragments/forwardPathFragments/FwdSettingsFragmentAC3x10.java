/*
 * Shows a fixed form of ALSC, 1 GHz slope and power-save checkboxes and exchanges it with the
 * device through "fp_settings" and "fp_settings_save" messages. setupUI wires one shared listener
 * and presets ALSC from the fragment arguments. sendMessage re-evaluates which boxes the station
 * and modem drivers allow, then requests current values. Replies go through messageReceived into
 * setValues, which fills the boxes with change events suppressed. User edits set changeFields, and
 * saveValue sends only the flagged fields, keeping the app id so the matching reply clears edit
 * state and closes the popup.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FwdSettingsFragmentAC3x10 extends BaseAdjustmentFragment implements OnBackPressedExtra {

    private static final String MESSAGE_NAME = "fp_settings";
    private static final String ADJ_PARAM = "ADJ_MODE";
    private static final String SLOPE_PARAM = "SLOPE_1GHZ";
    private static final String POWER_PARAM = "POWER_SAVE";
    /**
     * The slope flag travels as 2 for on and 1 for off; received values are numeric strings.
     */
    private static final int SLOPE_ENABLED = 2;
    private static final int SLOPE_DISABLED = 1;

    private CheckBox chkALSCEnabled;
    private CheckBox chkSlope1GHz;
    private CheckBox chkPowerSave;
    /**
     * -1 means no save is pending; the boxed value is compared through intValue.
     */
    private Integer saveAppId = -1;
    /**
     * One flag per Changed ordinal, set by changedListener and read by saveValue so that only
     * edited fields are sent.
     */
    private boolean[] changeFields = new boolean[Changed.values().length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_ac3x10, container, false);
        ViewHelper.setupFocusHack(v);
        setHasOptionsMenu(true);
        setupUI(v);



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
                // Clears the edit flags, so a later save sends only what is edited after this
                // refresh.
                Arrays.fill(changeFields, false);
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

    private void setupUI(View v) {
        Arrays.fill(changeFields, false);

        chkALSCEnabled = (CheckBox) v.findViewById(R.id.checkbox_ALSC);
        chkSlope1GHz = (CheckBox) v.findViewById(R.id.checkbox_SLOPE);
        chkPowerSave = (CheckBox) v.findViewById(R.id.checkbox_powersave);

        chkALSCEnabled.setOnCheckedChangeListener(changedListener);
        chkSlope1GHz.setOnCheckedChangeListener(changedListener);
        chkPowerSave.setOnCheckedChangeListener(changedListener);


        Bundle arguments = getArguments();
        if (arguments != null) {
            int adjMode = arguments.getInt("adjustmentMode", -1);
            AdjustmentMode mode = AdjustmentMode.getAdjustmentModeFromInt(adjMode);
            if (mode != null) {

                // Only ALSC ticks the box here; any other mode leaves the layout default.
                if (mode == AdjustmentMode.ALSC) {
                    chkALSCEnabled.setChecked(true);
                    chkALSCEnabled.setEnabled(true);
                }
            }
        }

        // Applied at once so visibility is correct before the first sendMessage.
        invalidateLayout();
    }

    private void invalidateLayout(){
        Map<String, Object> config = getMainActivity().getSysConfig();
        Driver modemDriver = DriverHelper.MODEM.getDriverEnum(config);
        // ALSC is hidden when the modem driver is AC6915.
        boolean isAc6915 = ACDriver.AC6915.equals(modemDriver);
        chkALSCEnabled.setVisibility(isAc6915 ? View.GONE : View.VISIBLE);

        Driver stationDriver = DriverHelper.STATION.getDriverEnum(config);
        boolean isAc32Gen2 = ACDriver.AC3210_2ndGen.equals(stationDriver);
        // Slope is hidden only for second-generation AC3210 stations.
        chkSlope1GHz.setVisibility(!isAc32Gen2 ? View.VISIBLE : View.GONE);

    }



    @Override
    public void sendMessage(){
        invalidateLayout();

        EMSMessage m = getMainActivity().createMessage(MESSAGE_NAME);
        getMainActivity().sendMessage(m, this);
    }

    @Override
    public void messageReceived(EMSMessage message){

        // After the pop, execution continues, so the save reply is still parsed and passed to
        // setValues.
        if (saveAppId.intValue() == message.getAppId()) {
            resetChanged();
            Arrays.fill(changeFields, false);
            saveAppId = -1;
            ((MainActivity) getActivity()).popFragment();

        }

        Map<String, Object> values = getMainActivity().parseMessage(message);
        setValues(values);
    }

    private void setValues(Map<String, Object> values) {
        // The whole update is skipped while the user is editing or has unsaved changes, so no
        // field is overwritten mid-edit.
        if (values == null || valueChanging || valueChanged) {
            return;
        }
        // Suppressing change support makes changedListener ignore these setChecked calls instead
        // of marking them as edits.
        valueChangedSupport.setEnabled(false);

        Object mode = values.get(ADJ_PARAM);
        if (mode != null) {
            AdjustmentMode adj = (AdjustmentMode) mode;
            chkALSCEnabled.setChecked(adj == AdjustmentMode.ALSC);
            chkALSCEnabled.setEnabled(true);
        }

        Object slope = values.get(SLOPE_PARAM);
        if (slope != null) {
            // A value of "2" ticks the box and "1" leaves it unticked; a non-numeric string would
            // throw NumberFormatException.
            int s = Integer.parseInt((String) slope);
            chkSlope1GHz.setChecked(s == SLOPE_ENABLED);
            chkSlope1GHz.setEnabled(true);
        }

        Object powerSave = values.get(POWER_PARAM);
        // Values of any type other than PerformanceMode are ignored.
        if (powerSave != null && powerSave instanceof PerformanceMode) {
            PerformanceMode m = (PerformanceMode) powerSave;
            chkPowerSave.setChecked(m == PerformanceMode.POWERSAVE);
            chkPowerSave.setEnabled(true);
        }

        valueChangedSupport.setEnabled(true);
    }

    /**
     * Marks the edited box in changeFields and reports a change. It does nothing while setValues
     * has change support disabled.
     */
    private CompoundButton.OnCheckedChangeListener changedListener = new CompoundButton.OnCheckedChangeListener() {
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
                    change = Changed.POWERSAVE;
                    break;
            }
            if (change != null) {
                changeFields[change.ordinal()] = true;
                valueChangedSupport.fire(true);
            }
        }
    };

    @Override
    public void saveValue() {
        Map<String, Object> values = new HashMap<>();
        if (changeFields[Changed.ALSC.ordinal()]) {
            // An unticked ALSC box is saved as MANUAL.
            values.put(ADJ_PARAM, chkALSCEnabled.isChecked() ? AdjustmentMode.ALSC : AdjustmentMode.MANUAL);
        }

        if (changeFields[Changed.SLOPE.ordinal()]) {
            values.put(SLOPE_PARAM, chkSlope1GHz.isChecked() ? SLOPE_ENABLED : SLOPE_DISABLED);
        }

        if (changeFields[Changed.POWERSAVE.ordinal()]) {
            values.put(POWER_PARAM, chkPowerSave.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH);
        }

        // When nothing was flagged, the state is cleared and no message is sent.
        if (values.size() <= 0) {
            resetChanged();
            Arrays.fill(changeFields, false);
            return;
        }

        EMSMessage m = getMainActivity().createMessage(MESSAGE_NAME + "_save", values);
        if (m != null) {
            // The id is stored before sending so that messageReceived can recognise the confirming
            // reply.
            saveAppId = m.getAppId();
            getMainActivity().sendMessage(m, this);
        } else {
            resetChanged();
            Arrays.fill(changeFields, false);
        }


    }

    @Override
    public boolean OnBackPressExit(){
        return true;
    }

    @Override
    public boolean ExitBlockTask(){

        return false;
    }

    /**
     * Indexes changeFields. Because POWERSAVE is tracked, power save is sent only when edited.
     */
    private enum  Changed{
        ALSC,
        SLOPE,
        POWERSAVE
    };

}
