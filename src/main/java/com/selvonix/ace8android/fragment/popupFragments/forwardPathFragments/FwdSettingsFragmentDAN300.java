/*
 * Shows and edits a device's forward-path settings. Incoming parsed messages fill the controls,
 * and each control stays disabled until its value arrives. User edits are tracked as a set of view
 * tags. On save, only the tagged views are read back into a value map and sent as one save
 * message. The reply to that save closes the screen. Whether power save is shown as a checkbox or
 * a combo is decided once in onCreateView, and both messageReceived and appendChange depend on
 * that choice.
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
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.SessionInfo;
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

/**
 * Incoming updates are suppressed while the inherited flags valueChanged or valueChanging are set,
 * so a refresh never overwrites a value the user is still editing or has not saved.
 */
public class FwdSettingsFragmentDAN300 extends BaseAdjustmentFragment implements OnBackPressedExtra {

    private static final String MESSAGE_NAME = "fp_settings";
    /**
     * Each key serves twice: as a key in the parsed message map, and as the tag on the matching
     * view, which saveValue looks up with findViewWithTag.
     */
    private static final String PARAM_POWER_SAVE = "POWER_SAVE";
    private static final String PARAM_RX1 = "RX_1_ENABLED";
    private static final String PARAM_LPF = "LPF";
    private static final String PARAM_OFFSET = "OFFSET";
    private static final String PARAM_OMI = "OMI";
    private static final String PARAM_OFFSET_MAX = "OFFSET_MAX";
    private static final String PARAM_OFFSET_MIN = "OFFSET_MIN";
    private static final String PARAM_OFFSET_STEP = "OFFSET_STEP";
    /**
     * Incoming receiver state is compared to this case-insensitively, but saving always writes
     * these exact strings.
     */
    private static final String ENABLED_STATE = "Enabled";
    private static final String DISABLED_STATE = "Disabled";

    private ViewGroup root;
    /**
     * Tags of the controls the user changed since the last save or reset. A set, so repeated edits
     * of one control produce one entry.
     */
    private Set<String> changes = new HashSet<>();

    private CheckBox chkPowerSave;
    private CheckBox chkReceiver1;
    private PredefinedSpinner spnLpf;
    private MinMaxSpinner spnOffset;
    private CustomEditText editTransmitterOmi;

    /**
     * App id of the pending save message, or -1 when no save is waiting for a reply.
     */
    private int saveAppId = -1;

    private PredefinedSpinner spnPowerSave;

    /**
     * Selects which power-save control is tagged, shown and read. It is fixed in onCreateView
     * before any message is handled.
     */
    private boolean enablePowerSaveCombo = false;

