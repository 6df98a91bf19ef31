package com.selvonix.ace8android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.selvonix.ace8android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom preference category for RIS Cloud Preferences in the settings activity.
 */
public class RisCloudPreferenceCategory extends PreferenceCategory
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String KEY_PREF_CLOUD_PREF = "cloud_service_preference";
    private static final String KEY_PREF_RIS_USERNAME = "ris_username_preference";
    private static final String NEW_ACCOUNT = "NEW_ACCOUNT";
    private static final String NEW_USERNAME = "NEW_USERNAME";
    private static final String NEW_USERNAME_KIND = "New username";

    public RisCloudPreferenceCategory(Context context) {
        super(context);
        init();
    }

    public RisCloudPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RisCloudPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called when a Preference has been changed by the user. This is called before the state
     * of the Preference is about to be updated and before the state is persisted.
     *
     * @param preference The changed Preference.
     * @param newValue   The new value of the Preference.
     * @return True to update the state of the Preference with the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Reads the cloud stored before this change, because the listener runs before the new
        // value is persisted; the summary is therefore set from the incoming value.
        Preferences.Cloud cloud = Preferences.getCloudServiceEnum();

        if (preference.getKey().equals(KEY_PREF_CLOUD_PREF)) {

            setCloudPreferenceSummary(Preferences.Cloud.valueOf((String) newValue));

        } else if (preference.getKey().equals(KEY_PREF_RIS_USERNAME)) {
            // The username summary uses the incoming value; a null value falls back to the default
            // summary text.
            setRisUsernameSummary((String) newValue);
        }

        return true;
    }

    /**
     * Invalidates the preference
     */
    public void invalidate() {
        // RIS username preferences
        DeletableListPreference username = (DeletableListPreference) findPreference(KEY_PREF_RIS_USERNAME);

        // Adds a selectable "New username" entry; its value differs from the NEW_USERNAME
        // placeholder that Preferences filters out of the stored list.
        username.setNewValue(NEW_USERNAME_KIND, NEW_USERNAME_KIND, "Enter new username");
        setRisUsernameSummary(Preferences.getRisUsername());
        username.setOnPreferenceChangeListener(this);

        // Cloud preferences
        List<String> titles = new ArrayList<>();
        List<String> names = new ArrayList<>();

        for (Preferences.Cloud cloud : Preferences.Cloud.values()) {
            titles.add(cloud.getTitle());
            names.add(cloud.name());
        }

        // Entries are the cloud titles, entry values the enum names.
        ListPreference list = (ListPreference) findPreference(KEY_PREF_CLOUD_PREF);

        // Titles and names are filled in one loop, so entry i and entry value i always describe
        // the same cloud.
        list.setEntries(titles.toArray(new String[titles.size()]));
        list.setEntryValues(names.toArray(new String[names.size()]));
        list.setOnPreferenceChangeListener(this);
        setCloudPreferenceSummary(Preferences.getCloudServiceEnum());
        invalidateAccountPreferenceKey();
        // Registers this category again here and in onAttached; SharedPreferences keeps listeners
        // in a set, so repeated registration of the same object stays single.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    private void invalidateAccountPreferenceKey() {
        Preferences.Cloud cloud = Preferences.getCloudServiceEnum();

        if (Preferences.Cloud.GOOGLE.equals(cloud)) {
        }
    }

    private void setCloudPreferenceSummary(Preferences.Cloud cloud) {
        ListPreference preference = findPreference(KEY_PREF_CLOUD_PREF);
        // Throws if cloud is null; callers pass getCloudServiceEnum, which never returns null.
        preference.setSummary(cloud.getTitle());

    }

    private void setRisUsernameSummary(String name) {
        ListPreference preference = findPreference(KEY_PREF_RIS_USERNAME);

        if (name == null) {
            preference.setSummary(getContext().getString(R.string.summary_ris_username_preference));
        } else {
            preference.setSummary(name);
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }


    @Override
    protected void onPrepareForRemoval() {
        // Unregisters before removal so the shared preferences store no longer calls back into a
        // detached category.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPrepareForRemoval();
    }

    private void init() {
    }

    /**
     * Called when a shared preference is changed, added, or removed. This
     * may be called even if a preference is set to its existing value.
     *
     * @param sharedPreferences The {@link SharedPreferences} that received
     *                          the change.
     * @param key               The key of the preference that was changed, added, or
     *                          removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
