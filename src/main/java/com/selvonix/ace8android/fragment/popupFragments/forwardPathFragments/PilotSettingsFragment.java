/*
 * Edits pilot targets on a device for one or two pilot tables, plus optional previous-amplifier
 * targets, and keeps them in step with the device. sendMessage queries the device; messageReceived
 * routes each reply by its app id: save acknowledgements clear the tracked edits, an optional
 * status reply decides whether pilot 2 measurements are disabled, and every other good reply fills
 * the tables and the previous-amplifier fields. Edits live in two places: the tables' own change
 * lists and the changes set of view tags kept here. saveValue merges both into one map and sends
 * it, while saveValueChangedSupport tells its listener whenever something is edited.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseFragment;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.SimpleCheckboxView;
import com.selvonix.ace8android.view.fwdPathViews.PilotTableView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PilotSettingsFragment extends BaseFragment implements OnBackPressedExtra, AdjustmentElement {
    /**
     * Base message name; the other names are built from it by suffix, for example "all_pilots_2"
     * for the query and "all_pilots_2_save" for the second save.
     */
    private static final String ALL_PILOTS = "all_pilots";
    /**
     * These tags are matched against tags reported by PilotTableView and against keys in parsed
     * replies; their latest values are cached in highMainTarget and lowMainTarget.
     */
    private static final String PARAM_HIGH_MAIN_TARGET = "PILOT_1_HIGH_MAIN_TARGET";
    private static final String PARAM_LOW_MAIN_TARGET = "PILOT_1_LOW_MAIN_TARGET";
    /**
     * These are set as view tags on the two previous-amplifier edit texts, so addChanges can find
     * the views with findViewWithTag; their shared suffix "PREV_AMP_TARGET" selects the scaling in
     * addChanges.
     */
    private static final String PARAM_PREV_HIGH_MAIN_TARGET = "PILOT_1_HIGH_MAIN_PREV_AMP_TARGET";
    private static final String PARAM_PREV_LOW_MAIN_TARGET = "PILOT_1_LOW_MAIN_PREV_AMP_TARGET";
    private static final UnitLocalization PREV_TARGET_LOCLIZATION = UnitLocalization.DBUV;
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    private ViewGroup root;
    private PilotTableView pilots1;
    private PilotTableView pilots2;
    /**
     * App ids of pending save messages, or -1 when none is pending; messageReceived compares each
     * reply's app id against both.
     */
    private int saveAppId = -1;
    private int saveAppId2 = -1;
    /**
     * Tags of views edited in this fragment; a set, so repeated edits of one field count once.
     * Cleared only by resetChanged.
     */
    private Set<String> changes = new HashSet<>();
    /**
     * Last main targets seen in any reply; a reply without them leaves the old value, so the "same
     * target" checkbox can still copy them.
     */
    private String highMainTarget;
    private String lowMainTarget;
    private boolean prevEnabled = false;
    private CustomEditText prevHighMainEditText;
    private CustomEditText prevLowMainEditText;
    private SimpleCheckboxView prevSameTarget;
    /**
     * Attached only after the first complete previous-amplifier reply. Checked locks both fields
     * and fills them with the localized main targets; unchecked unlocks them and keeps their text.
     * Both tags are recorded either way, so the next save sends the previous-amplifier values.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prevHighMainEditText.setEnabled(!isChecked);
            prevLowMainEditText.setEnabled(!isChecked);
            if (isChecked) {
                prevHighMainEditText.setText(PREV_TARGET_LOCLIZATION.localize(highMainTarget, false));
                prevLowMainEditText.setText(PREV_TARGET_LOCLIZATION.localize(lowMainTarget, false));
            }
            addChange(prevHighMainEditText);
            addChange(prevLowMainEditText);
        }
    };
    /**
     * Filled from the status reply and passed to pilots2.setPilotValues; it stays false unless
     * queryPilot2State causes that query.
     */
    private boolean disablePilot2Measurements = false;
    private boolean queryPilot2State = false;
    private int pilot2StatusAppId = -1;
    /**
     * The done key on either previous-amplifier field records that field's tag as changed.
     */
    private final OnDoneListener onDoneListener = new OnDoneListener() {
        @Override
        public void onDone(EditText editTextView) {
            addChange(editTextView);
        }
    };
    /**
     * Shared by both tables. While "same target" is checked, a new main target string is mirrored
     * into the matching previous-amplifier field and recorded as a change; any table change fires
     * the listener.
     */
    private PilotTableView.OnValueChangedListener onValueChangedListener = new PilotTableView.OnValueChangedListener() {
        @Override
        public void onChanged(String tag, Object value) {
            if (prevSameTarget.isChecked() && value instanceof String) {
                if(PARAM_HIGH_MAIN_TARGET.equals(tag)) {
                    addChange(prevHighMainEditText);
                    prevHighMainEditText.setText((String) value);
                } else if (PARAM_LOW_MAIN_TARGET.equals(tag)) {
                    addChange(prevLowMainEditText);
                    prevLowMainEditText.setText((String) value);
                }
            }
            saveValueChangedSupport.fire(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.root = (ViewGroup) inflater.inflate(R.layout.fragment_pilotsettings_2, container, false);
        ViewHelper.setupFocusHack(this.root);

        // Turns on the options menu whose save and refresh items onOptionsItemSelected handles.
        this.setHasOptionsMenu(true);
        setupUI();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupUI() {
        Button copyButton = (Button) root.findViewById(R.id.copy_settings_button);
        // Copies pilot 1's settings into table 2. pilots2 is not null-checked here because this
        // button is hidden whenever pilots2 stays null.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pilots2.setSettings(pilots1);
            }
        });
        Button setResLevelsButton = (Button) root.findViewById(R.id.set_res_levels_button);
        setResLevelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons differ only in the flag passed to setCurLevelAsTarget: false
                // here, true for the "all levels" button.
                pilots1.setCurLevelAsTarget(false);
                if (pilots2 != null) {
                    pilots2.setCurLevelAsTarget(false);
                }
            }
        });
        Button setAllLevelsButton = (Button) root.findViewById(R.id.set_all_levels_button);
        setAllLevelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pilots1.setCurLevelAsTarget(true);
                if (pilots2 != null) {
                    pilots2.setCurLevelAsTarget(true);
                }
            }
        });

        pilots1 = (PilotTableView) root.findViewById(R.id.pilot_table_1);
        pilots1.setOnValueChangedListener(onValueChangedListener);

        int count = UISettings.getSettings().getPilotSettings().getCount();

        // With a single pilot, the second table, both titles and the copy button are hidden and
        // pilots2 stays null, so every later use of pilots2 checks for null.
        if(count == 1) {
            copyButton.setVisibility(View.GONE);
            root.findViewById(R.id.pilot_table_2).setVisibility(View.GONE);
            root.findViewById(R.id.pilots_title_1).setVisibility(View.GONE);
            root.findViewById(R.id.pilots_title_2).setVisibility(View.GONE);
        } else {
            pilots2 = (PilotTableView) root.findViewById(R.id.pilot_table_2);
            pilots2.setOnValueChangedListener(onValueChangedListener);
        }

        View prevContainerHigh = root.findViewById(R.id.prev_high_main_container);
        View prevContainerLow = root.findViewById(R.id.prev_low_main_container);

        TextView prevTitle = (TextView) root.findViewById(R.id.prev_title);
        prevHighMainEditText = (CustomEditText) root.findViewById(R.id.prev_high_main_value);

        prevHighMainEditText.setTag(PARAM_PREV_HIGH_MAIN_TARGET);
        // The previous-amplifier fields and checkbox start disabled; handlePrevAmplifierResponse
        // enables them once a reply carries all four targets.
        prevHighMainEditText.setEnabled(false);

        prevLowMainEditText = (CustomEditText) root.findViewById(R.id.prev_low_main_value);

        prevLowMainEditText.setTag(PARAM_PREV_LOW_MAIN_TARGET);
        prevLowMainEditText.setEnabled(false);

        prevSameTarget = (SimpleCheckboxView) root.findViewById(R.id.prev_same_target);
        prevSameTarget.setEnabled(false);

        prevHighMainEditText.setOnDoneListener(onDoneListener);
        prevHighMainEditText.showDoneKey();
        prevLowMainEditText.setOnDoneListener(onDoneListener);
        prevLowMainEditText.showDoneKey();

        // prevEnabled decides whether the previous-amplifier section is shown, whether
        // all_pilots_2 is queried and whether all_pilots_2_save is sent.
        prevEnabled = UISettings.getSettings().getPilotSettings().getPreviousAmplifier();

        int visibility = prevEnabled ? View.VISIBLE : View.GONE;

        prevContainerHigh.setVisibility(visibility);
        prevContainerLow.setVisibility(visibility);
        prevSameTarget.setVisibility(visibility);
        prevTitle.setVisibility(visibility);

        // Only the title's unit text is swapped; field values still pass through
        // PREV_TARGET_LOCLIZATION.
        if(Preferences.showDbuvAsDbmv()) {
            CharSequence prevTitleText = prevTitle.getText();
            prevTitle.setText(prevTitleText.toString().replace("dBμV", "dBmV"));
        }

        // Only this station driver gets the extra output-type query before the pilot query.
        if (ACDriver.AC9400.equals(DriverHelper.STATION.getDriverEnum(getMainActivity().getSysConfig()))) {
            this.queryPilot2State = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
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
    public void saveValue() {
        // Table changes go in first and previous-amplifier changes second, so a tag present in
        // both keeps the second value. Nothing is sent when the map is empty, and both save
        // messages carry the same map. A null message leaves its app id unchanged.
        Map<String, Object> values = new HashMap<>();
        pilots1.addChanges(values);
        if (pilots2 != null) {
            pilots2.addChanges(values);
        }
        addChanges(values);
        if (values.size() > 0) {
            EMSMessage msg = getMainActivity().createMessage(ALL_PILOTS + "_save", values);
            if (msg != null) {
                saveAppId = msg.getAppId();
                getMainActivity().sendMessage(msg, this);
            }
            if (prevEnabled) {
                EMSMessage msg2 = getMainActivity().createMessage(ALL_PILOTS + "_2_save", values);
                if (msg2 != null) {
                    saveAppId2 = msg2.getAppId();
                    getMainActivity().sendMessage(msg2, this);
                }
            }
        }
    }

    /**
     * Only previous-amplifier tags yield a value here; any other tag, or text that cannot be
     * parsed, adds nothing to the map.
     */
    private void addChanges(Map<String, Object> values) {
        for (String tag : changes) {
            View view = root.findViewWithTag(tag);

            Object value = null;

            if (tag.endsWith("PREV_AMP_TARGET")) {
                value = getValue(view, PREV_TARGET_LOCLIZATION, 100d);
            }

            if (value != null) {
                values.put(tag, value);
            }
        }
    }

    /**
     * Delocalizes the text, parses it as a double, multiplies by factor and rounds to the nearest
     * integer string. Example: "45.3" with factor 100 gives 4530.0 and so "4530"; "45.678" gives
     * "4568". A view that is not a TextView, a null factor or an unparsable number returns null.
     */
    private Object getValue(View view, UnitLocalization localization, Double factor) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (localization != null) {
                text = localization.delocalize(text, false);
            }
            if (factor != null) {
                Double value = StringUtils.numberValueOf(text, Double.class);
                if (value != null) {
                    return Integer.toString((int) Math.round(value * factor));
                }
            }
        }
        return null;
    }

    @Override
    public void sendMessage() {
        // The status query goes out first, and its app id is kept so its reply can be told apart
        // from the pilot data.
        if (queryPilot2State) {
            EMSMessage statusMsg = getMainActivity().createMessage("forward_path_output_types");
            pilot2StatusAppId = statusMsg.getAppId();
            getMainActivity().sendMessage(statusMsg, this);
        }
        EMSMessage msg = getMainActivity().createMessage(ALL_PILOTS);
        getMainActivity().sendMessage(msg, this);
        if (prevEnabled) {
            // The second query is sent only when the previous amplifier is enabled and testMessage
            // accepts the name.
            if (getMainActivity().testMessage(ALL_PILOTS + "_2")) {
                EMSMessage msg2 = getMainActivity().createMessage(ALL_PILOTS + "_2");
                getMainActivity().sendMessage(msg2, this);
            }
        }
    }

    @Override
    public void messageReceived(EMSMessage msg) {
        // Save acknowledgements are handled before isMessageOk, whatever their status. When two
        // saves are pending, the first acknowledgement waits for the second, and only then are
        // edits cleared.
        if (msg.getAppId() == saveAppId) {
            saveAppId = -1;
            if (saveAppId2 == -1) {
                resetChanged();
            }
            return;
        } else if (msg.getAppId() == saveAppId2) {
            saveAppId2 = -1;
            resetChanged();
            return;
        }
        if (!MessageHelper.isMessageOk(msg)) {
            return;
        }
        Map<String, Object> values = getMainActivity().parseMessage(msg);
        if (values == null) {
            return;
        }
        // Example: a reply value of 12 keeps measurements on, since 12 & 0xC is 12; a value of 4
        // disables them. A missing or unparsable value keeps the previous setting.
        if (msg.getAppId() == pilot2StatusAppId) {
            pilot2StatusAppId = -1;
            Short forwardPathTypes = StringUtils.numberValueOf(values.get("Module_34_enabled"), Short.class);
            if (forwardPathTypes != null) {
                // Pilot 2 measurements stay enabled only when both bits 2 and 3 are set
                disablePilot2Measurements = (forwardPathTypes & 0xC ) != 0xC;
            }
            return;
        }

        // Any other good reply fills both tables; only table 2 receives the measurement flag.
        pilots1.setPilotValues(values, false);
        if (pilots2 != null) {
            pilots2.setPilotValues(values, disablePilot2Measurements);
        }
        // The support is switched off while reply values are applied and switched back on
        // afterwards.
        saveValueChangedSupport.setEnabled(false);
        handlePrevAmplifierResponse(values);
        saveValueChangedSupport.setEnabled(true);
    }

    /**
     * Acts only when both cached main targets and both previous-amplifier targets are known.
     * Fields the user is editing keep their text, and if either field is edited the checkbox is
     * left untouched. The checkbox is ticked only when the raw strings match exactly: for example,
     * high and low previous targets equal to the cached high and low main targets.
     */
    private void handlePrevAmplifierResponse(Map<String, Object> values) {
        if (!prevEnabled) {
            return;
        }

        String highMainTarget = ObjectConvertUtils.convertInstanceOfObject(values.get(PARAM_HIGH_MAIN_TARGET), String.class);
        if (highMainTarget != null) {
            this.highMainTarget = highMainTarget;
        }
        String lowMainTarget = ObjectConvertUtils.convertInstanceOfObject(values.get(PARAM_LOW_MAIN_TARGET), String.class);
        if (lowMainTarget != null) {
            this.lowMainTarget = lowMainTarget;
        }
        String prevHighTarget = ObjectConvertUtils.convertInstanceOfObject(values.get(PARAM_PREV_HIGH_MAIN_TARGET), String.class);
        String prevLowTarget = ObjectConvertUtils.convertInstanceOfObject(values.get(PARAM_PREV_LOW_MAIN_TARGET), String.class);

        if (this.highMainTarget != null && this.lowMainTarget != null && prevLowTarget != null && prevHighTarget != null) {

            boolean editedHigh = isEdited(prevHighMainEditText);

            if (!editedHigh) {
                prevHighMainEditText.setText(PREV_TARGET_LOCLIZATION.localize(prevHighTarget, false));
            }

            boolean editedLow = isEdited(prevLowMainEditText);

            if (!editedLow) {
                prevLowMainEditText.setText(PREV_TARGET_LOCLIZATION.localize(prevLowTarget, false));
            }

            if (editedHigh || editedLow) {
                return;
            }

            if (this.highMainTarget != null && this.highMainTarget.equals(prevHighTarget) &&
                    this.lowMainTarget != null && this.lowMainTarget.equals(prevLowTarget)) {
                prevSameTarget.setChecked(true);
                prevHighMainEditText.setEnabled(false);
                prevLowMainEditText.setEnabled(false);
            } else {
                prevSameTarget.setChecked(false);
                prevHighMainEditText.setEnabled(true);
                prevLowMainEditText.setEnabled(true);
            }

            // The checked-change listener is attached only here, on the first complete reply, so
            // setChecked calls before that do not record changes; later calls do.
            if (!prevSameTarget.isEnabled()) {
                prevSameTarget.setEnabled(true);
                prevSameTarget.setOnCheckedChangeListener(onCheckedChangeListener);
            }
        }
    }

    /**
     * A field counts as edited while it has focus or while its tag is in changes, so a reply does
     * not overwrite text the user is typing or has not saved yet.
     */
    private boolean isEdited(EditText view) {
        if (view.hasFocus()) {
            return true;
        }
        if (changes.size() > 0 && view.getTag() instanceof String) {
            String tag = (String) view.getTag();
            return changes.contains(tag);
        }
        return false;
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
    }

    /**
     * Clears this fragment's tags and both tables' change lists; called after save
     * acknowledgements arrive.
     */
    @Override
    public void resetChanged() {
        changes.clear();
        pilots1.clearChanges();
        if (pilots2 != null) {
            pilots2.clearChanges();
        }
    }

    @Override
    public void setValueChanging(boolean isValueChanging) {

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
     * A null view or a view without a String tag is ignored; otherwise the tag is recorded and the
     * listener is told there is an unsaved change.
     */
    private void addChange(View view) {
        if (view == null) {
            return;
        }
        String tag = ObjectConvertUtils.convertInstanceOfObject(view.getTag(), String.class);
        if (tag != null) {
            changes.add(tag);
            saveValueChangedSupport.fire(true);
        }
    }
}
