/*
 * Shows and edits a device's forward-path settings: power-save mode, adjustment mode, three
 * outputs packed into one bitmask, two receivers, two test-point selectors and the installed RPD
 * type. sendMessage asks for "fp_settings", and messageReceived loads the reply into the widgets
 * with valueChangedSupport disabled, so those updates are not counted as edits. User edits reach
 * shared listeners that add the widget's tag, which is also its parameter name, to the changes
 * set. saveValue turns each changed tag into a parameter and queues a confirmation dialog for
 * turning outputs off or choosing RPD "None". It shows those dialogs one at a time, then sends
 * "fp_settings_save". The reply whose app id matches that save pops the fragment.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

import android.os.Bundle;
import android.util.Pair;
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
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.communication.enums.RpdType;
import com.selvonix.ace8android.communication.enums.TestPoint;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.PredefinedSpinner;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FwdSettingsFragmentICON extends BaseAdjustmentFragment implements OnBackPressedExtra {

    private static final String ENABLED_STATE = "Enabled";
    private static final String DISABLED_STATE = "Disabled";
    private static final String MESSAGE_NAME = "fp_settings";
    private static final String PARAM_POWER_SAVE = "POWER_SAVE";
    private static final String PARAM_ADJ_MODE = "ADJ_MODE";
    private static final String PARAM_OUTPUT = "OUTPUT";
    private static final String PARAM_RX1 = "RX_1_ENABLED";
    private static final String PARAM_RX2 = "RX_2_ENABLED";
    private static final String PARAM_TEST_OUT_12 = "TEST_OUT_12";
    private static final String PARAM_TEST_OUT_34 = "TEST_OUT_34";
    private static final String PARAM_RPD = "RPD_TYPE";

    private ViewGroup root;
    private PredefinedSpinner spnPowerSave;
    private CheckBox chkPowerSave;
    private CheckBox chkAlcMode;
    private CheckBox chkOutput2;
    private CheckBox chkOutput3;
    private CheckBox chkOutput4;
    private CheckBox chkReceiver1;
    private CheckBox chkReceiver2;
    private PredefinedSpinner spnTestPoint12;
    private PredefinedSpinner spnTestPoint34;
    private PredefinedSpinner spnInstalledRPD;

    private Set<String> changes = new HashSet<>();
    private int saveAppId = -1;
    private Integer orgOutputValue;
    private boolean enablePowerSaveSpinner = false;

    /**
     * Both answers are fixed for the OnBackPressedExtra interface, and nothing in this class
     * changes them.
     */
    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every editable widget gets its parameter name as its view tag. saveValue later uses
        // findViewWithTag to find the widget for each changed parameter, so tags must stay unique
        // per parameter, except for the output checkboxes.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_icon7900, container, false);
        ViewHelper.setupFocusHack(root);

        // Picks the power-save control by firmware: when compareSw against "2.0.3" gives zero or
        // less, the three-way spinner is used; otherwise the two-state checkbox is used.
        if (SessionInfo.getInstance().compareSw("2.0.3", "\\.") <= 0) {
            enablePowerSaveSpinner = true;
        } else {
            enablePowerSaveSpinner = false;
        }

        chkPowerSave = (CheckBox) root.findViewById(R.id.enablePowerSaveChk);
        // Only the control in use gets the POWER_SAVE tag. findViewWithTag then resolves to it,
        // and the hidden control has no tag, so addChange ignores its events.
        if (!enablePowerSaveSpinner)
            chkPowerSave.setTag(PARAM_POWER_SAVE);
        chkPowerSave.setOnCheckedChangeListener(onCheckedChangeListener);

        spnPowerSave = (PredefinedSpinner) root.findViewById(R.id.power_save_spinner);
        if (enablePowerSaveSpinner)
            spnPowerSave.setTag(PARAM_POWER_SAVE);
        spnPowerSave.setOnItemSelectedExListener(onItemSelectedListener);

        if (enablePowerSaveSpinner) {
            root.findViewById(R.id.power_save_spinner_title).setVisibility(View.VISIBLE);
            spnPowerSave.setVisibility(View.VISIBLE);
            chkPowerSave.setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.power_save_spinner_title).setVisibility(View.GONE);
            spnPowerSave.setVisibility(View.GONE);
            chkPowerSave.setVisibility(View.VISIBLE);
        }

        chkAlcMode = (CheckBox) root.findViewById(R.id.enableAlcChk);
        chkAlcMode.setTag(PARAM_ADJ_MODE);
        chkAlcMode.setOnCheckedChangeListener(onCheckedChangeListener);

        chkOutput2 = (CheckBox) root.findViewById(R.id.enableOutput2Chk);
        // All three output checkboxes share the OUTPUT tag. findViewWithTag returns only one of
        // them, but appendChange rebuilds the whole bitmask from all three boxes.
        chkOutput2.setTag(PARAM_OUTPUT);
        chkOutput2.setOnCheckedChangeListener(onCheckedChangeListener);

        chkOutput3 = (CheckBox) root.findViewById(R.id.enableOutput3Chk);
        chkOutput3.setTag(PARAM_OUTPUT);
        chkOutput3.setOnCheckedChangeListener(onCheckedChangeListener);

        chkOutput4 = (CheckBox) root.findViewById(R.id.enableOutput4Chk);
        chkOutput4.setTag(PARAM_OUTPUT);
        chkOutput4.setOnCheckedChangeListener(onCheckedChangeListener);

        chkReceiver1 = (CheckBox) root.findViewById(R.id.enableReceiver1Chk);
        chkReceiver1.setTag(PARAM_RX1);
        chkReceiver1.setOnCheckedChangeListener(onCheckedChangeListener);

        chkReceiver2 = (CheckBox) root.findViewById(R.id.enableReceiver2Chk);
        chkReceiver2.setTag(PARAM_RX2);
        chkReceiver2.setOnCheckedChangeListener(onCheckedChangeListener);
        // Receiver 2 can only be edited when the system configuration reports RX2_PKF.
        // appendChange skips saving RX2 while this box is disabled.
        invalidateRx2State();

        spnInstalledRPD = (PredefinedSpinner) root.findViewById(R.id.installerRpdSpinner);
        spnInstalledRPD.setTag(PARAM_RPD);
        spnInstalledRPD.setOnItemSelectedExListener(onItemSelectedListener);
        spnTestPoint12 = (PredefinedSpinner) root.findViewById(R.id.testPoint12Spinner);
        spnTestPoint12.setTag(PARAM_TEST_OUT_12);
        spnTestPoint12.setOnItemSelectedExListener(onItemSelectedListener);
        spnTestPoint34 = (PredefinedSpinner) root.findViewById(R.id.testPoint34Spinner);
        spnTestPoint34.setTag(PARAM_TEST_OUT_34);
        spnTestPoint34.setOnItemSelectedExListener(onItemSelectedListener);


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
        switch (item.getItemId()) {
            case R.id.action_save:
                // Both menu actions go to methods that are not declared in this class.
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
    public void messageReceived(EMSMessage msg) {
        // A save is pending while saveAppId is not -1. Its reply closes the fragment before the
        // isMessageOk check, so any reply with that id pops it.
        if (saveAppId == msg.getAppId()) {
            ((MainActivity) getActivity()).popFragment();
            saveAppId = -1;
            return;
        }
        if (!MessageHelper.isMessageOk(msg)) {
            return;
        }
        Map<String, Object> params = getMainActivity().parseMessage(msg);
        // Incoming values are dropped while the user has unsaved or in-progress edits, so a
        // refresh cannot overwrite them.
        if (valueChanged || valueChanging) {
            return;
        }
        if (params != null) {
            // setChecked and setSelectionByValue below trigger the same listeners as user input.
            // With support disabled, addChange records nothing, so loading values never marks them
            // as changed.
            valueChangedSupport.setEnabled(false);
            AdjustmentMode adjMode = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_ADJ_MODE),
                    AdjustmentMode.class);
            // Only ALC_OLC checks the box. Any other mode, or a missing value, leaves it
            // unchecked.
            chkAlcMode.setChecked(AdjustmentMode.ALC_OLC.equals(adjMode));

            PerformanceMode powerMode = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_POWER_SAVE),
                    PerformanceMode.class);

            if (enablePowerSaveSpinner) {
                if (powerMode != null)
                    spnPowerSave.setSelectionByValue(powerMode.enumerationValue());
            } else
                chkPowerSave.setChecked(PerformanceMode.POWERSAVE.equals(powerMode));

            String outputStr = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_OUTPUT), String.class);
            if (outputStr != null) {
                try {
                    // The raw OUTPUT value is kept because getOutputParams uses it as the base
                    // when saving. For example, 13 (binary 1101) shows output 2 off and outputs 3
                    // and 4 on. Bit 0x0001 is kept unchanged. A value that is not a number leaves
                    // the boxes and the stored base as they were.
                    orgOutputValue = Integer.valueOf(outputStr);
                    chkOutput2.setChecked((orgOutputValue & 0x0002) > 0);
                    chkOutput3.setChecked((orgOutputValue & 0x0004) > 0);
                    chkOutput4.setChecked((orgOutputValue & 0x0008) > 0);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            String rx1Val = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_RX1), String.class);
            // The comparison ignores case. A null or other state string unchecks the receiver.
            chkReceiver1.setChecked(StringUtils.equalsIgnoreCase(ENABLED_STATE, rx1Val));
            String rx2Val = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_RX2), String.class);
            chkReceiver2.setChecked(StringUtils.equalsIgnoreCase(ENABLED_STATE, rx2Val));
            // Reapplies the receiver 2 enabled state from the current system configuration after
            // the boxes are reloaded.
            invalidateRx2State();

            TestPoint testPoint = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_TEST_OUT_12), TestPoint.class);
            // A missing test point or RPD value leaves that spinner's selection unchanged.
            if (testPoint != null) {
                spnTestPoint12.setSelectionByValue(testPoint.enumerationValue());
            }
            testPoint = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_TEST_OUT_34), TestPoint.class);
            if (testPoint != null) {
                spnTestPoint34.setSelectionByValue(testPoint.enumerationValue());
            }

            RpdType rpdType = ObjectConvertUtils.convertInstanceOfObject(params.get(PARAM_RPD), RpdType.class);
            if (rpdType != null) {
                spnInstalledRPD.setSelectionByValue(rpdType.enumerationValue());
            }
            valueChangedSupport.setEnabled(true);
        }

        // Test-point controls are hidden when swCompare against "1.1.0" gives zero or more. This
        // check also runs when the reply could not be parsed.
        if (SessionInfo.getInstance().swCompare("1.1.0", "\\.") >= 0) {
            root.findViewById(R.id.testPointSectionTitle).setVisibility(View.GONE);
            root.findViewById(R.id.testPoint12Title).setVisibility(View.GONE);
            root.findViewById(R.id.testPoint34Title).setVisibility(View.GONE);
            spnTestPoint12.setVisibility(View.GONE);
            spnTestPoint34.setVisibility(View.GONE);
        }
    }

    @Override
    public void sendMessage() {
        EMSMessage msg = getMainActivity().createMessage(MESSAGE_NAME);
        // If the request message cannot be created, nothing is sent and the widgets keep their
        // values.
        if (msg != null) {
            getMainActivity().sendMessage(msg, this);
        }
    }

    @Override
    public void saveValue() {
        final Map<String, Object> parameters = new HashMap<>();
        final Map<String, Object> tempParameters = new HashMap<>();
        final List<Pair<String, ActionDialog>> warningDialogs = new ArrayList<>();

        // changes is a set, so each parameter is processed once however often it was edited.
        // parameters gets values that can be saved directly. tempParameters holds values that wait
        // for a warning dialog to be confirmed.
        for (String tag : changes) {
            final View view = root.findViewWithTag(tag);
            ActionDialog warningDialog = appendChange(tag, view, parameters, tempParameters);
            if (warningDialog != null) {
                warningDialogs.add(Pair.create(tag, warningDialog));
            }
        }

        showWarningsOrSave(warningDialogs, parameters, tempParameters);
    }

    private void showWarningsOrSave(final List<Pair<String, ActionDialog>> warningDialogs,
                                    final Map<String, Object> parameters,
                                    final Map<String, Object> tempParameters) {
        // Each call removes the next queued warning and waits on its dialog. Both OK and Cancel
        // call this method again, so the dialogs appear one after another. Only OK copies the held
        // value from tempParameters into parameters. Once the queue is empty, the save is sent
        // with whatever was accepted.
        Pair<String, ActionDialog> param = getNextWarning(warningDialogs);
        if (param != null) {
            final String warnedParamName = param.first;
            final ActionDialog currentWarningDialog = param.second;
            currentWarningDialog.setOnFinishedListener(new OnFinishedListener() {
                @Override
                public void OnOK(String text) {
                    parameters.put(warnedParamName, tempParameters.get(warnedParamName));
                    showWarningsOrSave(warningDialogs, parameters, tempParameters);
                }

                @Override
                public void OnCancel() {
                    showWarningsOrSave(warningDialogs, parameters, tempParameters);
                }
            });
            currentWarningDialog.show();
        } else saveValue(parameters);
    }

    private Pair<String, ActionDialog> getNextWarning(List<Pair<String, ActionDialog>> dialogs) {
        // Removing the head also consumes the list, so every dialog is shown at most once.
        return !dialogs.isEmpty() ? dialogs.remove(0) : null;
    }

    private void saveValue(Map<String, Object> parameters) {
        // If every change was cancelled, or none produced a parameter, nothing is sent and the
        // pending tags are cleared.
        if (parameters.size() == 0) {
            resetChanged();
            return;
        }
        Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
        // Pending tags are cleared before sending. saveAppId then holds the request id until the
        // matching reply arrives.
        changes.clear();

        EMSMessage msg = getMainActivity().createMessage(MESSAGE_NAME + "_save", parameters);
        if (msg != null) {
            saveAppId = msg.getAppId();
            getMainActivity().sendMessage(msg, this);
        }
    }

    @Override
    public void resetChanged() {
        // Clears the base-class change state and also the pending parameter tags.
        super.resetChanged();
        changes.clear();
    }

    private void addChange(View view) {
        if (view == null) return;
        // Changes are recorded only while valueChangedSupport is enabled, so loading values
        // programmatically adds nothing. Widgets without a tag, such as the unused power-save
        // control, are ignored.
        if (valueChangedSupport.isEnabled()) {
            String tag = ObjectConvertUtils.convertInstanceOfObject(view.getTag(), String.class);
            if (tag != null) {
                changes.add(tag);
            }
        }
    }

    private void invalidateRx2State() {
        boolean hasRx2PKF = SystemConfigurationHelper.getBooleanConfig(getMainActivity().getSysConfig(), "RX2_PKF",
                false);
        chkReceiver2.setEnabled(hasRx2PKF);
    }

    /**
     * One listener serves every checkbox. The tag on the button that fired tells addChange which
     * parameter changed.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            addChange(buttonView);
            valueChangedSupport.fire(true);
        }
    };

    /**
     * One listener serves every spinner, keyed by the spinner's tag. Clearing the selection
     * records nothing.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            addChange(parent);
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private ActionDialog appendChange(String tag, View view, Map<String, Object> parameters,
                                      Map<String, Object> tempParameters) {
        // A tag whose view cannot be found adds no parameter and no warning. Each case reads only
        // the checkbox or the spinner, depending on which widget carries that tag.
        if (view == null) return null;
        ActionDialog warningDialog = null;
        final CheckBox checkBox = ObjectConvertUtils.convertInstanceOfObject(view, CheckBox.class);
        final PredefinedSpinner spinner = ObjectConvertUtils.convertInstanceOfObject(
                view, PredefinedSpinner.class);

        switch (tag) {
            case PARAM_ADJ_MODE:
                parameters.put(tag, checkBox.isChecked() ? AdjustmentMode.ALC_OLC : AdjustmentMode.OLC);
                break;
            case PARAM_POWER_SAVE:
                if (enablePowerSaveSpinner) {
                    if (spinner != null) {
                        // The selected value must equal the enumeration value of AUTOMATIC, HIGH
                        // or POWERSAVE. Any other value adds no parameter.
                        int savePowerSpinnerSelected = spinner.getSelectedValue();
                        if (savePowerSpinnerSelected == PerformanceMode.AUTOMATIC.enumerationValue())
                            parameters.put(tag, PerformanceMode.AUTOMATIC);
                        else if (savePowerSpinnerSelected == PerformanceMode.HIGH.enumerationValue())
                            parameters.put(tag, PerformanceMode.HIGH);
                        else if (savePowerSpinnerSelected == PerformanceMode.POWERSAVE.enumerationValue())
                            parameters.put(tag, PerformanceMode.POWERSAVE);
                    }
                } else {
                    if (checkBox != null)
                        parameters.put(tag, checkBox.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH);
                }
                break;
            case PARAM_RX1:
            case PARAM_RX2:
                // Receiver 2 is only saved while its checkbox is enabled
                if (PARAM_RX2.equals(tag) && !checkBox.isEnabled()) {
                    break;
                }
                parameters.put(tag, checkBox.isChecked() ? ENABLED_STATE : DISABLED_STATE);
                break;
            case PARAM_TEST_OUT_12:
            case PARAM_TEST_OUT_34:
                // The test point is resolved from the spinner's display text, not from its numeric
                // value.
                parameters.put(tag, TestPoint.displayToEnum(spinner.getSelectedDisplayValue()));
                break;
            case PARAM_OUTPUT:
                warningDialog = getOutputParams(parameters, tempParameters);
                break;
            case PARAM_RPD:
                // Selecting "None" needs confirmation, so the value waits in tempParameters. Any
                // other RPD type goes straight into parameters.
                if ("None".equalsIgnoreCase(spinner.getSelectedDisplayValue())) {
                    tempParameters.put(tag, spinner.getSelectedValue());
                    warningDialog = new ActionDialog(getActivity(), "Warning", "Remote connection by RPD will be" +
                            " " +
                            "lost if there are no RPD modules installed");
                } else {
                    parameters.put(tag, spinner.getSelectedValue());
                }
                break;
        }

        return warningDialog;
    }

    private ActionDialog getOutputParams(Map<String, Object> parameters, Map<String, Object> tempParameters) {
        ActionDialog warningDialog = null;
        if (orgOutputValue == null) return null;
        // Starts from the bitmask last received, so bits other than 0x0002, 0x0004 and 0x0008 are
        // sent back unchanged. For example, from 13 with output 4 unchecked, value becomes 13 & ~8
        // = 5.
        Integer value = orgOutputValue;
        if (chkOutput2.isChecked()) {
            value |= 0x0002;
        } else {
            value &= ~0x0002;
        }
        if (chkOutput3.isChecked()) {
            value |= 0x0004;
        } else {
            value &= ~0x0004;
        }
        if (chkOutput4.isChecked()) {
            value |= 0x0008;
        } else {
            value &= ~0x0008;
        }
        // The bitmask is sent as a short, so only its low 16 bits are kept.
        short outputValue = value.shortValue();
        // An output counts as turned off only if it was on in the received value and is off now.
        // Turning outputs on never asks for confirmation. For 13 to 5, only output 4 is reported.
        boolean output2Off = (orgOutputValue & 0x0002) > 0 && (value & 0x0002) == 0;
        boolean output3Off = (orgOutputValue & 0x0004) > 0 && (value & 0x0004) == 0;
        boolean output4Off = (orgOutputValue & 0x0008) > 0 && (value & 0x0008) == 0;

        String turnedOffOutputs = null;
        if (output2Off || output4Off || output3Off) {
            List<Integer> list = new ArrayList<>();
            if (output2Off) list.add(2);
            if (output3Off) list.add(3);
            if (output4Off) list.add(4);
            turnedOffOutputs = com.selvonix.ace8android.utilities.StringUtils.toHumanReadableList(list);
        }

        // When any output is turned off, the whole new bitmask waits for confirmation. Cancelling
        // the dialog keeps all three outputs as received, including any output that was switched
        // on.
        if (turnedOffOutputs != null) {
            tempParameters.put(PARAM_OUTPUT, outputValue);
            warningDialog = new ActionDialog(getActivity(), "Warning",
                    String.format("Turning off output(s) %s might have consequences.", turnedOffOutputs));
        } else {
            parameters.put(PARAM_OUTPUT, outputValue);
        }

        return warningDialog;
    }

    private void setupUI()
    {
    }
}
