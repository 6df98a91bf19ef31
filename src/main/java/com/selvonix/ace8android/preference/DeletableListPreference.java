/*
 * A single-choice list whose options are a string set kept in SharedPreferences under the key
 * named by an XML attribute, followed by a sentinel "New" option. A click opens a custom dialog.
 * OK on a stored value selects it; OK on the sentinel opens an input dialog whose text is added to
 * the set; Delete removes the checked value. After each add or delete, the code copies the stored
 * set, writes it back, updates the selection through the change listener, rebuilds the entries and
 * notifies the set-change listener.
 */
package com.selvonix.ace8android.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.InputDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeletableListPreference extends ListPreference {

    /**
     * Receives the storage key and the whole new set after each successful add or delete.
     */
    public interface OnPreferenceSetChangeListener {
        void onSetChanged(String key, Set<String> values);
    }

    /**
     * The entry value of the trailing add option. It is never stored in the set, and input equal
     * to it is rejected.
     */
    private static final String NEW_OPTION = "NEW_VALUE_OPTION";
    private static final String DEFAULT_NEW_DISPLAY = "New";
    private static final String DEFAULT_NEW_DIALOG_HINT = "Enter new";

    private int index = -100;
    private int optionsButtonIndex = -100;

    private String newDisplayString = null;
    private String newValueString = null;
    private String newTitleString = null;
    private String setKey = null;
    private OnPreferenceSetChangeListener preferenceSetChangeListener;
    /**
     * The set last used to build the entries, kept so that setNewValue can rebuild them with new
     * sentinel text.
     */
    private Set<String> keyEntries = null;

    public DeletableListPreference(Context context) {
        super(context);
    }

    public DeletableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
    }

    public DeletableListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        getAttributes(context, attrs);
    }

    public DeletableListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getAttributes(context, attrs);
    }

    private void getAttributes(Context context, AttributeSet attrs){
        // Reads the styleable's first attribute as the storage key; if it is absent, or the
        // context-only constructor is used, setKey stays null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeletableListPreference);
        setKey = a.getString(0);
        a.recycle();
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        // Entries are built only once a preference manager is attached, because the set lives in
        // its shared preferences.
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();

        initializeEntries(pref.getStringSet(setKey, null),getValue());
    }

    /**
     * Builds parallel arrays in which each stored value is both label and value, with the sentinel
     * appended last. For example, stored {"a","b"} gives labels [a, b, New] and values [a, b,
     * NEW_VALUE_OPTION]. The previous selection is reapplied only if it is still among the values.
     */
    private void initializeEntries(Set<String> entries, String selectedValue){
        List<String> entriesList = new ArrayList<>();
        List<String> entriesValues = new ArrayList<>();

        if(entries != null) {
            entriesList.addAll(entries);
            entriesValues.addAll(entries);
        }

        if(newDisplayString != null){
            entriesList.add(newDisplayString);
            entriesValues.add(NEW_OPTION);
        }
        else
        {
            entriesList.add(DEFAULT_NEW_DISPLAY);
            entriesValues.add(NEW_OPTION);
        }

        setEntries(entriesList.toArray(new String[entriesList.size()]));
        setEntryValues(entriesValues.toArray(new String[entriesValues.size()]));

        if(selectedValue != null && entriesValues.contains(selectedValue)) {
            setValue(selectedValue);
        }

        keyEntries = entries;
    }

    private void showNewOptionDialog(){

        String dialogHint = (newValueString == null ? DEFAULT_NEW_DIALOG_HINT : newValueString);
        String dialogTitle = (newTitleString == null ? DEFAULT_NEW_DISPLAY : newTitleString);
        final InputDialog inputDialog = new InputDialog(getContext(), dialogTitle, dialogHint);
        inputDialog.setOnFinishedListener(new OnFinishedListener() {
            @Override
            public void OnOK(String text) {

                // Blank input is dropped, and the text is trimmed so that " x " and "x" count as
                // the same value.
                if(text == null || text.trim().isEmpty())
                    return;

                text = text.trim();

                // Rejecting the sentinel text keeps a stored value from colliding with the add
                // option's entry value.
                if(NEW_OPTION.equals(text))
                    return;

                addValue(text);
            }

            @Override
            public void OnCancel() {

            }
        });

        inputDialog.show();
    }

    private void deleteValue(String valueToDelete){
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        // Works on a copy of the set returned by shared preferences and writes it back under the same key.
        Set<String> storedEntries = pref.getStringSet(setKey, null);
        Set<String> keyEntries = storedEntries == null ? null : new LinkedHashSet<>(storedEntries);

        // remove returns false when the value is absent, and in that case nothing is written or
        // notified.
        if(keyEntries != null && keyEntries.remove(valueToDelete)){

            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            editor.putStringSet(setKey, keyEntries);

            // commit writes synchronously here, while adding uses apply.
            editor.commit();

            // The selection is cleared after any deletion, not only when the deleted value was the
            // selected one, provided the change listener accepts null.
            if(callChangeListener(null)){
                setValue(null);
            }

            initializeEntries(keyEntries,getValue());

            notifySetChanged(keyEntries);
        }
    }

    private void addValue(String value){
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        Set<String> storedEntries = pref.getStringSet(setKey, null);
        Set<String> keyEntries = null;

        if(storedEntries == null){
            keyEntries = new LinkedHashSet<>();
        } else {
            keyEntries = new LinkedHashSet<>(storedEntries);
        }

        // A value already in the set makes add return false, so a duplicate changes nothing and
        // triggers no callbacks.
        if(keyEntries.add(value)){
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            editor.putStringSet(setKey, keyEntries);

            editor.apply();

            // The new value becomes the selection only if the change listener accepts it; the
            // entries are rebuilt either way around whatever value is current.
            if(callChangeListener(value)){
                setValue(value);
            }

            initializeEntries(keyEntries,getValue());

            notifySetChanged(keyEntries);
        }
    }

    private void notifySetChanged(Object value){
        if(preferenceSetChangeListener != null && setKey != null)
            preferenceSetChangeListener.onSetChanged(setKey, (Set<String>) value);
    }

    /**
     * display labels the sentinel entry, title heads the input dialog and value becomes that
     * dialog's hint. A null argument falls back to the default on the next build or dialog.
     */
    public void setNewValue(String display, String title, String value){
        newDisplayString = display;
        newTitleString = title;
        newValueString = value;

        initializeEntries(keyEntries,getValue());
    }

    @Override
    protected void onClick() {
        //Get the index of the curently set item to show it as selected.
        index = findIndexOfValue(getValue());

        String curentValue = getValue();

        // Counts entries until one equals the current value, giving the position to pre-check;
        // with labels [a, b, New] and value "b", i ends at 1.
        int i=0;
        for(CharSequence value : getEntries()){
            if(!value.equals(curentValue)){
                i++;
            }
            else{
                break;
            }
        }

        optionsButtonIndex = i;

        new AlertDialog.Builder(getContext())
            .setTitle(getTitle())
            .setSingleChoiceItems(getEntries(), optionsButtonIndex, null)
            .setCancelable(true)

            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getCheckedItemPosition returns -1 when nothing is checked, and
                    // OnSelectionDialogClosed ignores that.
                    ListView lv = ((AlertDialog) dialog).getListView();
                    int i = lv.getCheckedItemPosition();
                    dialog.cancel();
                    OnSelectionDialogClosed(i,which);
                }
            })

            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ListView lv = ((AlertDialog) dialog).getListView();
                    int i = lv.getCheckedItemPosition();
                    OnSelectionDialogClosed(i,which);
                }
            })

            .create()
            .show();
    }

    private void OnSelectionDialogClosed(int selectedIndex, int result){
        // Rejects -1 and any position beyond the entry values before the clicked value is read.
        if( selectedIndex >= 0 && getEntryValues() != null && getEntryValues().length > selectedIndex) {
            String clickedDialogEntryValue = getEntryValues()[selectedIndex].toString();

            if(result == DialogInterface.BUTTON_POSITIVE) {

                if (clickedDialogEntryValue != null && clickedDialogEntryValue.equals(NEW_OPTION)) {
                    showNewOptionDialog();
                } else {

                    if (callChangeListener(clickedDialogEntryValue)) {
                        setValue(clickedDialogEntryValue);
                    }
                }
            }
            else if(result == DialogInterface.BUTTON_NEGATIVE){
                // The sentinel is skipped because it is never part of the stored set.
                if(clickedDialogEntryValue != null && !clickedDialogEntryValue.equals(NEW_OPTION)){
                    deleteValue(clickedDialogEntryValue);
                }
            }
        }
    }
}
