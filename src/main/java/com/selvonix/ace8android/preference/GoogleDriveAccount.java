/*
 * A ListPreference that rebuilds its entries in code from three sources: a string set stored in
 * shared preferences under a key read from XML attributes, the account name reported by the
 * activity's Google Drive object, and a trailing delete row. Clicking opens an AlertDialog with
 * single-choice items. OK either selects a value or, on the delete row, asks to remove the
 * account, while Remove asks to remove the checked entry. The confirmation dialog calls
 * clearAccount. Only when there is no drive object, or that call returns true, does it rewrite the
 * stored set and rebuild the entries through initializeEntries. Every constructor casts the
 * context to MainActivity.
 */
package com.selvonix.ace8android.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * ListPreference showing the Google Drive account in use.
 * An entry can be removed by selecting it in the dialog and clicking "Remove"; the account is then
 * cleared from the Google Drive connection.
 */
public class GoogleDriveAccount extends ListPreference {

    /**
     * Label of the delete row when newDisplayString is null; it is also stored in the saved set by
     * deleteValue and setDefaultValue, where it becomes an entry value too.
     */
    private static final String DEFAULT_DELETE_DISPLAY = "Forget account";
    /**
     * Summary shown, and value forced, whenever no account name is available.
     */
    private static final String DEFAULT_VALUE = "No account";

    /**
     * When non-null it replaces DEFAULT_DELETE_DISPLAY as the delete row label and is added
     * without the duplicate check.
     */
    private String newDisplayString = null;
    /**
     * Entry value paired with the delete row label; OnSelectionDialogClosed tests for it to tell
     * the delete row apart.
     */
    private static final String DELETE_ACCOUNT_OPTION = "DELETE_ACCOUNT_OPTION";

    /**
     * Assigned only in getAttributes, so with the one-argument constructor it stays null and
     * notifySetChanged never reaches the listener.
     */
    private String setKey = null;

    /**
     * Last set given to initializeEntries, which is null after attach and after a plain selection.
     */
    private Set<String> keyEntries = null;
    /**
     * Reached through notifySetChanged, which calls it only when both it and setKey are non-null.
     */
    private DeletableListPreference.OnPreferenceSetChangeListener preferenceSetChangeListener;
    MainActivity activity;

    public GoogleDriveAccount(Context context) {
        super(context);
        // The cast throws ClassCastException unless the context is a MainActivity; getAttributes
        // does the same cast.
        activity = (MainActivity)context;
    }

    public GoogleDriveAccount(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
    }

    public GoogleDriveAccount(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttributes(context, attrs);
    }

