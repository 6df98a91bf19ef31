/*
 * Builds the settings screen from preference XML resources, adding an extra resource and two more
 * connection modes when Preferences reports RD mode. onCreate wires the click and change listeners
 * and fills the connection-mode list, and onResume refreshes the storage-permission checkbox and
 * the Bluetooth device list. Between onAttach and onDetach the fragment listens to the default
 * SharedPreferences. On each change it keeps summaries current and asks MainActivity to switch
 * connection mode or to reconnect.
 */
package com.selvonix.ace8android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.StorageHelper;

import java.io.IOException;
import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, OnBackPressedExtra {

    /**
     * These keys are passed to findPreference, so each one must match a key in the preference XML;
     * KEY_PREF_DEVICE_ADDRESS is only compared in onSharedPreferenceChanged, where it triggers a
     * reconnect.
     */
    private static final String KEY_PREF_EXTERNAL = "external_permission_preference";
    private static final String KEY_PREF_DEVICE = "device_preference";
    private static final String KEY_PREF_KEEP_SCREEN_ON = "screen_on_preference";
    private static final String KEY_PREF_IP_ADDRESS = "device_ip_preference";
    private static final String KEY_PREF_CONN_MODE = "connection_mode_preference";
    private static final String KEY_PREF_CATEGORY_RIS = "category_ris_cloud";
    private static final String KEY_PREF_DEVICE_ADDRESS = "device_address";
    private static final String KEY_PREF_LE_DEVICE_ADDRESS = "le_device_preference";
    private static final String KEY_RESET_DEFAULT = "reset_default";


    /**
     * Left empty because the hierarchy is built in onCreate through addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before isRdModeEnabled and the connection-mode getters used later in this method
        // and in checkConnectionMode.
        Preferences.loadPreferences(getActivity());
        addPreferencesFromResource(R.xml.preferences);
        // BT and USB are offered in every case; IP and BT_LE are added only in RD mode. The same
        // names serve as entries and values, so the stored preference value is the mode name.
        ArrayList<String> connectionModes = new ArrayList<>();
        connectionModes.add(Preferences.ConnectionMode.BT.getName());
        connectionModes.add(Preferences.ConnectionMode.USB.getName());


        if (Preferences.isRdModeEnabled()) {
            addPreferencesFromResource(R.xml.rd_preferences);
            connectionModes.add(Preferences.ConnectionMode.IP.getName());
            connectionModes.add(Preferences.ConnectionMode.BT_LE.getName());

            // Looked up inside this branch because the reset entry is taken from rd_preferences.
            // After the reset, the activity is recreated so every preference view is rebuilt from
            // the reset values.
            Preference resetDefault = findPreference(KEY_RESET_DEFAULT);
            resetDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Preferences.resetPreferences();
                    getActivity().recreate();
                    return true;
                }
            });
        }

        CheckBoxPreference externalPreference = (CheckBoxPreference) findPreference(KEY_PREF_EXTERNAL);
        externalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the change. The box turns on directly only when
                // permission is already held; otherwise a permission request starts, and
                // checkExternalPermission in onResume later sets the box to the real permission
                // state. Unchecking also returns false, so the stored value stays true.
                if ((boolean) newValue) {
                    if (!StorageHelper.checkPermissions(getActivity(), 2)) {

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).setImportantIntent(true);
                        }
                        StorageHelper.requestPermission(getActivity(), 2);
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
                return false;
            }
        });
        // The category is invalidated once here so it builds its current content when the screen
        // is created.
        RisCloudPreferenceCategory category = (RisCloudPreferenceCategory) findPreference(KEY_PREF_CATEGORY_RIS);
        category.invalidate();

        ListPreference connModePreference = (ListPreference) findPreference(KEY_PREF_CONN_MODE);
        // Entries and entry values are the same array, so the label shown equals the value saved.
        connModePreference.setEntries(connectionModes.toArray(new String[connectionModes.size()]));
        connModePreference.setEntryValues(connectionModes.toArray(new String[connectionModes.size()]));
        checkConnectionMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is non-null here because onResume runs after the fragment's view has been
        // created.
        getView().setBackgroundColor(getResources().getColor(android.R.color.white));
        ((MainActivity) getActivity()).setActionIcon(this.getClass());
        checkExternalPermission();
        reloadDeviceList();
        // Enables onCreateOptionsMenu, which clears any visible items so this screen shows no
        // action-menu entries.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menu.hasVisibleItems()) {
            menu.clear();
        }
    }

    @Override
    public void onDetach() {
        // Unregisters the listener that onAttach registered, so no callback reaches a detached
        // fragment whose getActivity would be null.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    // region DEVICE PREFERENCE
    private void checkDevicePreference() {
        // Reads the stored device and falls back to a string resource, so the summary shows a
        // placeholder until a device is chosen.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String selected = preferences.getString(KEY_PREF_DEVICE, getResources().getString(R.string.summary_device_preference));
        setDevicePreferenceSummary(selected);
    }

    private void checkIpPreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String selected = preferences.getString(KEY_PREF_IP_ADDRESS, getResources().getString(R.string.summary_device_ip_preference));
        setIpAddressPreferenceSummary(selected);
    }

    private void checkLePreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The LE summary falls back to the literal "Select a device" instead of a resource.
        String selected = preferences.getString(KEY_PREF_LE_DEVICE_ADDRESS, "Select a device");
        setLeDeviceAddressPreferenceSummary(selected);
    }

    private void setIpAddressPreferenceSummary(String summary) {
        // The summary is changed only for a non-empty value and only when the key exists in the
        // current hierarchy; otherwise the existing summary stays.
        if (summary != null && summary.length() > 0) {
            Preference ipPreference = findPreference(KEY_PREF_IP_ADDRESS);
            if (ipPreference != null) {
                ipPreference.setSummary(summary);
            }
        }
    }

    private void setLeDeviceAddressPreferenceSummary(String summary) {
        if (summary != null && summary.length() > 0) {
            Preference macPreference = findPreference(KEY_PREF_LE_DEVICE_ADDRESS);
            if (macPreference != null) {
                macPreference.setSummary(summary);
            }
        }
    }

    private void setDevicePreferenceSummary(String summary) {
        if (summary != null && summary.length() > 0) {
            Preference devicePreference = findPreference(KEY_PREF_DEVICE);
            if (devicePreference != null) {
                devicePreference.setSummary(summary);
            }
        }
    }
    // endregion


    private void checkConnectionMode() {
        // Shows the settings group for the current mode, then refreshes the mode summary and all
        // three device summaries. It is used at creation and after every mode change.
        ConnectionSettingsPreferenceCategory connectionPreference = (ConnectionSettingsPreferenceCategory) findPreference("category_conn_settings");
        connectionPreference.showSettings(Preferences.getConnectionModeEnum());
        setConnectionModeSummary(Preferences.getConnectionModeEnum().getName());
        checkDevicePreference();
        checkIpPreference();
        checkLePreference();
    }

    private void setConnectionModeSummary(String summary) {
        ListPreference connectionModePreference = (ListPreference) findPreference(KEY_PREF_CONN_MODE);
        connectionModePreference.setSummary(summary);
        // setValue works with the mode name because onCreate used the names as entry values.
        connectionModePreference.setValue(summary);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // BluetoothLEPreference is handled by a custom dialog linked to this fragment as its
        // target; every other preference type uses the default dialog.
        if (preference instanceof BluetoothLEPreference) {
            LeDeviceSelectionPreferenceDialog dialogFragment = LeDeviceSelectionPreferenceDialog.create(preference);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A connection-mode change takes priority over a reconnect. For example, a new device
        // while the UI reports neither connected nor ready only updates the summary, and no
        // reconnect is requested.
        boolean reconnect = false;
        boolean changedConnectionMode = false;
        if (key.equals(KEY_PREF_DEVICE)) {
            reconnect = true;
            setDevicePreferenceSummary(sharedPreferences.getString(KEY_PREF_DEVICE, getResources().getString(R.string.summary_device_preference)));
        } else if (key.equals(KEY_PREF_IP_ADDRESS)) {
            reconnect = true;
            setIpAddressPreferenceSummary(sharedPreferences.getString(KEY_PREF_IP_ADDRESS, getResources().getString(R.string.summary_device_ip_preference)));
        } else if (key.equals(KEY_PREF_KEEP_SCREEN_ON)) {
            // The new keep-screen-on value is applied to the activity right away, with false as
            // the default when the key is missing.
            boolean screenOnPref = sharedPreferences.getBoolean(KEY_PREF_KEEP_SCREEN_ON, false);
            ((MainActivity) getActivity()).setScreenStaysOn(screenOnPref);
        } else if (key.equals(KEY_PREF_DEVICE_ADDRESS)) {
            reconnect = true;
        } else if (key.equals(KEY_PREF_CONN_MODE)) {
            changedConnectionMode = true;
            // Refreshes the settings group and summaries before MainActivity is told about the new
            // mode below.
            checkConnectionMode();
        } else if (key.equals(KEY_PREF_LE_DEVICE_ADDRESS)) {
            reconnect = true;
            setLeDeviceAddressPreferenceSummary(sharedPreferences.getString(KEY_PREF_LE_DEVICE_ADDRESS, "Select a device"));
        }

        if (changedConnectionMode) {
            ((MainActivity) getActivity()).connectionModeChanged();
        } else if (reconnect) {
            // Reconnect is requested only when the UI status is connected or ready.
            if (MainActivity.getConnectionStatusFromUI().isConnected() || MainActivity.getConnectionStatusFromUI().isReady()) {
                ((MainActivity) getActivity()).reconnect(true);
            }
        }
    }

    private void checkExternalPermission() {

        // The checkbox mirrors the real permission each time the screen resumes, whatever value
        // was stored. When the permission is granted, the external files directory is requested;
        // its result is discarded and an IOException is ignored.
        CheckBoxPreference preference = (CheckBoxPreference) findPreference(KEY_PREF_EXTERNAL);
        boolean ret = StorageHelper.checkPermissions(this.getActivity(), 2);
        preference.setChecked(ret);
        if (ret) {
            try {
                StorageHelper.getExternalFilesDir(getActivity(), 2);
            } catch (IOException ex) {
            }
        }
    }

    private void reloadDeviceList() {
        // The device preference may be absent from the hierarchy, so loadEntries runs only when it
        // is found.
        BluetoothDevicePreference devicePreference = (BluetoothDevicePreference) findPreference(KEY_PREF_DEVICE);
        if (devicePreference != null) {
            devicePreference.loadEntries();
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