    /**
     * addChange records only while valueChangedSupport is enabled, so setChecked calls made by
     * messageReceived are not taken for user edits.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            addChange(buttonView);
            valueChangedSupport.fire(true);
        }
    };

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
     * The keyboard is closed after Done only when easy multi-editing is off; otherwise it stays
     * open for the next field.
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
     * While a spinner's list is open, valueChanging stays true, so messageReceived leaves all
     * controls untouched.
     */
    private final CustomSpinner.OnStateChangedListener onStateChangedListener = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean open) {
            setValueChanging(open);
        }
    };

    /**
     * Focus on the OMI field counts as editing, which blocks incoming updates until focus leaves.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            setValueChanging(hasFocus);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_settings_dan300, container, false);
        ViewHelper.setupFocusHack(root);

        // Any compareSw result above zero against "1.2.8" selects the checkbox; zero or below
        // selects the combo.
        if (SessionInfo.getInstance().compareSw("1.2.8", "\\.")>0) {
            enablePowerSaveCombo = false;
        } else {
            enablePowerSaveCombo = true;
        }

        // <editor-fold defaultstate="collapsed" desc="Power save">
        // Power save
        chkPowerSave = (CheckBox) root.findViewById(R.id.enablePowerSaveChk);
        // Only one of the two power-save controls gets the tag. Both carry listeners, but the
        // untagged one's changes yield a null tag in addChange and are dropped, and
        // findViewWithTag finds only the tagged one.
        if (!enablePowerSaveCombo)
            chkPowerSave.setTag(PARAM_POWER_SAVE);
        chkPowerSave.setOnCheckedChangeListener(onCheckedChangeListener);
        // Disabled until messageReceived supplies a value, so the user cannot edit a control that
        // has no known device value yet.
        chkPowerSave.setEnabled(false);

        spnPowerSave = (PredefinedSpinner) root.findViewById(R.id.powerSaveCombo);
        if (enablePowerSaveCombo)
            spnPowerSave.setTag(PARAM_POWER_SAVE);
        spnPowerSave.setOnItemSelectedExListener(onItemSelectedListener);
        spnPowerSave.setOnStateListener(onStateChangedListener);
        spnPowerSave.setEnabled(false);

        if (enablePowerSaveCombo) {
            chkPowerSave.setVisibility(View.GONE);
            spnPowerSave.setVisibility(View.VISIBLE);
            root.findViewById(R.id.power_save_combo_title).setVisibility(View.VISIBLE);
        } else {
            chkPowerSave.setVisibility(View.VISIBLE);
            spnPowerSave.setVisibility(View.GONE);
            root.findViewById(R.id.power_save_combo_title).setVisibility(View.GONE);
        }

        // </editor-fold>

        // Receiver 1
        chkReceiver1 = (CheckBox) root.findViewById(R.id.enableReceiver1Chk);
        chkReceiver1.setTag(PARAM_RX1);
        chkReceiver1.setOnCheckedChangeListener(onCheckedChangeListener);
        chkReceiver1.setEnabled(false);

        // LPF
        spnLpf = (PredefinedSpinner) root.findViewById(R.id.lpfSpinner);
        spnLpf.setTag(PARAM_LPF);
        spnLpf.setOnItemSelectedExListener(onItemSelectedListener);
        spnLpf.setOnStateListener(onStateChangedListener);
        spnLpf.setEnabled(false);

        // Offset
        spnOffset = (MinMaxSpinner) root.findViewById(R.id.offsetSpinner);
        spnOffset.setTag(PARAM_OFFSET);
        spnOffset.setOnItemSelectedExListener(onItemSelectedListener);
        spnOffset.setOnStateListener(onStateChangedListener);
        spnOffset.setEnabled(false);

        // Transmitter OMI
        editTransmitterOmi = (CustomEditText) root.findViewById(R.id.transmitterOmiEdit);
        editTransmitterOmi.setTag(PARAM_OMI);
        editTransmitterOmi.showDoneKey();
        editTransmitterOmi.setOnDoneListener(onDoneListener);
        editTransmitterOmi.setOnFocusChangeListener(onFocusChangeListener);
        editTransmitterOmi.setEnabled(false);

        new InputMethodCloser(root, editTransmitterOmi);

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
            case R.id.action_refresh:
                sendMessages(true);
                return true;

            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // The save reply is recognised by app id alone and closes the screen before isMessageOk is
        // checked, so a failed save reply also pops the fragment.
        if (saveAppId == message.getAppId()) {
            saveAppId = -1;
            ((MainActivity) getActivity()).popFragment();
            return;
        }

        if (!MessageHelper.isMessageOk(message))
            return;

        Map<String, Object> data = getMainActivity().parseMessage(message);
        // Parsed data is discarded while the user has pending or in-progress edits, or when
        // parsing returned null.
        if (valueChanged || valueChanging || data == null)
            return;

        valueChangedSupport.setEnabled(false);

        PerformanceMode performanceMode = ObjectConvertUtils.convertInstanceOfObject(data.get(PARAM_POWER_SAVE), PerformanceMode.class);
        if (performanceMode != null) {
            if (enablePowerSaveCombo) {
                spnPowerSave.setSelectionByValue(performanceMode.enumerationValue());
                spnPowerSave.setEnabled(true);
            } else {
                // The checkbox is checked only for POWERSAVE, so any other mode, AUTOMATIC
                // included, shows as unchecked.
                chkPowerSave.setChecked(PerformanceMode.POWERSAVE.equals(performanceMode));
                chkPowerSave.setEnabled(true);
            }
        }

        String state = ObjectConvertUtils.convertInstanceOfObject(data.get(PARAM_RX1), String.class);
        if (state != null) {
            // A missing RX_1_ENABLED key leaves the checkbox unchanged and disabled.
            chkReceiver1.setChecked(StringUtils.equalsIgnoreCase(ENABLED_STATE, state));
            chkReceiver1.setEnabled(true);
        }

        Integer lpf = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(data.get(PARAM_LPF), Integer.class);
        if (lpf != null) {
            spnLpf.setSelectionByValue(lpf);
            spnLpf.setEnabled(true);
        }

        String omi = ObjectConvertUtils.convertInstanceOfObject(data.get(PARAM_OMI), String.class);
        if (omi != null) {
            editTransmitterOmi.setText(omi);
            editTransmitterOmi.setEnabled(true);
        }

        Integer offsetMax = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(data.get(PARAM_OFFSET_MAX), Integer.class);
        Integer offsetMin = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(data.get(PARAM_OFFSET_MIN), Integer.class);
        Integer offsetStep = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(data.get(PARAM_OFFSET_STEP), Integer.class);
        Integer offset = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(data.get(PARAM_OFFSET), Integer.class);

        // The offset range is rebuilt only when max, min and step are all present. The offset
        // control is enabled only if the current offset is also present, so a value without bounds
        // is ignored.
        if (offsetMax != null && offsetMin != null && offsetStep != null) {
            spnOffset.initValues(offsetMax, offsetMin, offsetStep, 100);
            if (offset != null) {
                spnOffset.setSelectionByValue(offset);
                spnOffset.setEnabled(true);
            }
        }

        valueChangedSupport.setEnabled(true);
    }

    @Override
    public void saveValue() {
        Map<String, Object> values = new HashMap<>();
        // An OMI still being typed, without Done pressed, is saved as well.
        if (editTransmitterOmi.hasFocus()) {
            addChange(editTransmitterOmi);
        }
        // Only tags recorded by addChange are read, so untouched controls are never sent.
        for (String tag : changes) {
            View view = root.findViewWithTag(tag);
            appendChange(tag, view, values);
        }

        saveValue(values);
    }

    private void appendChange(String tag, View view, Map<String, Object> values) {
        if (view == null)
            return;

        // The view is cast to each supported control type up front; the switch below uses only the
        // type that matches the tag.
        CheckBox checkBox = ObjectConvertUtils.convertInstanceOfObject(view, CheckBox.class);
        PredefinedSpinner predefinedSpinner = ObjectConvertUtils.convertInstanceOfObject(view, PredefinedSpinner.class);
        MinMaxSpinner minMaxSpinner = ObjectConvertUtils.convertInstanceOfObject(view, MinMaxSpinner.class);
        CustomEditText editText = ObjectConvertUtils.convertInstanceOfObject(view, CustomEditText.class);

        switch (tag) {
            case PARAM_POWER_SAVE:
                // The combo's integer is mapped back to an enum constant. A value matching none of
                // AUTOMATIC, HIGH or POWERSAVE adds no entry, so that setting is not sent.
                if (enablePowerSaveCombo) {
                    int powerSave = predefinedSpinner.getSelectedValue();
                    if (powerSave == PerformanceMode.AUTOMATIC.enumerationValue())
                        values.put(tag, PerformanceMode.AUTOMATIC);
                    else if (powerSave == PerformanceMode.HIGH.enumerationValue())
                        values.put(tag, PerformanceMode.HIGH);
                    else if (powerSave == PerformanceMode.POWERSAVE.enumerationValue())
                        values.put(tag, PerformanceMode.POWERSAVE);
                } else {
                    // In checkbox mode an unchecked box sends HIGH. A device that reported
                    // AUTOMATIC is therefore switched to HIGH once the box is toggled and saved.
                    PerformanceMode powerSave = checkBox.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH;
                    values.put(tag, powerSave);
                }
                break;

            case PARAM_RX1:
                values.put(tag, checkBox.isChecked() ? ENABLED_STATE : DISABLED_STATE);
                break;

            case PARAM_LPF:
                values.put(tag, predefinedSpinner.getSelectedValue());
                break;

            case PARAM_OFFSET:
                values.put(tag, minMaxSpinner.getSelectedValue());
                break;

            case PARAM_OMI:
                // The field's text is sent as hundredths in a short: "4.5" parses to 4.5, becomes
                // 450.0 and is sent as 450. Fractions below one hundredth are rounded, and text
                // that does not parse sends nothing for OMI.
                Double omiFull = com.selvonix.ace8android.utilities.StringUtils.numberValueOf(editText.getText().toString(), Double.class);
                if (omiFull != null) {
                    omiFull *= 100;
                    short omiShort = (short) Math.round(omiFull);
                    values.put(tag, omiShort);
                }
                break;

        }
    }

    private void saveValue(Map<String, Object> values) {
        // Tags are cleared before the empty check, so a save with nothing to send still resets the
        // tracking.
        changes.clear();
        if (values.size() == 0)
            return;

        EMSMessage emsMessage = getMainActivity().createMessage("fp_settings_save", values);
        if (emsMessage != null) {
            // The id is stored before sending so messageReceived can tell this save's reply from
            // ordinary settings messages.
            saveAppId = emsMessage.getAppId();
            getMainActivity().sendMessage(emsMessage, this);
        }
    }

    @Override
    public void sendMessage() {
        // A request with no values; its reply arrives through messageReceived and refreshes every
        // control whose key is present.
        EMSMessage message = getMainActivity().createMessage("fp_settings");
        if (message != null)
            getMainActivity().sendMessage(message, this);
    }

    @Override
    public void resetChanged() {
        // Besides the inherited reset, the recorded tags are dropped so a later save does not
        // resend discarded edits.
        super.resetChanged();
        changes.clear();
    }

    private void addChange(View view) {
        if (view == null) {
            return;
        }

        // The change is recorded only while valueChangedSupport is enabled, and only for views
        // whose tag is a String.
        if (valueChangedSupport.isEnabled()) {
            String tag = ObjectConvertUtils.convertInstanceOfObject(view.getTag(), String.class);
            if (tag != null) {
                changes.add(tag);
            }
        }
    }

    private void setupUI() {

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
