/*
 * Lets the user pick a bonded Bluetooth device by name, and stores the chosen device's address.
 * loadEntries copies the bonded devices into a static set and lists their names. The change
 * listener then searches that set by name. If there is no adapter or no BLUETOOTH permission, the
 * list stays empty and a click shows a no-pairs message.
 */
package com.selvonix.ace8android.preference;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import androidx.core.app.ActivityCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.selvonix.ace8android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDevicePreference extends ListPreference {

    /**
     * Shared by every instance and replaced on each loadEntries call, so the listener matches
     * against the most recent load.
     */
    private static Set<BluetoothDevice> pairedDevices;

    /**
     * {@inheritDoc}
     */
    public BluetoothDevicePreference(Context context) {
        super(context);
        setup();
    }

    /**
     * {@inheritDoc}
     */
    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup(){

        loadEntries();

        // Installs the listener built by the overridden getter; each call to that getter creates a
        // new listener object.
        setOnPreferenceChangeListener(getOnPreferenceChangeListener());

        setDialogIcon(R.drawable.bluetooth_icon);
    }

    public void loadEntries(){
        // Get the default bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        List<CharSequence> names = new ArrayList<CharSequence>();

        if (bluetoothAdapter != null
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    names.add(device.getName());
                }
            }
        }

        // Create a new array and convert the list to the array
        CharSequence[] entriesArray = new CharSequence[names.size()];
        entriesArray = names.toArray(entriesArray);

        // Add the content to the preference dialog list.
        setEntries(entriesArray);
        // Device names serve as both labels and stored values, so the persisted preference value
        // is a name, not an address.
        setEntryValues(entriesArray);
    }

    @Override
    protected void onClick() {

        // Set before super.onClick opens the dialog, so the message appears in that dialog.
        if(getEntries().length < 1){
            setDialogMessage(R.string.dialog_message_no_pairs_set);
        }
        super.onClick();
    }

    @Override
    public OnPreferenceChangeListener getOnPreferenceChangeListener(){
        return new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                for(BluetoothDevice device: pairedDevices){
                    // Every device whose name matches is written in turn, so when two devices
                    // share a name the last one iterated wins. Returning true keeps the chosen
                    // name even when no device matched.
                    if(device.getName() != null && device.getName().equals(newValue)){
                        Preferences.setDeviceAddress(device.getAddress());
                        Preferences.setDeviceSuccessfullyPaired();
                    }
                }

                return true;
            }};
    }
}
