/*
 * An Android fragment that shows and edits a device's forward-path settings through EMS messages
 * named "fp_settings_1x2". onCreateView tags each control with the message key it edits and leaves
 * it disabled. messageReceived later fills the controls from a parsed reply and enables each one
 * whose value arrived, with change tracking switched off meanwhile. User edits add those tags to
 * the changes set. saveValue sends only the changed keys in a "_save" message and keeps its app
 * id, so the matching reply closes the fragment.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.ace8android.view.commonViews.MinMaxSpinner;
import com.selvonix.ace8android.view.commonViews.PredefinedSpinner;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FwdSettingsFragmentDAN300_1x2 extends BaseAdjustmentFragment implements OnBackPressedExtra {
    /**
     * Text entry for OMI. saveValue parses its text as a number and multiplies it by 100 before
     * sending.
     */
    private CustomEditText editTransmitterOmi;
    private PredefinedSpinner spnPowerSave;

    private PredefinedSpinner spnLpf;
    private MinMaxSpinner spnOffset;
    private CheckBox chkReceiver1;
    private ViewGroup root;
    /**
     * Name of the read request; the save request is this name with "_save" appended.
     */
    private static final String MESSAGE_NAME = "fp_settings_1x2";
    /**
     * These keys serve both as view tags and as message map keys. The tag that addChange stores is
     * therefore exactly the key that saveValue checks and writes.
     */
    private static final String PARAM_POWER_SAVE = "POWER_SAVE";
    private static final String PARAM_RX1 = "RX_1_ENABLED";
    private static final String PARAM_LPF = "LPF";
    private static final String PARAM_OFFSET = "OFFSET";
    private static final String PARAM_OMI = "OMI";
    private static final String PARAM_OPERATION_MODE = "RF_OPERATION_MODE";

    /**
     * The MAX, MIN and STEP keys are only read, to build the spinner ranges; only the VALUE keys
     * are written on save.
     */
    private static final String PARAM_US1_GAIN_MAX = "US1_GAIN_MAX";
    private static final String PARAM_US1_GAIN_MIN = "US1_GAIN_MIN";
    private static final String PARAM_US1_GAIN_STEP = "US1_GAIN_STEP_SIZE";
    private static final String PARAM_US_GAIN_1 = "US1_GAIN_VALUE";

    private static final String PARAM_US2_GAIN_MAX = "US2_GAIN_MAX";
    private static final String PARAM_US2_GAIN_MIN = "US2_GAIN_MIN";
    private static final String PARAM_US2_GAIN_STEP = "US2_GAIN_STEP_SIZE";
    private static final String PARAM_US_GAIN_2 = "US2_GAIN_VALUE";

    private static final String USE_US_GAIN_FOR_BOTH = "US_GAIN_FOR_BOTH";
    private static final String PARAM_TESTPOINT_MODE = "TESTPOINT_MODE";

    private static final String PARAM_OFFSET_MAX = "OFFSET_MAX";
    private static final String PARAM_OFFSET_MIN = "OFFSET_MIN";
    private static final String PARAM_OFFSET_STEP = "OFFSET_STEP";

    /**
     * Received strings are compared with ENABLED_STATE ignoring case, but saving always writes
     * these exact spellings.
     */
    private static final String ENABLED_STATE = "Enabled";
    private static final String DISABLED_STATE = "Disabled";
    /**
     * Device codes 1 to 3 correspond to testpoint spinner positions 0 to 2, in that order.
     */
    private static final short TESTPOINT_MODE_AUTOMATIC = 1;
    private static final short TESTPOINT_MODE_US1 = 2;
    private static final short TESTPOINT_MODE_US2 = 3;

    private RadioGroup operationModeRadioGroup;
    private RadioButton operationModeRx1Mod1;
    private RadioButton operationModeRx2Mod1;
    private RadioButton operationModeRx2Mod2;
    private CheckBox useForBoth;
    private MinMaxSpinner us1Gain;
    private MinMaxSpinner us2Gain;
    private CustomSpinner testPointMode;
    private ArrayAdapter<String> testPointAdapter;
    /**
     * Becomes true after the first reply that carries all eight gain values. Later refreshes
     * therefore never overwrite the user's "use for both" choice.
     */
    private boolean initedUseForBoth;

    /**
     * Device codes for the three operation-mode radio buttons; changedOperationMode and
     * messageReceived translate between button and code.
     */
    private final static short OPERATION_MODE_RX1_MODULE1 = 111;
    private final static short OPERATION_MODE_RX2_MODULE1 = 112;
    private final static short OPERATION_MODE_RX2_MODULE2 = 122;

    /**
     * Tags of the controls edited since the last save or reset. saveValue sends only these keys
     * and then empties the set.
     */
    private Set<String> changes = new HashSet<>();
    /**
     * App id of the pending save message; -1 means no save is outstanding.
     */
    private int saveAppId = -1;
    short operationModeValue = OPERATION_MODE_RX1_MODULE1;
    /**
     * Stays 0, which matches no testpoint code, until testPointModeChanged sets it. The key is
     * sent only after that method has also marked it changed.
     */
    short testPointModeValue = 0;

    /**
     * Shared by tagged checkboxes: records the control's key, then fires the value-changed
     * notification.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            addChange(buttonView);
            valueChangedSupport.fire(true);
        }
    };

    /**
     * Shared by tagged spinners in the same way; no selection needs no handling.
     */
    private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            addChange(parent);
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Runs when Done is pressed in the OMI field. The keyboard stays open only when easy
     * multi-editing is turned on in preferences.
     */
    private final OnDoneListener onDoneListener = new OnDoneListener() {
        @Override
        public void onDone(EditText editText) {
            addChange(editText);
            valueChangedSupport.fire(true);
            if (!Preferences.isEasyMultiEditingEnabled())
                InputMethodCloser.closeInput(editText);
        }
    };

    /**
     * Reports a spinner's open state through setValueChanging. messageReceived skips updating
     * while valueChanging is set, so an open list is not overwritten.
     */
    private final CustomSpinner.OnStateChangedListener onStateChangedListener = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean isOpen) {
            setValueChanging(isOpen);
        }
    };

    /**
     * Focus in the OMI field is treated like an open spinner: incoming values are held off while
     * it is edited.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            setValueChanging(hasFocus);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the inflated view is returned to the framework.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_dan300_1x2, container, false);
        ViewHelper.setupFocusHack(root);

        spnPowerSave = root.findViewById(R.id.enablePowerSaveSpinner);
        spnPowerSave.setTag(PARAM_POWER_SAVE);
        spnPowerSave.setOnItemSelectedExListener(onItemSelectedListener);
        spnPowerSave.setOnStateListener(onStateChangedListener);
        // Every control starts disabled. messageReceived enables a control only once the device
        // has sent its value, so nothing unread can be edited.
        spnPowerSave.setEnabled(false);

        chkReceiver1 = root.findViewById(R.id.enableReceiver1Chk);
        chkReceiver1.setTag(PARAM_RX1);
        chkReceiver1.setOnCheckedChangeListener(onCheckedChangeListener);
        chkReceiver1.setEnabled(false);

        spnLpf = root.findViewById(R.id.lpfSpinner);
        spnLpf.setTag(PARAM_LPF);
        spnLpf.setOnItemSelectedExListener(onItemSelectedListener);
        spnLpf.setOnStateListener(onStateChangedListener);
        spnLpf.setEnabled(false);

        spnOffset = root.findViewById(R.id.offsetSpinner);
        spnOffset.setTag(PARAM_OFFSET);
        spnOffset.setOnItemSelectedExListener(onItemSelectedListener);
        spnOffset.setOnStateListener(onStateChangedListener);
        spnOffset.setEnabled(false);

        editTransmitterOmi = root.findViewById(R.id.transmitterOmiEdit);
        editTransmitterOmi.setTag(PARAM_OMI);
        editTransmitterOmi.showDoneKey();
        editTransmitterOmi.setOnDoneListener(onDoneListener);
        editTransmitterOmi.setOnFocusChangeListener(onFocusChangeListener);
        editTransmitterOmi.setEnabled(false);

        new InputMethodCloser(root, editTransmitterOmi);

        operationModeRadioGroup = root.findViewById(R.id.operation_mode_group);
        // Radio selection is translated to a device code in changedOperationMode rather than
        // tracked by tag, because the saved value is the code, not the button.
        operationModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                changedOperationMode(checkedId);
            }
        });
        operationModeRx1Mod1 = root.findViewById(R.id.radio_1_rf_1x1);
        operationModeRx2Mod1 = root.findViewById(R.id.radio_2_rf_1x1);
        operationModeRx2Mod2 = root.findViewById(R.id.radio_2_rf_1x2);

        useForBoth = root.findViewById(R.id.gainUseForBothChk);
        useForBoth.setTag(USE_US_GAIN_FOR_BOTH);
        // Besides recording the change, this keeps US2 gain locked while the box is checked,
        // because the US1 value is then written to both.
        useForBoth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addChange(buttonView);
                valueChangedSupport.fire(true);
                if (isChecked) {
                    us2Gain.setEnabled(false);
                } else {
                    us2Gain.setEnabled(true);
                }
            }
        });
        useForBoth.setEnabled(false);

        us1Gain = root.findViewById(R.id.us1Gain);
        us1Gain.setTag(PARAM_US_GAIN_1);
        us1Gain.setOnItemSelectedExListener(onItemSelectedListener);
        us1Gain.setOnStateListener(onStateChangedListener);
        us1Gain.setEnabled(false);

        us2Gain = root.findViewById(R.id.us2Gain);
        us2Gain.setTag(PARAM_US_GAIN_2);
        us2Gain.setOnItemSelectedExListener(onItemSelectedListener);
        us2Gain.setOnStateListener(onStateChangedListener);
        us2Gain.setEnabled(false);

        testPointMode = root.findViewById(R.id.usTestPointMode);
        // The order here must match the position mapping in testPointModeChanged and the
        // setSelection indices in messageReceived.
        String[] testpointModeArray = new String[]{"Automatic", "Manual US1", "Manual US2"};
        testPointAdapter = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_spinner_item, testpointModeArray);
        testPointMode.setAdapter(testPointAdapter);
        // This spinner has no tag, so its edits are recorded by testPointModeChanged instead of
        // addChange.
        testPointMode.setOnItemSelectedExListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                testPointModeChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        contentViews.add(root);
        setHasOptionsMenu(true);
        setupUI();
        return root;
    }

    private void setupUI() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Save shows a toast and starts the save; refresh asks the base class to resend the read
     * request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void sendMessage() {
        // If createMessage returns null, nothing is sent and no reply will arrive.
        EMSMessage message = getMainActivity().createMessage(MESSAGE_NAME);
        if (message != null) {
            getMainActivity().sendMessage(message, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // A reply to the pending save clears the id and pops this fragment before any status
        // check, so the screen closes whatever the reply contains.
        if (saveAppId == message.getAppId()) {
            saveAppId = -1;
            ((MainActivity) getActivity()).popFragment();
            return;
        }

        if (!MessageHelper.isMessageOk(message))
            return;

        Map<String, Object> parsedMessage = getMainActivity().parseMessage(message);
        // Values are only loaded when the user has no unsaved edits and no control is open or
        // focused. A periodic refresh therefore never discards input.
        if (!valueChanged && !valueChanging && parsedMessage != null) {
            // With change support disabled, addChange, changedOperationMode and
            // testPointModeChanged ignore callbacks that arrive, so loading is not recorded as
            // user edits. It is turned back on at the end of this block.
            valueChangedSupport.setEnabled(false);

            PerformanceMode performanceMode = ObjectConvertUtils.convertInstanceOfObject(parsedMessage.get(PARAM_POWER_SAVE), PerformanceMode.class);
            if (performanceMode != null) {
                // The spinner is keyed by the enum's enumerationValue; saveValue maps the selected
                // number back to the enum constant.
                spnPowerSave.setSelectionByValue(performanceMode.enumerationValue());
                spnPowerSave.setEnabled(true);
            }

            String rx1 = ObjectConvertUtils.convertInstanceOfObject(parsedMessage.get(PARAM_RX1), String.class);
            if (rx1 != null) {
                // Checked only for "Enabled" in any letter case; any other non-null string leaves
                // it unchecked.
                chkReceiver1.setChecked(StringUtils.equalsIgnoreCase(ENABLED_STATE, rx1));
                chkReceiver1.setEnabled(true);
            }

            Integer lpf = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_LPF), Integer.class);
            if (lpf != null) {
                spnLpf.setSelectionByValue(lpf);
                spnLpf.setEnabled(true);
            }

            String transmitterOmi = ObjectConvertUtils.convertInstanceOfObject(parsedMessage.get(PARAM_OMI), String.class);
            if (transmitterOmi != null) {
                editTransmitterOmi.setText(transmitterOmi);
                editTransmitterOmi.setEnabled(true);
            }

            Integer maxOffset = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_OFFSET_MAX), Integer.class);
            Integer minOffset = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_OFFSET_MIN), Integer.class);
            Integer stepOffset = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_OFFSET_STEP), Integer.class);
            Integer selectedOffset = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_OFFSET), Integer.class);

            // The offset range is set only when max, min and step are all present. The spinner is
            // enabled only if the current value came too.
            if (maxOffset != null && minOffset != null && stepOffset != null) {
                spnOffset.initValues(maxOffset, minOffset, stepOffset, 100);
                if (selectedOffset != null) {
                    spnOffset.setSelectionByValue(selectedOffset);
                    spnOffset.setEnabled(true);
                }
            }

            // The device's code is stored even when it matches no button. In that case all three
            // buttons are enabled but none is checked.
            Short operationModeActual = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_OPERATION_MODE), Short.class);
            if (operationModeActual != null) {
                operationModeValue = operationModeActual;
                operationModeRadioGroup.setEnabled(true);
                operationModeRx1Mod1.setEnabled(true);
                operationModeRx2Mod1.setEnabled(true);
                operationModeRx2Mod2.setEnabled(true);

                switch (operationModeActual) {
                    case OPERATION_MODE_RX1_MODULE1:
                        operationModeRx1Mod1.setChecked(true);
                        break;
                    case OPERATION_MODE_RX2_MODULE1:
                        operationModeRx2Mod1.setChecked(true);
                        break;
                    case OPERATION_MODE_RX2_MODULE2:
                        operationModeRx2Mod2.setChecked(true);
                        break;
                }
            }

            Integer us1MaxGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US1_GAIN_MAX), Integer.class);
            Integer us1MinGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US1_GAIN_MIN), Integer.class);
            Integer us1StepGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US1_GAIN_STEP), Integer.class);
            Integer us1ValueGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US_GAIN_1), Integer.class);

            Integer us2MaxGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US2_GAIN_MAX), Integer.class);
            Integer us2MinGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US2_GAIN_MIN), Integer.class);
            Integer us2StepGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US2_GAIN_STEP), Integer.class);
            Integer us2ValueGain = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_US_GAIN_2), Integer.class);

            // Decided once, when all eight gain values are present. For example, US1 and US2 both
            // having max 20, min 0, step 1 and value 10 checks the box and locks US2. Any single
            // difference leaves the box unchecked and US2 enabled.
            if (!initedUseForBoth && us1MaxGain != null && us2MaxGain != null && us1MinGain != null && us2MinGain != null && us1StepGain != null && us2StepGain != null && us1ValueGain != null && us2ValueGain != null) {
                if (us1MaxGain.equals(us2MaxGain) && us1MinGain.equals(us2MinGain) && us1StepGain.equals(us2StepGain) && us1ValueGain.equals(us2ValueGain)) {
                    useForBoth.setEnabled(true);
                    useForBoth.setChecked(true);
                    us2Gain.setEnabled(false);
                } else {
                    useForBoth.setEnabled(true);
                    useForBoth.setChecked(false);
                    us2Gain.setEnabled(true);
                }
                initedUseForBoth = true;
            }

            if (us1MaxGain != null && us1MinGain != null && us1StepGain != null) {
                us1Gain.initValues(us1MaxGain, us1MinGain, us1StepGain, 100);
                if (us1ValueGain != null) {
                    us1Gain.setSelectionByValue(us1ValueGain);
                    us1Gain.setEnabled(true);
                }
            }

            // US2 is never enabled here; its enabled state comes only from the "use for both"
            // decision and the checkbox listener.
            if (us2MaxGain != null && us2MinGain != null && us2StepGain != null) {
                us2Gain.initValues(us2MaxGain, us2MinGain, us2StepGain, 100);
                if (us2ValueGain != null) {
                    us2Gain.setSelectionByValue(us2ValueGain);
                }
            }

            Short testpoint = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(parsedMessage.get(PARAM_TESTPOINT_MODE), Short.class);
            if (testpoint != null) {
                // Codes 1, 2 and 3 select positions 0, 1 and 2. Any other code keeps the current
                // selection but still enables the spinner.
                switch(testpoint) {
                    case TESTPOINT_MODE_AUTOMATIC:
                        testPointMode.setSelection(0);
                        break;
                    case TESTPOINT_MODE_US1:
                        testPointMode.setSelection(1);
                        break;
                    case TESTPOINT_MODE_US2:
                        testPointMode.setSelection(2);
                        break;
                }

                testPointMode.setEnabled(true);
            }

            valueChangedSupport.setEnabled(true);
        }
    }

    @Override
    public void saveValue() {
        // Keys not in changes are left out of the map, so the device receives only the edited
        // parameters.
        Map<String, Object> values = new HashMap<>();
        // An OMI still being typed, without Done pressed, is saved as well.
        if (editTransmitterOmi.hasFocus())
            addChange(editTransmitterOmi);

        if (changes.contains(PARAM_RX1)) {
            if (chkReceiver1.isChecked()) {
                values.put(PARAM_RX1, ENABLED_STATE);
            } else {
                values.put(PARAM_RX1, DISABLED_STATE);
            }
        }

        if (changes.contains(PARAM_LPF)) {
            values.put(PARAM_LPF, spnLpf.getSelectedValue());
        }

        if (changes.contains(PARAM_OMI)) {
            // For example, "3.5" becomes 350. The product is rounded, so "3.456" becomes 346. If the
            // text yields no number, OMI is skipped, yet the change is still cleared below.
            Double inputOmi = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(editTransmitterOmi.getText().toString(), Double.class);
            if (inputOmi != null) {
                double calculated = inputOmi * 100;
                values.put(PARAM_OMI, Short.valueOf((short) Math.round(calculated))); // user input is scaled by 100 for the message
            }
        }

        if (changes.contains(PARAM_OFFSET)) {
            values.put(PARAM_OFFSET, spnOffset.getSelectedValue());
        }
        if (changes.contains(PARAM_OPERATION_MODE)) {
            values.put(PARAM_OPERATION_MODE, operationModeValue);
        }

        // The selected number is matched back to the enum; a value matching none of the three
        // constants sends nothing for this key.
        if (changes.contains(PARAM_POWER_SAVE)) {
            int value = spnPowerSave.getSelectedValue();
            if ( value == PerformanceMode.AUTOMATIC.enumerationValue()) {
                values.put(PARAM_POWER_SAVE, PerformanceMode.AUTOMATIC);
            } else if ( value == PerformanceMode.HIGH.enumerationValue() ) {
                values.put(PARAM_POWER_SAVE, PerformanceMode.HIGH);
            } else if ( value == PerformanceMode.POWERSAVE.enumerationValue() ) {
                values.put(PARAM_POWER_SAVE, PerformanceMode.POWERSAVE);
            }
        }

        // Toggling the box sends both gains. When it is checked, both receive the US1 value; for
        // example, US1 at 12 gives 12 and 12.
        if (changes.contains(USE_US_GAIN_FOR_BOTH)) {
            if (useForBoth.isChecked()) {
                Integer ret = us1Gain.getSelectedValue();
                values.put(PARAM_US_GAIN_1, ret);
                values.put(PARAM_US_GAIN_2, ret);
            } else {
                values.put(PARAM_US_GAIN_1, us1Gain.getSelectedValue());
                values.put(PARAM_US_GAIN_2, us2Gain.getSelectedValue());
            }
        } else {
            // Without a checkbox change, a US1 edit is copied to US2 while the box is checked. US2
            // edits are sent only while the box is unchecked, since US2 is locked otherwise.
            if (changes.contains(PARAM_US_GAIN_1)) {
                if (useForBoth.isChecked()) {
                    Integer ret = us1Gain.getSelectedValue();
                    values.put(PARAM_US_GAIN_1, ret);
                    values.put(PARAM_US_GAIN_2, ret);
                } else {
                    values.put(PARAM_US_GAIN_1, us1Gain.getSelectedValue());
                }
            }
            if ((changes.contains(PARAM_US_GAIN_2) && !useForBoth.isChecked())) {
                values.put(PARAM_US_GAIN_2, us2Gain.getSelectedValue());
            }
        }


        if (changes.contains(PARAM_TESTPOINT_MODE)) {
           values.put(PARAM_TESTPOINT_MODE, testPointModeValue);
        }
        // Cleared before the message is built, so the same edits are not resent even when
        // createMessage returns null.
        changes.clear();

        EMSMessage message = getMainActivity().createMessage(MESSAGE_NAME + "_save", values);
        if (message != null) {
            // Stored so messageReceived can recognise the reply to this save and close the screen.
            saveAppId = message.getAppId();
            getMainActivity().sendMessage(message, this);
        }
    }

    @Override
    public void resetChanged() {
        super.resetChanged();
        changes.clear();
    }

    /**
     * Records the view's tag as a changed key. A null view, a view with no string tag, or disabled
     * change support records nothing.
     */
    private void addChange(View view) {
        if (view == null)
            return;

        if (valueChangedSupport.isEnabled()) {
            String tag = ObjectConvertUtils.convertInstanceOfObject(view.getTag(), String.class);
            if (tag != null)
                changes.add(tag);
        }
    }

    /**
     * An unknown button id keeps the previous code but still marks the mode as changed.
     */
    private void changedOperationMode(int buttonId) {
        if (valueChangedSupport.isEnabled()){
            if (buttonId == R.id.radio_1_rf_1x1) {
                operationModeValue = OPERATION_MODE_RX1_MODULE1;
            } else if (buttonId == R.id.radio_2_rf_1x1) {
                operationModeValue = OPERATION_MODE_RX2_MODULE1;
            } else if (buttonId == R.id.radio_2_rf_1x2) {
                operationModeValue = OPERATION_MODE_RX2_MODULE2;
            }
            changes.add(PARAM_OPERATION_MODE);
            valueChangedSupport.fire(true);
        }
    }

    /**
     * A position outside 0 to 2 keeps the previous code but still marks the testpoint mode as
     * changed.
     */
    private void testPointModeChanged(int position) {
        if (valueChangedSupport.isEnabled()){
            if (position == 0) {
                testPointModeValue = TESTPOINT_MODE_AUTOMATIC;
            } else if (position == 1){
                testPointModeValue = TESTPOINT_MODE_US1;
            } else if (position == 2){
                testPointModeValue = TESTPOINT_MODE_US2;
            }

            changes.add(PARAM_TESTPOINT_MODE);
            valueChangedSupport.fire(true);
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
}