    public GoogleDriveAccount(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getAttributes(context, attrs);
    }
    /**
     * Reads the key of the saved set from the XML attributes.
     */
    private void getAttributes(Context context, AttributeSet attrs) {
        activity = (MainActivity)context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DeletableListPreference);
        // Index 0 is the first attribute of the DeletableListPreference styleable and yields null
        // if absent; the array must not be read after recycle.
        setKey = typedArray.getString(0);
        typedArray.recycle();
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Built here rather than in a constructor because initializeEntries reads the preference
        // manager's shared preferences, which are only available once attached.
        initializeEntries(null, getValue());
    }

    /**
     * Initialize the ListPreference entries explicitly, instead of relying on the XML to do that.
     * Creates a new list with the elements from the input set and the current account, and adds
     * the delete option at the end of the list unless it is already there.
     */
    private void initializeEntries(Set<String> initialSet, String initialValue) {
        // Parallel lists: index i of entries is the shown label and index i of values is what
        // selecting that row passes on.
        List<String> newEntries = new ArrayList<>();
        List<String> newEntryValues = new ArrayList<>();

        String newSummary = DEFAULT_VALUE;

        if (initialSet != null) {
            for (String entry : initialSet) {
                if (entry.equals(DEFAULT_VALUE))
                    continue;
                // Each entry that is not DEFAULT_VALUE is added once.
                newEntries.add(entry);
                newEntryValues.add(entry);
            }
        }

        String account = null;
        if (activity != null && activity.getGoogleRestDrive() != null) {
            // The account row's label is the name but its value is the fixed string "account
            // selected". With no saved set and account "acct1", the entries are ["acct1", "Forget
            // account"] and the values are ["account selected", "DELETE_ACCOUNT_OPTION"].
            account = activity.getGoogleRestDrive().getAccountName();
            if (account != null) {
                newEntries.add(account);
                newEntryValues.add("account selected");
            }
        }

        if (newDisplayString != null) {
            newEntries.add(newDisplayString);
            newEntryValues.add(DELETE_ACCOUNT_OPTION);
        } else {
            // Stops a second delete row when the saved set already holds the default label. That
            // row's value is then the label itself, which is why OnSelectionDialogClosed checks
            // both strings.
            if (!newEntries.contains(DEFAULT_DELETE_DISPLAY)) {
                newEntries.add(DEFAULT_DELETE_DISPLAY);
                newEntryValues.add(DELETE_ACCOUNT_OPTION);
            }
        }

        setEntries(newEntries.toArray(new String[newEntries.size()]));
        setEntryValues(newEntryValues.toArray(new String[newEntryValues.size()]));

        if (account != null) {
            // The value stores the account name, which matches a label, so the search over labels
            // in onClick preselects the account row.
            setValue(account);
            newSummary = account;
        } else {
            // With no account, any stored value other than DEFAULT_VALUE is replaced, while a null
            // value stays null.
            String value = getValue();
            if (value != null && !value.equals(DEFAULT_VALUE)) {
                setValue(DEFAULT_VALUE);
            }
        }

        keyEntries = initialSet;
        setSummary(newSummary);
        // The listener gets the set re-read from preferences under setKey, not initialSet.
        notifySetChanged(getPreferenceManager().getSharedPreferences().getStringSet(setKey, null));
    }

    /**
     * Delete the value from the preference's set of options.
     * If the value could not be removed, a new set holding only the delete option is saved.
     */
    private void deleteValue(String valueToDelete) {
        boolean deleteSuccessful = false;
        // delete value from shared preferences
        Set<String> preferenceSet = getPreferenceManager().getSharedPreferences().getStringSet(setKey, null);
        if (preferenceSet != null) {
            // Works on a copy of the set instance returned by getStringSet before writing it back.
            preferenceSet = new LinkedHashSet<>(preferenceSet);
            boolean removed = preferenceSet.remove(valueToDelete);
            if (removed) {
                // force new set to be saved
                SharedPreferences.Editor preferencesEditor = getPreferenceManager().getSharedPreferences().edit();
                preferencesEditor.putStringSet(setKey, preferenceSet);
                // commit writes synchronously; the preferences in memory already hold the new set
                // when initializeEntries re-reads it.
                preferencesEditor.commit();
                // update list preference entries
                if (callChangeListener(null))
                    setValue(null);
                // The value is cleared only if the change listener accepts null, then the rows are
                // rebuilt from the reduced set.
                initializeEntries(preferenceSet, getValue());
                notifySetChanged(preferenceSet);
                deleteSuccessful = true;
            }
        }
        // Reached when nothing was stored or the value was not in the set; the stored set is then
        // replaced by one holding only DEFAULT_DELETE_DISPLAY, since adding to a fresh set always
        // succeeds.
        if (!deleteSuccessful) {
            Set<String> newSet = new LinkedHashSet<>();
            if (newSet.add(DEFAULT_DELETE_DISPLAY)) {
                SharedPreferences.Editor preferencesEditor = getPreferenceManager().getSharedPreferences().edit();
                preferencesEditor.putStringSet(setKey, newSet);
                preferencesEditor.apply();
                if (callChangeListener(null))
                    setValue(null);
                initializeEntries(newSet, getValue());
                notifySetChanged(newSet);
            }
        }
    }

    /**
     * Ensures the saved set holds the delete label; if it already did, nothing is written and the
     * entries are not rebuilt.
     */
    private void setDefaultValue() {
        Set<String> preferenceSet = getPreferenceManager().getSharedPreferences().getStringSet(setKey, null);
        preferenceSet = preferenceSet == null ? new LinkedHashSet<>() : new LinkedHashSet<>(preferenceSet);
        boolean inserted = preferenceSet.add(DEFAULT_DELETE_DISPLAY);
        if (inserted) {
            SharedPreferences.Editor preferencesEditor = getPreferenceManager().getSharedPreferences().edit();
            preferencesEditor.putStringSet(setKey, preferenceSet);
            preferencesEditor.apply();
            if (callChangeListener(null))
                setValue(null);
            initializeEntries(preferenceSet, getValue());
            notifySetChanged(preferenceSet);
        }
    }

    private void notifySetChanged(Object set) {
        // The argument is cast unchecked to Set<String>, and null is passed on as null.
        if (preferenceSetChangeListener != null && setKey != null)
            preferenceSetChangeListener.onSetChanged(setKey, (Set<String>) set);
    }

    @Override
    protected void onClick() {
        // Initialize alert dialog
        String selected = getValue();
        // Finds the index of the first label equal to the current value; the value is compared
        // with labels, not entry values.
        CharSequence[] entries = getEntries();
        int position = 0;
        for (CharSequence entry : entries) {
            if (entry.equals(selected)) break;
            position++;
        }
        // No item listener is given, so tapping a row only moves the check; all work happens in
        // the two buttons.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(getEntries(), position, null)
                .setCancelable(true)
                .setNegativeButton("Remove", (dialog, which) -> {
                    AlertDialog alert = (AlertDialog) dialog;
                    // Read before cancel; -1 means nothing checked, and OnSelectionDialogClosed
                    // ignores it.
                    int clicked = alert.getListView().getCheckedItemPosition();
                    dialog.cancel();
                    OnSelectionDialogClosed(clicked, which);
                })
                .setPositiveButton("OK", (dialog, which) -> {
                    AlertDialog alert = (AlertDialog) dialog;
                    int clicked = alert.getListView().getCheckedItemPosition();
                    OnSelectionDialogClosed(clicked, which);
                })
                .create();
        alertDialog.show();
    }

    /**
     * A null value means the delete row was chosen, which leads to setDefaultValue instead of
     * deleteValue.
     */
    private void removeAccount(String value){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.remove_google_account_title);
        builder.setMessage(R.string.remove_google_account_detail);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.remove_google_account_positive_button, (dialog, which) -> {
            // Both buttons touch the stored set only if there is no drive object or clearAccount
            // accepts; they differ only in the flag passed to clearAccount.
            if (activity.getGoogleRestDrive() == null || activity.getGoogleRestDrive().clearAccount(true))
                if(value!=null)
                    deleteValue(value);
                else
                    setDefaultValue();
            else
                Toast.makeText(getContext(), "Cannot remove account while cloud operation is being performed", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton(R.string.remove_google_account_negative_button, (dialog, which) -> {
            dialog.cancel();
            if (activity.getGoogleRestDrive() == null || activity.getGoogleRestDrive().clearAccount(false))
                if(value!=null)
                    // the value is removed from the saved set
                    deleteValue(value);
                else
                    setDefaultValue();
            else
                Toast.makeText(getContext(), "Cannot remove account while cloud operation is being performed", Toast.LENGTH_SHORT).show();
        });
        AlertDialog removeDialog = builder.create();
        removeDialog.show();
    }

    private void OnSelectionDialogClosed(int position, int whichButton) {
        // Out-of-range positions, including -1 from an empty check, end here with no change.
        if (position < 0 || getEntryValues() == null || getEntryValues().length <= position)
            return;
        // Example: OK on row 1 of ["acct1", "Forget account"] gives DELETE_ACCOUNT_OPTION, so
        // removeAccount(null) runs, while Remove on row 0 gives "account selected" and passes that
        // string to deleteValue.
        String value = getEntryValues()[position].toString();
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // Entry values hold DELETE_ACCOUNT_OPTION for the delete row, or the delete label when
            // it comes from the saved set.
            if (value != null && (value.equals(DELETE_ACCOUNT_OPTION) || value.equals(DEFAULT_DELETE_DISPLAY)))
                removeAccount(null);
            else if (callChangeListener(value)) {
                // The change listener may veto; on accept, the rows are rebuilt with a null set,
                // so rows from the saved set are not listed.
                setValue(value);
                initializeEntries(null, value);
            }
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            // Remove on the delete row deletes nothing and only rebuilds the entries.
            if (value != null && !value.equals(DEFAULT_DELETE_DISPLAY) && !value.equals(DELETE_ACCOUNT_OPTION))
                removeAccount(value);
            else
                // list entries are updated but no value is selected
                initializeEntries(null,null);
        }
    }
}
