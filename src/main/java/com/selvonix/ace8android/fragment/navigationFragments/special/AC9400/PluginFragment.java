/*
 * Builds an editable screen of passive-device settings from the definitions held by Passives, asks
 * the device for the current values, shows the replies and sends edited table values back.
 * setupViews creates one row per item, keyed by display name, and stores one (container key,
 * message names) pair per message in messages. sendMessage sends those messages and records reply
 * id to container key in idMessageMap, which messageReceived consumes to decode table bytes or
 * merged param maps and to color the diplex filter and output module rows. saveValue writes row
 * text into the cached table bytes and sends "_save" messages. The valueChanging and valueChanged
 * flags, set by the edit listeners and the AdjustmentElement callbacks, stop incoming values from
 * overwriting user edits until resetChanged clears them.
 */
package com.selvonix.ace8android.fragment.navigationFragments.special.AC9400;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.passive.PassiveContainerDefinition;
import com.selvonix.ace8android.definitions.passive.PassiveItemDefinition;
import com.selvonix.ace8android.definitions.passive.PassiveParamItemDefinition;
import com.selvonix.ace8android.definitions.passive.PassiveParamsDefinition;
import com.selvonix.ace8android.definitions.passive.PassiveTableDefinition;
import com.selvonix.ace8android.definitions.passive.PassiveTableItemDefinition;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.Passives;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.ace8android.view.commonViews.NoFilterAutoCompleteTextView;
import com.selvonix.ace8android.view.commonViews.OnTextChangedListener;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.element.communication.ElementCharacterSet;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PluginFragment is a fragment for showing passive settings.
 */
public class PluginFragment extends BaseNavigationFragment implements AdjustmentElement {
    /**
     * Used only for the debug line in setValueChanging.
     */
    private static final Logger logger = LoggerFactory.getLogger(PluginFragment.class);

    /**
     * Display names that messageReceived pairs up, 1 with 2 and 3 with 4, to compare filter values
     * against each other.
     */
    private static final String PARAM_DIPLEX_FILTER_1 = "DIPLEX FILTER 1";
    private static final String PARAM_DIPLEX_FILTER_2 = "DIPLEX FILTER 2";
    private static final String PARAM_DIPLEX_FILTER_3 = "DIPLEX FILTER 3";
    private static final String PARAM_DIPLEX_FILTER_4 = "DIPLEX FILTER 4";

    /** Map for raw table data: tableName -> table bytes */
    private Map<String, byte[]> messageTableDataMap;

    /** Map params. Key is ItemName value = view */
    private Map<String, View> itemViewMap;

    /** Views given to InputMethodCloser in setupViews -method */
    private List<View> focusableViews;


    /** Messages for sending in sendMessage method */
    private Pair<String, String>[] messages = new Pair[0];

    /** Map is in format messageId -> tableName */
    private Map<Integer, String> idMessageMap;

    /**
     * Per container key, the parsed values from earlier replies of a params container that sends
     * several messages; messageReceived merges into it until the last pending reply arrives. The
     * entry is kept after that, so later rounds merge new values over the old ones.
     */
    private Map<String, Map<String, Object>> paramMsgMap;

    /** Root view was inflated from layout fragment_plugin.xml */
    private ScrollView root;

    /**
     * Reports user edits through fire(...); messageReceived disables it while filling rows so
     * programmatic text and selection changes are not reported as edits.
     */
    SaveValueChangedSupport valueChangedSupport = new SaveValueChangedSupport(this);

    /** Flag for valueChanging state */
    private boolean valueChanging = false;

    /** Flag for valueChanged state. */
    private boolean valueChanged = false;

    /**
     * True when bits 0x4 and 0x8 of the last received OUTPUT value are both set; it gates diplex
     * filters 3 and 4 and "OUTPUT MODULE 3 + 4".
     */
    private boolean output34Enabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the inflated view is returned to the framework as the
        // fragment's view.
        root = (ScrollView) inflater.inflate(R.layout.fragment_plugin, container, false);
        ViewHelper.setupFocusHack(root);

