/*
 * Builds a screen of passive items from the Passives definitions, asks the element for their
 * current values, shows the replies and writes edited table values back. setupViews creates one
 * row view per item, keyed by display name, lays the rows out in view order and records
 * (container, message) pairs; sendMessage sends those messages and maps each app id to its
 * container; messageReceived fills the rows and caches raw table bytes; saveValue rewrites the
 * editable slices of the cached bytes and sends a "_save" message. The flags valueChanging and
 * valueChanged, set by the view listeners and the AdjustmentElement callbacks, stop replies from
 * overwriting values being edited or already edited until resetChanged. onCreateView must run
 * first, because it creates the maps that every other method uses.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginFragment extends BaseNavigationFragment implements AdjustmentElement {

    private final static Logger logger = LoggerFactory.getLogger(PluginFragment.class);
    private ScrollView root;
    /**
     * One (container name, message names) pair per request; sendMessage splits the second element
     * on commas, and saveValue appends "_save" to it.
     */
    private Pair<String, String>[] messages;
    /**
     * Row views keyed by item display name; if two items share a name, the later one replaces the
     * earlier one, so only that view is laid out and updated.
     */
    private Map<String, View> itemViewMap;
    /**
     * App id of each outstanding request mapped to its container name; entries are removed as
     * replies arrive, so each reply is handled once and unknown ids are ignored.
     */
    private Map<Integer, String> idMessageMap;
    /**
     * Per params container, the reply contents collected while other requests for the same
     * container are still outstanding, merged before the rows are updated.
     */
    private Map<String, Map<String, Object>> paramMsgMap;
    /**
     * Last raw table bytes received per table container; saveValue uses them as the base that
     * edits are written into.
     */
    private Map<String, byte[]> messageTableDataMap;
    private List<View> focusableViews;

    SaveValueChangedSupport valueChangedSupport = new SaveValueChangedSupport(this);
    private boolean valueChanging = false;
    private boolean valueChanged = false;

    /**
     * A focused text field counts as being edited, so replies arriving meanwhile don't overwrite
     * it.
     */
    private final View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            setValueChanging(hasFocus);
        }
    };

    /**
     * Reports a change only when the text actually differs, so setting the same text again is not
     * a user edit.
     */
    private final OnTextChangedListener onTextChanged = new OnTextChangedListener() {
        @Override
        public void onTextChanged(TextView view, String prevText, String newText) {
            valueChangedSupport.fire(!prevText.equals(newText));
        }
    };

    /**
     * Any spinner selection is reported as a change; losing the selection ends the editing state.
     */
    private final AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
            valueChangedSupport.fire(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            setValueChanging(false);
        }
    };

    /**
     * An open spinner dropdown counts as editing, just like a focused text field.
     */
    private final CustomSpinner.OnStateChangedListener onStateChange = new CustomSpinner.OnStateChangedListener() {
        @Override
        public void openStateChanged(boolean isOpen) {
            setValueChanging(isOpen);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The maps are created before setupViews, because it fills itemViewMap and the other
        // methods read these maps.
        root = (ScrollView) inflater.inflate(R.layout.fragment_plugin, container, false);
        ViewHelper.setupFocusHack(root);
        itemViewMap = new HashMap<String, View>();
        idMessageMap = new HashMap<Integer, String>();
        paramMsgMap = new HashMap<String, Map<String, Object>>();
        messageTableDataMap = new HashMap<String, byte[]>();
        focusableViews = new ArrayList<View>();
        setupViews();
        // Enables the save and refresh items handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
        return root;
    }

    private void setupViews() {
        LinearLayout tableLayout = (LinearLayout) root.findViewById(R.id.table_layout);
        tableLayout.removeAllViews();

        // With no passive set, the layout stays empty and no messages are prepared.
        if (!Passives.getInstance().isPassiveSet()) {
            return;
        }

        Map<String, PassiveContainerDefinition> contents = Passives.getInstance().getPassiveMap();
        List<String> viewOrder = Passives.getInstance().getViewOrder();

        // Go through all containers and assign them into fragment.
        List<Pair<String, String>> messages = new ArrayList<Pair<String, String>>();
        Set<Map.Entry<String, PassiveContainerDefinition>> entrySet = contents.entrySet();
        for (Map.Entry<String, PassiveContainerDefinition> entry : entrySet) {
            PassiveContainerDefinition container = entry.getValue();

            if (container == null) {
                continue;
            }

            // A table container has a single message, and every item is a fixed-width slice of the
            // table bytes, so the entry size limits the input length.
            if (container instanceof PassiveTableDefinition) {
                PassiveTableDefinition table = (PassiveTableDefinition) container;
                String containerName = entry.getKey();

                if (table.getContents() == null) {
                    continue;
                }

                messages.add(new Pair<String, String>(containerName, table.getMessageName()));

                // Go through all items inside the container.
                for (PassiveTableItemDefinition item : table.getContents()) {
                    View itemView = getItemView(item, table.getEntrySize());
                    itemViewMap.put(item.getDisplayName(), itemView);
                }
            } else if (container instanceof PassiveParamsDefinition) {
                final PassiveParamsDefinition params = (PassiveParamsDefinition) container;
                final String containerName = entry.getKey();

                if (params.getContents() == null) {
                    continue;
                }

                for (String msgName : params.getMessageNames()) {
                    messages.add(new Pair<String, String>(containerName, msgName));
                }

                for (PassiveParamItemDefinition item : params.getContents()) {
                    View itemView = getItemView(item, -1);
                    itemViewMap.put(item.getDisplayName(), itemView);
                }
            }
        }

        // Rows are only attached to the layout here, in view-order sequence; views whose names
        // never appear in the order are built but not shown.
        addViewsByViewOrder(tableLayout, viewOrder);

        // Raw array creation: Pair is generic, so the array cannot be created with its type
        // argument.
        this.messages = messages.toArray(new Pair[messages.size()]);

        // Initialize hiding keyboard when touching other views
        new InputMethodCloser(root, focusableViews.toArray(new View[focusableViews.size()]));
    }

    /**
     * Adds the views named in viewOrder and puts a 2-pixel separator before every view except the
     * first one added. A "NO_SEPARATOR" row suppresses the separator for the following row only,
     * because the flag is set back to true after every other row, even an unknown one. For
     * example, [A, NO_SEPARATOR, B, C] gives A, B, separator, C. Null rows are skipped and keep
     * the flag as it is.
     */
    private void addViewsByViewOrder(LinearLayout layout, List<String> viewOrder) {
        if (viewOrder == null) {
            return;
        }
        // Add separators
        boolean containerHasPassive = false;
        boolean separatorEnabled = true;
        for (String viewOrderRow : viewOrder) {
            if (viewOrderRow == null) {
                continue;
            }
            if (viewOrderRow.equals("NO_SEPARATOR")) {
                separatorEnabled = false;
                continue;
            }
            View v = itemViewMap.get(viewOrderRow);
            if (v != null) {
                if (separatorEnabled && containerHasPassive) {
                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 2);
                    layout.addView(getSeparator(), lp);
                }
                layout.addView(v);
                containerHasPassive = true;
            }
            separatorEnabled = true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Shows a toast first, then hands off to saveValues from the base fragment.
            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
            case R.id.action_refresh:
                sendMessages(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates one row with a title and either an auto-complete text field or a spinner. Read-only
     * items get a plain text field with no background and no listeners. Editable items that have
     * options and are selection-only get a spinner with a disabled "..." placeholder at position
     * 0. Items with options that are not selection-only get a free-text field with suggestions.
     * Items without options get a plain editable field. Every row starts disabled until
     * messageReceived fills it.
     */
    private View getItemView(PassiveItemDefinition item, final int entrySize) {
        LinearLayout itemLayout = (LinearLayout) View.inflate(root.getContext(), R.layout.view_passive_item, null);
        TextView titleView = (TextView) itemLayout.findViewById(R.id.titleView);

        // When the name is hidden, the title is set to empty text so the row keeps its layout.
        if (!item.isHideName()) {
            titleView.setText(item.getTrimmedDisplayName());
        } else {
            titleView.setText("");
        }

        NoFilterAutoCompleteTextView autoCompleteTextView = (NoFilterAutoCompleteTextView) itemLayout.findViewById(R.id.autoCompleteView);
        autoCompleteTextView.setDropDownBackgroundResource(R.color.grey);
        autoCompleteTextView.setMaxLength(entrySize);
        autoCompleteTextView.setMaxLines(1);
        autoCompleteTextView.showDoneKey();

        CustomSpinner spinnerView = (CustomSpinner) itemLayout.findViewById(R.id.spinnerView);

        // Disabled until real data arrives, so nothing can be edited or saved before the element's
        // value is shown.
        setItemEnabled(itemLayout, item, false);
        String[] options = item.getOptionArray();

        if (!item.isReadOnly()) {
            if (options != null && options.length > 0) {
                if (item.isSelectionOnly()) {
                    autoCompleteTextView.setVisibility(View.GONE);
                    spinnerView.setVisibility(View.VISIBLE);

                    spinnerView.setOnStateListener(onStateChange);
                    spinnerView.setOnItemSelectedExListener(onItemSelected);

                    ArrayAdapter<String> spinnerAdapter =
                            new ArrayAdapter<String>(root.getContext(), R.layout.spinner_style_selvonix) {
                                // Position 0 is the "..." placeholder; it can't be picked from the
                                // dropdown, and getItemText reads it as empty text.
                                @Override
                                public boolean isEnabled(int position) {
                                    return position != 0 && super.isEnabled(position);
                                }
                            };
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_style_selvonix);
                    spinnerAdapter.add("...");
                    spinnerAdapter.addAll(options);

                    spinnerView.setAdapter(spinnerAdapter);
                } else {
                    autoCompleteTextView.setVisibility(View.VISIBLE);
                    spinnerView.setVisibility(View.GONE);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(root.getContext(), R.layout.dropdown_item);
                    adapter.addAll(options);
                    autoCompleteTextView.setAdapter(adapter);

                    autoCompleteTextView.setOnFocusChangeListener(onFocusChange);
                    autoCompleteTextView.setOnTextChangedListener(onTextChanged);
                }
            } else {
                autoCompleteTextView.setVisibility(View.VISIBLE);
                spinnerView.setVisibility(View.GONE);

                autoCompleteTextView.setOnFocusChangeListener(onFocusChange);
                autoCompleteTextView.setOnTextChangedListener(onTextChanged);
            }
        } else {
            autoCompleteTextView.setVisibility(View.VISIBLE);
            spinnerView.setVisibility(View.GONE);
            // Read-only fields drop their background so they look like plain text, not input.
            autoCompleteTextView.setBackgroundResource(0);
        }

        return itemLayout;
    }

    private View getSeparator() {
        View seperatorView = new View(root.getContext());
        seperatorView.setBackgroundColor(getResources().getColor(R.color.fragment_background));
        return seperatorView;
    }

    /**
     * Uses the same test as getItemView to pick the spinner or the text field; a read-only text
     * field stays disabled whatever is passed in.
     */
    private void setItemEnabled(View view, PassiveItemDefinition item, boolean enabled) {
        if (view == null) {
            return;
        }
        if (!item.isReadOnly() && item.isSelectionOnly() && item.getOptionArray() != null
                && item.getOptionArray().length > 0) {
            CustomSpinner spinner = (CustomSpinner) view.findViewById(R.id.spinnerView);
            spinner.setEnabled(enabled);
        } else {
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteView);
            autoCompleteTextView.setEnabled(!item.isReadOnly() && enabled);
        }
    }

    /**
     * The control is chosen by which one is visible, matching the choice made in getItemView. For
     * a spinner, a value that isn't among the options (getPosition returns -1) selects the
     * placeholder at 0.
     */
    private void setItemText(View view, String value) {
        if (view == null) {
            return;
        }

        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteView);

        if (autoCompleteTextView.getVisibility() == View.VISIBLE) {
            autoCompleteTextView.setText(value);
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) autoCompleteTextView.getAdapter();
            if (adapter != null) {
                int pos = adapter.getPosition(value);
                autoCompleteTextView.setListSelection(pos);
            }
        } else {
            CustomSpinner spinner = (CustomSpinner) view.findViewById(R.id.spinnerView);
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
            if (adapter != null) {
                int pos = adapter.getPosition(value);
                spinner.setSelection(pos < 0 ? 0 : pos);
            }
        }
    }

    /**
     * Colours whichever control is visible, using the warning level's colour as a background
     * resource; a null level leaves it as it is.
     */
    private void setItemBackground(View item, WarningLevel level) {
        if (item == null || level == null) {
            return;
        }

        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) item.findViewById(R.id.autoCompleteView);
        if (autoCompleteTextView.getVisibility() == View.VISIBLE) {
            autoCompleteTextView.setBackgroundResource(level.getColor());
        } else {
            CustomSpinner spinner = (CustomSpinner) item.findViewById(R.id.spinnerView);
            spinner.setBackgroundResource(level.getColor());
        }
    }

    /**
     * Reads the visible control; a spinner still on the "..." placeholder (position 0) yields an
     * empty string.
     */
    private String getItemText(View item) {
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) item.findViewById(R.id.autoCompleteView);
        if (autoCompleteTextView.getVisibility() == View.VISIBLE) {
            return autoCompleteTextView.getText().toString();
        } else {
            CustomSpinner spinner = (CustomSpinner) item.findViewById(R.id.spinnerView);
            if (spinner.getSelectedItemPosition() > 0) {
                return (String) spinner.getSelectedItem();
            }
            return "";
        }
    }

    /**
     * Writes the current text of each editable table item into its slice of orig, in place, and
     * returns that same array. A slice starts at index * entrySize when the item has an index;
     * otherwise it follows the previous slice. For example, with entrySize 8, an item with index 2
     * starts at 16 and the next unindexed item at 24. Text is encoded with Constants.CHARSET, cut
     * to entrySize and padded with zeros: "AB" with entrySize 4 becomes 'A', 'B', 0, 0. Slices
     * that would run past the array end are skipped.
     */
    private byte[] getPassiveTableBytes(byte[] orig, String containerName) {

        byte[] passive = orig;

        PassiveContainerDefinition container = Passives.getInstance().getPassiveMap().get(containerName);
        if ((container != null) && (container instanceof PassiveTableDefinition)) {
            PassiveTableDefinition table = (PassiveTableDefinition) container;

            int entrySize = table.getEntrySize();
            int pos = 0;
            // Go through all items inside the container.
            for (PassiveTableItemDefinition item : table.getContents()) {
                // Read-only items are not written, but their slice still advances pos, so the
                // following unindexed items stay aligned.
                if (item.getIndex() != -1) {
                    pos = item.getIndex() * entrySize;
                }
                if (pos + entrySize > passive.length) {
                    continue;
                }
                if (!item.isReadOnly()) {
                    View itemView = itemViewMap.get(item.getDisplayName());
                    byte[] dataBytes = getItemText(itemView).getBytes(Constants.CHARSET);
                    for (int i = 0; i < entrySize; ++i) {
                        if (i < dataBytes.length) {
                            passive[pos + i] = dataBytes[i];
                        } else {
                            passive[pos + i] = 0x00;
                        }
                    }
                }
                pos += entrySize;
            }
        }

        return passive;
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Removing the id means a late duplicate reply, or a reply to a request cleared by
        // sendMessage, finds no container and is ignored.
        String containerName = idMessageMap.remove(message.getAppId());

        if (containerName != null) {
            Map<String, Object> contents = getMainActivity().parseMessage(message);

            if (contents == null) {
                return;
            }

            PassiveContainerDefinition container =
                    Passives.getInstance().getPassiveMap().get(containerName);
            if (container == null) {
                return;
            }

            if (container instanceof PassiveTableDefinition) {
                PassiveTableDefinition table = (PassiveTableDefinition) container;
                // While an item is being edited, or after an edit not yet reset, the whole table
                // reply is dropped, including the cached bytes, so the displayed edits and the
                // save base stay as they are.
                if (!valueChanging && !valueChanged) {
                    String passiveString = (String) contents.get("table");
                    if (passiveString == null) {
                        return;
                    }
                    // Change support is disabled around the updates, so the listener fire calls
                    // caused by setting text and selections happen while it is off and are not
                    // taken as user edits.
                    valueChangedSupport.setEnabled(false);
                    byte[] passive = StringTools.hexStringToBytes(passiveString);
                    if (passive != null) {
                        // The bytes are cached before the rows are filled; saveValue later
                        // overwrites slices of this array.
                        messageTableDataMap.put(containerName, passive);
                        int entrySize = table.getEntrySize();
                        int pos = 0;
                        // Go through all items inside the container.
                        for (PassiveTableItemDefinition item : table.getContents()) {
                            if (item.getIndex() != -1) {
                                pos = item.getIndex() * entrySize;
                            }
                            if (pos + entrySize > passive.length) {
                                continue;
                            }
                            // The same slice layout as getPassiveTableBytes, decoded with the
                            // element charset and trimmed, so zero or space padding doesn't show.
                            String text = new String(Arrays.copyOfRange(passive, pos,
                                    pos + entrySize), ElementCharacterSet.getElementCharset()).trim();
                            View view = itemViewMap.get(item.getDisplayName());
                            setItemText(view, text);
                            setItemEnabled(view, item, true);
                            pos += entrySize;
                        }
                    }
                    valueChangedSupport.setEnabled(true);
                }
            } else if (container instanceof PassiveParamsDefinition) {
                PassiveParamsDefinition paramDefinition = (PassiveParamsDefinition) container;
                // The reply's own id is already removed, so a container name still in the values
                // means other requests for this container are pending; the contents are stored,
                // and the rows are only updated when the last reply arrives.
                Collection<String> msgNamesToSend = this.idMessageMap.values();
                if (msgNamesToSend.contains(containerName)) {
                    Map<String, Object> msgContents = paramMsgMap.get(containerName);
                    if (msgContents != null) {
                        msgContents.putAll(contents);
                        paramMsgMap.put(containerName, msgContents);
                    } else {
                        Map<String, Object> paramMessageContents = new HashMap<String, Object>(contents);
                        paramMsgMap.put(containerName, paramMessageContents);
                    }
                } else {
                    // Last reply for the container: contents stored from earlier replies are
                    // merged with this one, so items that need values from several messages can be
                    // shown.
                    Map<String, Object> mergedContents = paramMsgMap.get(containerName);
                    if (mergedContents != null) {
                        mergedContents.putAll(contents);
                        contents = mergedContents;
                    }
                    // Values being edited or already edited are not overwritten; the merged map
                    // stays in paramMsgMap.
                    if (!valueChanging && !valueChanged) {
                        valueChangedSupport.setEnabled(false);
                        for (PassiveParamItemDefinition item : paramDefinition.getContents()) {
                            View view = itemViewMap.get(item.getDisplayName());
                            // Items whose values are absent from the merged contents keep their
                            // previous text and stay disabled if they were never filled.
                            if (item.valueAvailable(contents)) {
                                setItemText(view, item.getValueString(contents));
                                setItemBackground(view,
                                        item.getWarningLevel(contents, getMainActivity().getFlagMap()));
                                setItemEnabled(view, item, true);
                            }
                        }
                        valueChangedSupport.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void sendMessage() {
        // Clearing first means replies to earlier requests no longer match any container and are
        // dropped.
        idMessageMap.clear();
        for (int i = 0; i < messages.length; i++) {
            String[] msgNames = this.messages[i].second.split(",");
            for (String msgName : msgNames) {
                EMSMessage message = getMainActivity().createMessage(msgName);
                // Message names the activity can't create are skipped without registering an id.
                if (message != null) {
                    idMessageMap.put(message.getAppId(), messages[i].first);
                    getMainActivity().sendMessage(message, this);
                }
            }
        }
    }

    /**
     * Only containers with cached table bytes are saved, that is table containers that have
     * already received a reply. The save message carries the updated bytes as a hex "data"
     * parameter, and its id is registered so that the reply goes through messageReceived.
     */
    @Override
    public void saveValue() {
        for (int i = 0; i < messages.length; i++) {
            byte[] table = this.messageTableDataMap.get(messages[i].first);
            if (table != null && table.length > 0) {
                byte[] passive = getPassiveTableBytes(table, this.messages[i].first);
                Map params = new HashMap<String, String>();
                params.put("data", StringTools.toHexString(passive));
                EMSMessage saveMessage = getMainActivity().createMessage(messages[i].second + "_save", params);
                if (saveMessage != null) {
                    idMessageMap.put(saveMessage.getAppId(), messages[i].first);
                    getMainActivity().sendMessage(saveMessage, this);
                }
            }
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        this.valueChangedSupport.setListener(listener);
    }

    /**
     * A reported edit marks the values as changed and ends the editing state; valueChanged alone
     * keeps blocking incoming updates.
     */
    @Override
    public void onValueChange() {
        valueChanged = true;
        setValueChanging(false);
    }

    @Override
    public void setValueChanging(boolean changing) {
        this.valueChanging = changing;
        logger.debug("Value changing: {}", changing);
    }

    /**
     * Clears both flags, so the next replies update the rows again.
     */
    @Override
    public void resetChanged() {
        valueChanged = false;
        setValueChanging(false);
    }
}
