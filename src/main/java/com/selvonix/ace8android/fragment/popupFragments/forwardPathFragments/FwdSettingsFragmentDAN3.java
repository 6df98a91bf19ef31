/*
 * Edits DAN3 forward-path settings: power-save mode, RF operation mode, the two US gains with a
 * "use for both" option, and the test point mode. A refresh sends the fp_settings_dan3 request;
 * messageReceived parses the reply into the widgets while valueChangedSupport is disabled, so
 * programmatic updates are not recorded as edits. Widget listeners add each edited parameter's key
 * (the view tag) to the changes set. saveValue sends only those keys in an fp_settings_dan3_save
 * message and remembers its app id. When a reply with that id arrives, the fragment is popped.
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
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.ace8android.view.commonViews.MinMaxSpinner;
import com.selvonix.ace8android.view.commonViews.PredefinedSpinner;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FwdSettingsFragmentDAN3 extends BaseAdjustmentFragment implements OnBackPressedExtra {

    /**
     * Device codes for the three RF operation modes, mapped to the three radio buttons in
     * messageReceived and changedOperationMode.
     */
    private static final short OPERATION_MODE_RX1_MODULE1 = 111; // 0x006F
    private static final short OPERATION_MODE_RX2_MODULE1 = 112; // 0x0070
    private static final short OPERATION_MODE_RX2_MODULE2 = 122; // 0x007A
    /**
     * Keys in the parsed message map and in the save map; several are also set as view tags so
     * addChange can record them by tag.
     */
    private static final String PARAM_OPERATION_MODE = "RF_OPERATION_MODE";
    private static final String PARAM_POWER_SAVE = "POWER_SAVE";

    private static final String PARAM_US1_GAIN_MIN = "US1_GAIN_MIN";
    private static final String PARAM_US1_GAIN_MAX = "US1_GAIN_MAX";
    private static final String PARAM_US1_GAIN_STEP = "US1_GAIN_STEP_SIZE";
    private static final String PARAM_US_GAIN_1 = "US1_GAIN_VALUE";
    private static final String PARAM_US2_GAIN_MIN = "US2_GAIN_MIN";
    private static final String PARAM_US2_GAIN_MAX = "US2_GAIN_MAX";
    private static final String PARAM_US2_GAIN_STEP = "US2_GAIN_STEP_SIZE";
    private static final String PARAM_US_GAIN_2 = "US2_GAIN_VALUE";

    private static final String PARAM_TESTPOINT_MODE = "TESTPOINT_MODE";

    // Automatic=1, Manual US1=2, Manual US2=3
    private static final short TESTPOINT_MODE_AUTOMATIC = 1;
    /**
     * Device codes are spinner position plus one: position 0 maps to 1, position 1 to 2, position
     * 2 to 3.
     */
    private static final short TESTPOINT_MODE_US1 = 2;
    private static final short TESTPOINT_MODE_US2 = 3;

    //Use for Both gain
    private static final String USE_US_GAIN_FOR_BOTH = "US_GAIN_FOR_BOTH";

    /**
     * The request uses this name as is; the save message appends "_save".
     */
    private static final String MESSAGE_NAME = "fp_settings_dan3";

    /**
     * Keys of parameters edited since the last save or reset; saveValue writes only these.
     */
    private Set<String> changes = new HashSet<>();

    private PredefinedSpinner spnPowerSave;
    private CheckBox useForBoth;
    private MinMaxSpinner us1Gain;
    private MinMaxSpinner us2Gain;
    private RadioGroup operationModeRadioGroup;
    private RadioButton operationModeRx1Mod1;
    private RadioButton operationModeRx2Mod1;
    private RadioButton operationModeRx2Mod2;
    private CustomSpinner testPointMode;
    private ViewGroup root;
    private ArrayAdapter<String> testPointAdapter;

    /**
     * App id of the pending save message, or -1 when none is pending; a reply carrying this id
     * closes the screen.
     */
    private int saveAppId = -1;
    /**
     * Set once the first reply has all eight gain values, so the "use for both" checkbox is
     * initialised only once and later refreshes do not override the user's choice.
     */
    private boolean initedUseForBoth;

    /**
     * Holds the last mode read from the device or chosen by the user; it is sent only when
     * PARAM_OPERATION_MODE is in changes.
     */
    short operationModeValue = OPERATION_MODE_RX1_MODULE1;
    /**
     * Starts at 0, which is no valid code, but it is sent only after testPointModeChanged has set
     * a real code.
     */
    short testPointModeValue = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_dan3, container, false);
        //Hack to focus changing
        ViewHelper.setupFocusHack(root);
        spnPowerSave = (PredefinedSpinner) root.findViewById(R.id.enablePowerSaveSpinner);
        spnPowerSave.setTag(PARAM_POWER_SAVE);
        spnPowerSave.setOnItemSelectedExListener(onItemSelectedListener);
        spnPowerSave.setOnStateListener(onStateChangedListener);
        // Each input stays disabled until messageReceived has filled it with a device value.
        spnPowerSave.setEnabled(false);

        //OPERATION MODE
        operationModeRadioGroup = (RadioGroup) root.findViewById(R.id.operation_mode_group);
        // A programmatic setChecked from messageReceived also lands here, but changedOperationMode
        // ignores it while valueChangedSupport is disabled.
        operationModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changedOperationMode(i);
            }
        });
        operationModeRx1Mod1 = (RadioButton) root.findViewById(R.id.radio_1_rf_1x1);
        operationModeRx2Mod1 = (RadioButton) root.findViewById(R.id.radio_2_rf_1x1);
        operationModeRx2Mod2 = (RadioButton) root.findViewById(R.id.radio_2_rf_1x2);

        //Checkbox to use the US1 gain for both
        useForBoth = (CheckBox) root.findViewById(R.id.gainUseForBothChk);
        useForBoth.setTag(USE_US_GAIN_FOR_BOTH);
        // The checkbox reports through the shared listener, whose addChange call records this tag.
        useForBoth.setOnCheckedChangeListener(onCheckedChangeListener);
        useForBoth.setEnabled(false);
        //US1 GAIN
        us1Gain = (MinMaxSpinner) root.findViewById(R.id.us1Gain);
        us1Gain.setTag(PARAM_US_GAIN_1);
        us1Gain.setOnItemSelectedExListener(onItemSelectedListener);
        us1Gain.setOnStateListener(onStateChangedListener);
        us1Gain.setEnabled(false);
        //US2 GAIN
        us2Gain = (MinMaxSpinner) root.findViewById(R.id.us2Gain);
        us2Gain.setTag(PARAM_US_GAIN_2);
        us2Gain.setOnItemSelectedExListener(onItemSelectedListener);
        us2Gain.setOnStateListener(onStateChangedListener);
        us2Gain.setEnabled(false);


        //Test Point mode
        testPointMode = (CustomSpinner) root.findViewById(R.id.usTestPointMode);

        // Order must match the code mapping in testPointModeChanged and the setSelection calls in
        // messageReceived.
        String[] items = {"Automatic", "Manual US1", "Manual US2"};
        testPointAdapter = new ArrayAdapter<String>(root.getContext(),
                android.R.layout.simple_spinner_item, items);

        testPointMode.setAdapter(testPointAdapter);
        // Uses its own listener instead of onItemSelectedListener because the selected position
        // must be converted to a device code.
        testPointMode.setOnItemSelectedExListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                testPointModeChanged(i);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        contentViews.add(root);
        setHasOptionsMenu(true);
        setupUI();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupUI() {
    }


    //MENU

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // The inherited sendMessages presumably leads to sendMessage below, which requests
                // fresh values.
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

    //GET DATA
    @Override
    public void sendMessage() {
        // If createMessage returns null, nothing is sent and the widgets keep their current state.
        EMSMessage message = getMainActivity().createMessage(MESSAGE_NAME);
        if (message != null) {
            getMainActivity().sendMessage(message, this);
        }
    }

    //GET DATA
    @Override
    public void messageReceived(EMSMessage message) {
        // The save confirmation is matched by app id before any status check, so the fragment pops
        // even if the reply is not OK.
        if (saveAppId == message.getAppId()) {
            saveAppId = -1;
            ((MainActivity) getActivity()).popFragment();
            return;
        }
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }
        Map<String, Object> parsedData = getMainActivity().parseMessage(message);

        // Values are not applied while valueChanged or valueChanging is set, or when parsing
        // failed.
        if (valueChanged || valueChanging || parsedData == null) {
            return;
        }

        // Disabling change support makes addChange, changedOperationMode and testPointModeChanged
        // ignore the setter calls below, so loaded values do not enter changes.
        valueChangedSupport.setEnabled(false);
        //Set Power Save mode
        PerformanceMode ps = ObjectConvertUtils.convertInstanceOfObject(parsedData.get(PARAM_POWER_SAVE), PerformanceMode.class);
        // A missing or non-PerformanceMode entry leaves the spinner disabled.
        if (ps != null) {
            spnPowerSave.setSelectionByValue(ps.enumerationValue());
            spnPowerSave.setEnabled(true);
        }

        //Set Operation Mode
        Short om = StringUtils.numberValueOf(parsedData.get(PARAM_OPERATION_MODE), Short.class);
        if (om != null) {
            // Stored even if it matches none of the three cases, in which case no radio button is
            // checked.
            operationModeValue = om;

            operationModeRadioGroup.setEnabled(true);
            operationModeRx1Mod1.setEnabled(true);
            operationModeRx2Mod1.setEnabled(true);
            operationModeRx2Mod2.setEnabled(true);


            switch (om) {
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

        //Set Gain US1
        Integer us1Max = StringUtils.numberValueOf(parsedData.get(PARAM_US1_GAIN_MAX),Integer.class);
        Integer us1Min = StringUtils.numberValueOf(parsedData.get(PARAM_US1_GAIN_MIN),Integer.class);
        Integer us1Step = StringUtils.numberValueOf(parsedData.get(PARAM_US1_GAIN_STEP),Integer.class);
        Integer us1Val = StringUtils.numberValueOf(parsedData.get(PARAM_US_GAIN_1),Integer.class);

        //Set Gain US2
        Integer us2Max = StringUtils.numberValueOf(parsedData.get(PARAM_US2_GAIN_MAX),Integer.class);
        Integer us2Min = StringUtils.numberValueOf(parsedData.get(PARAM_US2_GAIN_MIN),Integer.class);
        Integer us2Step = StringUtils.numberValueOf(parsedData.get(PARAM_US2_GAIN_STEP),Integer.class);
        Integer us2Val = StringUtils.numberValueOf(parsedData.get(PARAM_US_GAIN_2),Integer.class);

        // Example: both gains with max 20, min 0, step 1 and value 10 check the box and disable
        // US2; if any of the four differ, the box is unchecked and US2 is enabled.
        if (!initedUseForBoth){
            // If any of the eight values is missing, initialisation waits for a later reply.
            if(us1Max != null && us2Max != null && us1Min != null && us2Min !=null && us1Step != null && us2Step !=null && us1Val != null && us2Val != null ){
                if (us1Max.equals(us2Max) && us1Min.equals(us2Min) && us1Step.equals(us2Step) && us1Val.equals(us2Val)){

                    useForBoth.setEnabled(true);
                    useForBoth.setChecked(true);
                    // This also mirrors what onCheckedChangeListener does, so US2 ends disabled
                    // either way.
                    us2Gain.setEnabled(false);
                }
                else{

                    useForBoth.setEnabled(true);
                    useForBoth.setChecked(false);
                    us2Gain.setEnabled(true);
                }

                initedUseForBoth = true;
            }

        }

        // The range is applied only when all three limits are present; the value can only be
        // selected inside that range.
        if (us1Max != null && us1Min != null && us1Step !=null){
            us1Gain.initValues(us1Max, us1Min, us1Step, 100);
            if (us1Val !=null){
                us1Gain.setSelectionByValue(us1Val);
                us1Gain.setEnabled(true);
            }
        }
        if (us2Max != null && us2Min != null && us2Step !=null){
            us2Gain.initValues(us2Max, us2Min, us2Step, 100);
            // Unlike US1, US2 is not enabled here; its enabled state is governed only by the "use
            // for both" logic.
            if (us2Val !=null){
                us2Gain.setSelectionByValue(us2Val);
            }
        }


        //Set Active Test Point
        Short tpm = StringUtils.numberValueOf(parsedData.get(PARAM_TESTPOINT_MODE), Short.class);
        if (tpm != null) {
            switch (tpm) {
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
            // An unknown code still enables the spinner, leaving the previous selection.
            testPointMode.setEnabled(true);
        }

        // Re-enabled last, so only user actions after this point record changes.
        valueChangedSupport.setEnabled(true);
    }


    //SET DATA
    @Override
    public void saveValue() {
        // Only keys present in changes are added, so unchanged parameters are never written.
        Map<String, Object> values = new HashMap<>();

        if (changes.contains(PARAM_OPERATION_MODE)) {
            values.put(PARAM_OPERATION_MODE, operationModeValue);
        }

        if (changes.contains(PARAM_POWER_SAVE)) {
            // A value matching no PerformanceMode leaves POWER_SAVE out of the save.
            int selectedValue = (int) spnPowerSave.getSelectedValue();
            if (selectedValue == PerformanceMode.AUTOMATIC.enumerationValue()) {
                values.put(PARAM_POWER_SAVE, PerformanceMode.AUTOMATIC);
            } else if (selectedValue == PerformanceMode.HIGH.enumerationValue()) {
                values.put(PARAM_POWER_SAVE, PerformanceMode.HIGH);
            } else if (selectedValue == PerformanceMode.POWERSAVE.enumerationValue()) {
                values.put(PARAM_POWER_SAVE, PerformanceMode.POWERSAVE);
            }

        }
        // Toggling the checkbox writes both gains. Example: checked with US1 at 12 sends 12 for
        // both US1 and US2; unchecked sends each spinner's own value.
        if(changes.contains(USE_US_GAIN_FOR_BOTH)){
            if (useForBoth.isChecked()){
                //If using for both then use US1 value for both
                Integer value_us1 = us1Gain.getSelectedValue();

                values.put(PARAM_US_GAIN_1,value_us1);
                values.put(PARAM_US_GAIN_2,value_us1);
            }
            else
            {
                //If not using for both, then just save values for each
                values.put(PARAM_US_GAIN_1, us1Gain.getSelectedValue());
                values.put(PARAM_US_GAIN_2, us2Gain.getSelectedValue());
            }
        }

        else{
            // When only US1 changed and the box is checked, US1's value is also written as US2 so
            // the two stay equal.
            if (changes.contains(PARAM_US_GAIN_1)){

                if (useForBoth.isChecked()){
                    //If using for both then use US1 value for both
                    Integer value_us1 = us1Gain.getSelectedValue();

                    values.put(PARAM_US_GAIN_1,value_us1);
                    values.put(PARAM_US_GAIN_2,value_us1);
                }
                else
                {
                    //If not using for both, then just save value for US1
                    values.put(PARAM_US_GAIN_1,us1Gain.getSelectedValue());
                }
            }
            // When checked, the US1 branch above already wrote US2, so only the unchecked case
            // writes it here.
            if (changes.contains(PARAM_US_GAIN_2)){
                if (useForBoth.isChecked()){
                    //Do nothing im already done above
                }
                else
                {
                    //If not using for both then save value for US2
                    values.put(PARAM_US_GAIN_2,us2Gain.getSelectedValue());

                }
            }
        }

        if (changes.contains(PARAM_TESTPOINT_MODE)) {
            values.put(PARAM_TESTPOINT_MODE, testPointModeValue);
        }
        // Cleared before the message is built, so edits are dropped even if createMessage returns
        // null.
        changes.clear();
        EMSMessage message = getMainActivity().createMessage(MESSAGE_NAME + "_save", values);
        if (message != null) {
            // Stored so messageReceived can recognise the confirmation and pop the fragment.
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
     * Records the view's String tag as an edited key; views without a String tag and changes made
     * while support is disabled are ignored.
     */
    private void addChange(View v) {
        if (v == null) {
            return;
        }
        if (!valueChangedSupport.isEnabled()) {
            return;
        }
        String tagName = ObjectConvertUtils.convertInstanceOfObject(v.getTag(), String.class);
        if (tagName != null) {
            changes.add(tagName);
        }
    }

    /**
     * Value changed by RadioButton
     *
     * @param checkedId id of the checked radio button
     */
    private void changedOperationMode(int checkedId) {
        // Programmatic checks from messageReceived stop here, so loading a mode never marks it as
        // changed.
        if (!valueChangedSupport.isEnabled()) {
            return;
        }
        // Maps the checked radio id to a device code; an unknown id keeps the old value but still
        // records a change.
        if (checkedId == R.id.radio_1_rf_1x1) {
            operationModeValue = OPERATION_MODE_RX1_MODULE1;
        } else if (checkedId == R.id.radio_2_rf_1x1) {
            operationModeValue = OPERATION_MODE_RX2_MODULE1;
        } else if (checkedId == R.id.radio_2_rf_1x2) {
            operationModeValue = OPERATION_MODE_RX2_MODULE2;
        }

        changes.add(PARAM_OPERATION_MODE);
        valueChangedSupport.fire(true);
    }

    /**
     * Value changed by the test point spinner
     *
     * @param checkedId selected position in the spinner
     */
    private void testPointModeChanged(int checkedId) {
        // Positions 0, 1 and 2 become codes 1, 2 and 3; other positions keep the old value yet
        // still record a change.
        if (!valueChangedSupport.isEnabled()) {
            return;
        }
        if (checkedId == 0) {
            testPointModeValue = TESTPOINT_MODE_AUTOMATIC;
        } else if (checkedId == 1) {
            testPointModeValue = TESTPOINT_MODE_US1;
        } else if (checkedId == 2) {
            testPointModeValue = TESTPOINT_MODE_US2;
        }

        changes.add(PARAM_TESTPOINT_MODE);
        valueChangedSupport.fire(true);
    }


    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // addChange records US_GAIN_FOR_BOTH only for user toggles, but the enabled state of
            // US2 below follows the box even during loading.
            addChange(compoundButton);
            valueChangedSupport.fire(true);
            // When checked, US2 is locked because its value is taken from US1 on save.
            if (checked) {

                us2Gain.setEnabled(false);
            } else {

                us2Gain.setEnabled(true);

            }
        }
    };
    /**
     * Shared by the power-save and both gain spinners; the spinner's tag tells addChange which key
     * changed.
     */
    private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            addChange(adapterView);
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private final OnDoneListener onDoneListener = new OnDoneListener() {
        @Override
        public void onDone(EditText et) {
            addChange(et);
            valueChangedSupport.fire(true);
            if (!Preferences.isEasyMultiEditingEnabled()) {
                InputMethodCloser.closeInput(et);
            }

        }
    };

    /**
     * Marks a value as changing while a spinner's dropdown is open, which blocks messageReceived
     * from applying values.
     */
    private final CustomSpinner.OnStateChangedListener onStateChangedListener = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean isOpen) {
            setValueChanging(isOpen);
        }
    };

    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            setValueChanging(hasFocus);
        }
    };

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        // Constant true, with no dependence on pending changes or an unanswered save.
        return true;
    }
}