        // All lookup maps are recreated whenever the view is created, so ids, cached bytes and
        // rows from an earlier view are dropped; they must exist before setupViews fills them.
        itemViewMap = new HashMap<>();
        idMessageMap = new HashMap<>();
        paramMsgMap = new HashMap<>();
        messageTableDataMap = new HashMap<>();
        focusableViews = new ArrayList<>();

        setupViews();
        // Enables the refresh and save actions handled in onOptionsItemSelected.
        setHasOptionsMenu(true);

        return root;
    }

    /**
     * Create views from PassiveDefinitions loaded earlier
     */
    private void setupViews() {
        LinearLayout tableLinearLayout = (LinearLayout) root.findViewById(R.id.table_layout);
        // Clears earlier rows so that rebuilding does not add duplicates.
        tableLinearLayout.removeAllViews();

        // Without loaded passive definitions the layout stays empty and messages is not rebuilt.
        if (!Passives.getInstance().isPassiveSet()) {
            return;
        }

        // get defined devices items and set layout
        Map<String, PassiveContainerDefinition> itemMap = Passives.getInstance().getPassiveMap();
        // Only the names in this list are shown, and in this order; rows created below but not
        // listed are never added to the layout.
        List<String> viewOrder = Passives.getInstance().getViewOrder();

        // messages array
        ArrayList<Pair<String, String>> msgList = new ArrayList<>();

        // The map's iteration order does not matter for display, because addViewsByViewOrder
        // decides placement.
        for (Map.Entry<String, PassiveContainerDefinition> item : itemMap.entrySet()) {
            PassiveContainerDefinition definition = item.getValue();
            if (definition == null) {
                continue;
            }
            if (definition instanceof PassiveTableDefinition) {
                PassiveTableDefinition PassiveTableDefinition = (PassiveTableDefinition) definition;
                String tableName = item.getKey();
                if (PassiveTableDefinition.getContents() == null) {
                    continue;
                }
                // A table has exactly one message name, so it gets a single pair; messageReceived
                // stores its reply bytes under tableName for saveValue.
                msgList.add(new Pair<>(tableName, PassiveTableDefinition.getMessageName()));
                for (PassiveTableItemDefinition mii : PassiveTableDefinition.getContents()) {
                    // The entry size becomes the text length limit, so typed text fits the byte
                    // slot that getPassiveTableBytes writes.
                    View row = getItemView(mii, PassiveTableDefinition.getEntrySize());
                    // Rows are keyed by display name, so an item with the same display name in
                    // another container replaces the earlier row.
                    itemViewMap.put(mii.getDisplayName(), row);
                }
            } else if (definition instanceof PassiveParamsDefinition) {
                PassiveParamsDefinition PassiveParamsDefinition = (PassiveParamsDefinition) definition;
                String tableName = item.getKey();

                if (PassiveParamsDefinition.getContents() == null) {
                    continue;
                }

                // A params container can name several messages; each gets its own pair with the
                // same key, which is why messageReceived merges their replies.
                for (String msgName : PassiveParamsDefinition.getMessageNames()) {
                    msgList.add(new Pair<>(tableName, msgName));
                }

                for (PassiveParamItemDefinition mii : PassiveParamsDefinition.getContents()) {
                    // Params have no fixed slot width, so -1 is passed as the entry size.
                    View row = getItemView(mii, -1);
                    itemViewMap.put(mii.getDisplayName(), row);
                }
            }
        }

        // viewOrder entries are looked up in itemViewMap, so they must match item display names.
        addViewsByViewOrder(tableLinearLayout, viewOrder);

        messages = msgList.toArray(new Pair[msgList.size()]);

        // Create InputMethodCloser to catch touches outside of edittexts for proper behaviour.
        // : no keyboard if focus is not in selected edittext.

        new InputMethodCloser(root, focusableViews.toArray(new View[focusableViews.size()]));
    }


    /**
     * Add item views in the given view order
     * @param parent - Parent to add views
     * @param viewOrder - Order of views by list
     */
    private void addViewsByViewOrder(LinearLayout parent, List<String> viewOrder) {
        // A missing order list leaves the layout empty even though rows were created.
        if (viewOrder == null) {
            return;
        }

        // A separator goes before every added row except the first; the "NO_SEPARATOR" marker
        // suppresses it for the next entry only. Example: order [A, NO_SEPARATOR, B, C] gives A,
        // B, separator, C.
        boolean addSeparator = true;
        boolean isFirstAdded = false;
        for (String tableName : viewOrder) {
            if (tableName == null) {
                continue;
            }

            if (tableName.equals("NO_SEPARATOR")) {
                addSeparator = false;
                continue;
            }

            View view = itemViewMap.get(tableName);

            if (view != null) {
                // Add separator view
                if (addSeparator && isFirstAdded) {
                    // A thin strip 2 pixels high, spanning the full width.
                    parent.addView(getSeparator(), new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                }

                // Add view to layout
                parent.addView(view);
                isFirstAdded = true;
            }
            // Reset after every real entry, even one with no row, so the marker affects only the
            // entry that directly follows it.
            addSeparator = true;
        }
    }

    /**
     * Options menu for refresh and save action
     * @param item MenuItem selected
     * @return True if processed, otherwise result of the super class
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                // The toast appears before the save starts; replies to the save messages come back
                // through messageReceived.
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Focus change listener for update valueChange flag for auto complete text
     */
    private final View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // While a text field has focus the user counts as editing, so messageReceived does not
            // overwrite it; losing focus clears the flag.
            setValueChanging(hasFocus);
        }
    };

    /**
     * Text change listener for update valueChange flag for auto complete
     */
    private final OnTextChangedListener onTextChanged = new OnTextChangedListener() {
        @Override
        public void onTextChanged(TextView view, String before, String after) {
            // Reports a change only when the text really differs from its previous value.
            valueChangedSupport.fire(!before.equals(after));
        }
    };

    /**
     * Listener for update valueChange flag for spinner from selection
     */
    private final AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Every selection counts as a change; selections made by messageReceived are not
            // reported because valueChangedSupport is disabled while it runs.
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            setValueChanging(false);
        }
    };

    /**
     * State listener for setValueChanging flag helper method
     */
    private final CustomSpinner.OnStateChangedListener onStateChange = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean opened) {
            // An open dropdown counts as editing, which blocks incoming updates until it closes.
            setValueChanging(opened);
        }
    };

    /**
     * Get spinner / auto complete combo view for given item definition
     * @param item item definition
     * @param entrySize maximum text length
     * @return view for given item definition
     */
    private View getItemView(PassiveItemDefinition item, int entrySize) {
        // Get layout view for displayName and input views
        LinearLayout layout = (LinearLayout) View.inflate(root.getContext(), R.layout.view_passive_item, null);
        /* Title view */
        TextView titleView = (TextView) layout.findViewById(R.id.titleView);
        // A hidden name keeps the title view in the layout but leaves it blank.
        if (!item.isHideName()) {
            titleView.setText(item.getTrimmedDisplayName());
        } else {
            titleView.setText("");
        }

        /* edit text/combo and spinner */
        NoFilterAutoCompleteTextView autoComplete = (NoFilterAutoCompleteTextView) layout.findViewById(R.id.autoCompleteView);
        autoComplete.setDropDownBackgroundResource(R.color.grey);
        autoComplete.setMaxLength(entrySize);

        autoComplete.setMaxLines(1);
        autoComplete.showDoneKey();

        CustomSpinner spinner = (CustomSpinner) layout.findViewById(R.id.spinnerView);

        // Every row starts disabled and is enabled only when messageReceived has put a value into
        // it, so nothing is editable before data arrives.
        setItemEnabled(layout, item, false);

        // Setup input control
        String[] options = item.getOptionArray();

        // Control choice: read-only items get a bare text field with no background, items with
        // options marked selection-only get a spinner, and all others get a text field with
        // optional suggestions.
        if (!item.isReadOnly()) {
            if (options != null && options.length > 0) {
                if (item.isSelectionOnly()) {
                    autoComplete.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    spinner.setOnStateListener(onStateChange);
                    spinner.setOnItemSelectedExListener(onItemSelected);

                    // Position 0 is the "..." placeholder, which can't be picked from the
                    // dropdown; getItemText reports it as an empty string.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(root.getContext(), R.layout.spinner_style_selvonix) {
                        @Override
                        public boolean isEnabled(int position) {
                            return position != 0 && super.isEnabled(position);
                        }
                    };
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_style_selvonix);
                    adapter.add("...");
                    adapter.addAll(options);
                    spinner.setAdapter(adapter);
                } else {
                    autoComplete.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(root.getContext(), R.layout.dropdown_item);
                    adapter.addAll(options);
                    autoComplete.setAdapter(adapter);
                    autoComplete.setOnFocusChangeListener(onFocusChange);
                    autoComplete.setOnTextChangedListener(onTextChanged);
                }
            } else {
                autoComplete.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                autoComplete.setOnFocusChangeListener(onFocusChange);
                autoComplete.setOnTextChangedListener(onTextChanged);
            }
        } else {
            autoComplete.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            // Removes the edit background so read-only values look like plain text.
            autoComplete.setBackgroundResource(0);
        }

        // finally return created view
        return layout;
    }

    /**
     * Get separator view.
     *
     * @return separator
     */
    private View getSeparator() {
        View sep = new View(root.getContext());
        sep.setBackgroundColor(getResources().getColor(R.color.fragment_background));
        return sep;
    }

    /**
     * Set item enabled if not read only.
     *
     * @param item Item to be changed
     * @param enabled Proposed enabled status
     */
    private void setItemEnabled(View item, PassiveItemDefinition definition, boolean enabled) {
        if (item == null) {
            return;
        }

        // Mirrors the control choice in getItemView: the text field is used for read-only or
        // free-text items, and a read-only field stays disabled whatever is asked.
        if (definition.isReadOnly() || !definition.isSelectionOnly()) {
            AutoCompleteTextView autoComplete = (AutoCompleteTextView) item.findViewById(R.id.autoCompleteView);
            boolean useEnabled = !definition.isReadOnly() && enabled;
            autoComplete.setEnabled(useEnabled);
        } else {
            CustomSpinner spinner = (CustomSpinner) item.findViewById(R.id.spinnerView);
            spinner.setEnabled(enabled);
        }
    }

    /**
     * Set visible view text.
     *
     * @param item Item to be changed
     * @param text Item text to set
     */
    private void setItemText(View item, String text) {
        if (item == null) {
            return;
        }
        final AutoCompleteTextView autoComplete = (AutoCompleteTextView) item.findViewById(R.id.autoCompleteView);
        // Visibility shows which control getItemView chose for this row.
        if (autoComplete.getVisibility() == View.VISIBLE) {
            autoComplete.setText(text);
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) autoComplete.getAdapter();
            if (adapter != null) {
                // getPosition returns -1 for text that is not among the options.
                autoComplete.setListSelection(adapter.getPosition(text));
            }
        } else {
            CustomSpinner spinner = (CustomSpinner) item.findViewById(R.id.spinnerView);
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
            if (adapter != null) {
                int pos = adapter.getPosition(text);
                // A value not found in the options falls back to the "..." placeholder, which
                // getItemText then reads as "".
                if (pos < 0) {
                    pos = 0;
                }
                spinner.setSelection(pos);
            }
        }
    }

    /**
     * Set background for item with warning level style
     *
     * @param item Item to be changed
     * @param in Input for the warning color style
     */
    private void setItemBackground(View item, WarningLevel in) {
        if (item == null || in == null) {
            return;
        }
        AutoCompleteTextView autoComplete = (AutoCompleteTextView) item.findViewById(R.id.autoCompleteView);

        if (autoComplete.getVisibility() == View.VISIBLE) {
            // The warning level supplies a resource id used directly as the background.
            autoComplete.setBackgroundResource(in.getColor());
        } else {
            CustomSpinner spinner = (CustomSpinner) item.findViewById(R.id.spinnerView);
            spinner.setBackgroundResource(in.getColor());
        }
    }

    /**
     * Get text string from item.
     * Used helper method in order to read items text value easily.
     *
     * @param item Item were text is read from
     * @return Text value
     */
    private String getItemText(View item) {
        AutoCompleteTextView autoComplete = (AutoCompleteTextView) item.findViewById(R.id.autoCompleteView);
        if (autoComplete.getVisibility() == View.VISIBLE) {
            return autoComplete.getText().toString();
        } else {
            CustomSpinner spinner = (CustomSpinner) item.findViewById(R.id.spinnerView);
            // Nothing chosen or the placeholder chosen both read as empty text.
            if (spinner.getSelectedItemPosition() <= 0) {
                return "";
            } else {
                return (String) spinner.getSelectedItem();
            }

        }
    }

    /**
     * Merge edited table item values into received table bytes
     * @param passiveTableBytes Received data
     * @param tableKey Table key to get table items map and entry size.
     * @return The given byte array with edited values written in.
     */
    private byte[] getPassiveTableBytes(byte[] passiveTableBytes, String tableKey) {
        // get collection of table items and entry size
        PassiveContainerDefinition tableDef = Passives.getInstance().getPassiveMap().get(tableKey);
        // Params containers are returned unchanged; only tables are written back.
        if (tableDef == null || !(tableDef instanceof PassiveTableDefinition)) {
            return passiveTableBytes;
        }

        PassiveTableDefinition PassiveTableDefinition = (PassiveTableDefinition) tableDef;
        int entrySize = PassiveTableDefinition.getEntrySize();

        // A slot starts at index * entrySize when the item has an index, otherwise right after the
        // previous slot. Example, entrySize 8: an item with index 2 uses offset 16, and a
        // following item with index -1 uses offset 24.
        int tableIndex = 0;
        for (PassiveTableItemDefinition itemDef : PassiveTableDefinition.getContents()) {
            if (itemDef.getIndex() != -1) {
                tableIndex = itemDef.getIndex() * entrySize;
            }
            // Slots that run past the received data are skipped, but the offset still advances.
            if (tableIndex + entrySize <= passiveTableBytes.length) {
                if (!itemDef.isReadOnly()) {
                    View cellView = itemViewMap.get(itemDef.getDisplayName());
                    String valueString = getItemText(cellView);
                    // Text is encoded with Constants.CHARSET; messageReceived decodes with the
                    // element charset.
                    byte[] bytes = valueString.getBytes(Constants.CHARSET);

                    // Longer text is cut to the slot size and shorter text is zero-padded.
                    // Example, entrySize 4 and text "AB": bytes A, B, 0, 0. The array is changed
                    // in place, and it is the one cached in messageTableDataMap.
                    for (int i = 0; i < entrySize; i++) {
                        if (i < bytes.length) {
                            passiveTableBytes[tableIndex + i] = bytes[i];
                        } else {
                            passiveTableBytes[tableIndex + i] = 0;
                        }
                    }
                }
            }

            tableIndex += entrySize;
        }

        return passiveTableBytes;
    }

    @Override
    public void messageReceived(EMSMessage inMessage) {
        // Remove message id from map
        String tableName = idMessageMap.remove(inMessage.getAppId());
        if (tableName == null) {
            return;
        }

        // Parse message
        Map<String, Object> valueMap = getMainActivity().parseMessage(inMessage);
        if (valueMap == null) {
            return;
        }

        // Get passive container (table or params)
        PassiveContainerDefinition passiveContainer = Passives.getInstance().getPassiveMap().get(tableName);
        if (passiveContainer == null) {
            return;
        }

        if (passiveContainer instanceof PassiveTableDefinition) {
            // Cast container as PassiveTableDefinition
            PassiveTableDefinition passiveTable = (PassiveTableDefinition) passiveContainer;

            // Do not update value if valueChanging or valueChanged is true
            if (valueChanging || valueChanged) {
                return;
            }

            // Parse table data
            String passiveTableData = (String) valueMap.get("table");

            if (passiveTableData == null) {
                return;
            }

            // Disabled so that setting text and selections below does not fire change events.
            valueChangedSupport.setEnabled(false);

            // The reply is cached under the table key so saveValue can write edits into it.
            byte[] passiveTableBytes = StringTools.hexStringToBytes(passiveTableData);

            if (passiveTableBytes != null) {
                messageTableDataMap.put(tableName, passiveTableBytes);
                int tableIndex = 0;
                int entrySize = passiveTable.getEntrySize();
                for (PassiveTableItemDefinition item : passiveTable.getContents()) {
                    if (item.getIndex() != -1) {
                        tableIndex = item.getIndex() * entrySize;
                    }
                    if (tableIndex + entrySize <= passiveTableBytes.length) {
                        byte[] array = Arrays.copyOfRange(passiveTableBytes, tableIndex, tableIndex + entrySize);
                        // trim also removes the zero padding, since those bytes are below the
                        // space character.
                        String entryData = new String(array, ElementCharacterSet.getElementCharset()).trim();
                        View item_view = itemViewMap.get(item.getDisplayName());
                        setItemText(item_view, entryData);
                        // Only rows whose slot fit inside the received data become editable.
                        setItemEnabled(item_view, item, true);
                    }
                    tableIndex += entrySize;
                }
            }

            valueChangedSupport.setEnabled(true);
        } else if (passiveContainer instanceof PassiveParamsDefinition) {
            PassiveParamsDefinition passiveParams = (PassiveParamsDefinition) passiveContainer;

            Map<String, Object> receivedMap;
            // This reply's id was already removed, so any remaining id that maps to the same key
            // means more replies for this container are pending; values are stored and handling
            // waits.
            if (idMessageMap.values().contains(tableName)) {
                // More messages pending for this table. store values
                receivedMap = paramMsgMap.get(tableName);
                if (receivedMap != null) {
                    receivedMap.putAll(valueMap);
                    paramMsgMap.put(tableName, receivedMap);
                } else {
                    receivedMap = new HashMap<>(valueMap);
                    paramMsgMap.put(tableName, receivedMap);
                }
                return;
            } else {
                // Last message for this table. merge with stored values

                receivedMap = paramMsgMap.get(tableName);

                if (receivedMap != null) {
                    receivedMap.putAll(valueMap);
                } else {
                    // With no stored values, as for a single-message container, the parsed map is
                    // used as is.
                    receivedMap = valueMap;
                }
            }

            // Do not update values if valueChanging is true or fragment was just saved
            if (valueChanging || valueChanged) {
                return;
            }

            valueChangedSupport.setEnabled(false);
            receivedMap.get("OUTPUT");
            // OUTPUT is read from the merged values; when it is absent, output34Enabled keeps its
            // earlier value.
            Short output = StringUtils.numberValueOf(receivedMap.get("OUTPUT"), Short.class);

            if (output != null) {
                // Example: OUTPUT 13 gives 13 & 12 = 12, enabled; OUTPUT 6 gives 6 & 12 = 4, not
                // enabled.
                output34Enabled = (output & 0xC) == 0xC;
            }
            for (PassiveParamItemDefinition pmi : passiveParams.getContents()) {
                View item_view = itemViewMap.get(pmi.getDisplayName());
                // When test_already_disabled ends up true, the warning_level worked out here
                // becomes the background; otherwise the item's own warning level is used.
                WarningLevel warning_level = WarningLevel.DISABLED;
                String test_value = "";
                String pairItemName = "";
                boolean check_related = false;
                // Second filter of a pair: only disabled when the module type is AC6120
                boolean is_pair_second = false;
                // Use warning_level as background instead of the item's own warning level
                boolean test_already_disabled = false;
                switch (pmi.getDisplayName()) {
                    case PARAM_DIPLEX_FILTER_1: // Diplex 1
                        pairItemName = PARAM_DIPLEX_FILTER_2;
                        test_value = "Module_12_type";
                        check_related = true;
                        break;
                    case PARAM_DIPLEX_FILTER_2: // Diplex 2
                        pairItemName = PARAM_DIPLEX_FILTER_1;
                        test_value = "Module_12_type";
                        check_related = true;
                        is_pair_second = true;
                        break;
                    case PARAM_DIPLEX_FILTER_3: // Diplex 3
                        if (output34Enabled) {
                            pairItemName = PARAM_DIPLEX_FILTER_4;
                            test_value = "Module_34_type";
                            check_related = true;
                        } else {
                            warning_level = WarningLevel.DISABLED;
                            test_already_disabled = true;
                        }
                        break;
                    case PARAM_DIPLEX_FILTER_4: // Diplex 4
                        if (output34Enabled) {
                            pairItemName = PARAM_DIPLEX_FILTER_3;
                            test_value = "Module_34_type";
                            check_related = true;
                            is_pair_second = true;
                        } else {
                            warning_level = WarningLevel.DISABLED;
                            test_already_disabled = true;
                        }
                        break;
                    case "OUTPUT MODULE 1 + 2":
                        warning_level = getOutputModuleColor(receivedMap, pmi);
                        test_already_disabled = true;
                        break;
                    case "OUTPUT MODULE 3 + 4":
                        if (output34Enabled) {
                            warning_level = getOutputModuleColor(receivedMap, pmi);
                        } else {
                            warning_level = WarningLevel.DISABLED;
                        }
                        test_already_disabled = true;
                        break;
                    default:
                        break;
                }

                // Trace for a pair: if the module type is "AC6120", the first filter keeps
                // is_different true and gets its raw warning level, and the second is DISABLED.
                // Otherwise the two value strings are compared; if they are equal, the first shows
                // OK. If the module type is missing, the first gets its raw warning level.
                if (check_related) {

                    boolean is_different = true;
                    Object testItem = null;
                    if (!test_value.equals("")) {
                        testItem = receivedMap.get(test_value);
                    }

                    if (is_pair_second && testItem != null && testItem.toString().equals("AC6120")) {
                        warning_level = WarningLevel.DISABLED;
                        test_already_disabled = true;
                    } else if (testItem != null && !testItem.toString().equals("AC6120") && !pairItemName.equals("")) {
                        PassiveParamItemDefinition pairItem = getPassiveItemDefinition(pairItemName, passiveParams.getContents());
                        if (pairItem != null) {
                            String item_value = pmi.getValueString(receivedMap);
                            String pair = pairItem.getValueString(receivedMap);
                            if (item_value.equals(pair)) {
                                is_different = false;
                            }
                        }
                    }

                    // Only the first filter of a pair takes the comparison result; the second
                    // keeps its own warning level unless it was disabled above.
                    if (!is_pair_second) {
                        if (is_different) {
                            warning_level = pmi.getRawWarningLevel(receivedMap, getMainActivity().getFlagMap());
                            test_already_disabled = true;
                        } else {
                            warning_level = WarningLevel.OK;
                        }
                    }
                }

                // Items with no value in the merged map are left as they are, and stay disabled if
                // they were never filled.
                if (pmi.valueAvailable(receivedMap)) {
                    setItemText(item_view, pmi.getValueString(receivedMap));
                    if (test_already_disabled) {
                        setItemBackground(item_view, warning_level);
                    } else {
                        setItemBackground(item_view, pmi.getWarningLevel(receivedMap, getMainActivity().getFlagMap()));
                    }
                    setItemEnabled(item_view, pmi, true);
                }
            }

            valueChangedSupport.setEnabled(true);
        }
    }

    @Override
    public void sendMessage() {
        // Dropping old ids makes late replies from an earlier round be ignored.
        idMessageMap.clear();
        for (int i = 0; i < messages.length; i++) {
            // A message entry can hold several comma-separated names; each is sent on its own and
            // its reply is routed to the same container key.
            String[] msgFromTo = messages[i].second.split(",");
            for (String msg : msgFromTo) {
                EMSMessage inMessage = getMainActivity().createMessage(msg);
                //Check if message was found
                if (inMessage != null) {
                    idMessageMap.put(inMessage.getAppId(), messages[i].first);
                    getMainActivity().sendMessage(inMessage, this);
                }
            }
        }
    }

    @Override
    public void saveValue() {
        // Only containers with cached table bytes are saved, so params containers and tables that
        // have not answered yet are skipped; the save message name is the read name plus "_save".
        for (int i = 0; i < messages.length; i++) {
            byte[] data = messageTableDataMap.get(messages[i].first);
            if (data == null || data.length <= 0) {
                continue;
            }

            data = getPassiveTableBytes(data, messages[i].first);
            Map<String, Object> outputParams = new HashMap<>();
            outputParams.put("data", StringTools.toHexString(data));

            EMSMessage outMessage = getMainActivity().createMessage(messages[i].second + "_save", outputParams);
            if (outMessage == null) {
                continue;
            }
            // The save reply is routed to the table key like a read reply.
            idMessageMap.put(outMessage.getAppId(), messages[i].first);
            getMainActivity().sendMessage(outMessage, this);
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        valueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
        // Stays set until resetChanged, so refreshes don't overwrite the edited values.
        this.valueChanged = true;
        setValueChanging(false);
    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        this.valueChanging = valueChanging;
        logger.debug("Value changing: {}", valueChanging);
    }

    @Override
    public void resetChanged() {
        // Clearing both flags lets the next replies fill the rows again.
        valueChanged = false;
        setValueChanging(false);
    }

    /**
     * Linear search by display name; returns null when no item has that name.
     */
    private PassiveParamItemDefinition getPassiveItemDefinition(String test_value, ArrayList<PassiveParamItemDefinition> passiveParamDefinitions) {
        for (PassiveParamItemDefinition passiveParamItemDefinition : passiveParamDefinitions) {
            if (passiveParamItemDefinition.getDisplayName().equals(test_value)) {
                return passiveParamItemDefinition;
            }
        }
        return null;
    }

    /**
     * Known module type strings are turned into numeric codes, and a listed code gives no warning;
     * anything else uses the item's own warning level. Example: "AC6124" becomes 3 and gives
     * NO_WARNING_LEVEL; "9" parses to 9 and falls through to getWarningLevel.
     */
    private WarningLevel getOutputModuleColor(Map<String, Object> receivedMap, PassiveParamItemDefinition pmi) {

        if (!pmi.valueAvailable(receivedMap)) {
            return WarningLevel.NO_WARNING_LEVEL;
        }
        // Values that are neither Integer nor String leave value at -1, which means the item's own
        // warning level.
        Object rawValue = receivedMap.get(pmi.getParam());

        int value = -1;
        if (rawValue instanceof Integer) {
            value = ((Integer) rawValue).intValue();
        } else if (rawValue instanceof String) {
            boolean is_processed = true;
            switch (((String) rawValue)) {
                case "AC6120":
                    value = 12;
                    break;
                case "AC6124":
                    value = 3;
                    break;
                case "AC6113":
                    value = 4;
                    break;
                case "AC6114":
                    value = 5;
                    break;
                case "AC6115":
                    value = 6;
                    break;
                case "AC6117":
                    value = 7;
                    break;
                default:
                    is_processed = false;
                    break;
            }
            if (!is_processed) {
                try {
                    // Unparseable text keeps -1, so the item's own warning level is used.
                    value = Integer.parseInt((String) rawValue);
                } catch (NumberFormatException e) {
                    // return default value
                }
            }
        }

        if (((value == 3) || (value == 4) || (value == 5) || (value == 6) || (value == 7) || (value == 12))) {
            return WarningLevel.NO_WARNING_LEVEL;
        } else {
            return pmi.getWarningLevel(receivedMap, getMainActivity().getFlagMap());
        }
    }

}
