/*
 * A preference dialog that lists Bluetooth LE devices as radio buttons, lets the user start and
 * stop a scan, and on a positive close saves the chosen text through
 * Preferences.setLeDeviceAddress. The inflated view must hold scan_button and device_options.
 * addOption makes one button per distinct text and records it in buttonMap. stateChange uses that
 * map and currentOption to keep a single button checked, since the buttons sit in a plain
 * LinearLayout. Scan results add the device name, or the address when there is no name, so the
 * saved value may be a name. Every close stops the scan.
 */
package com.selvonix.ace8android.preference;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.selvonix.ace8android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeDeviceSelectionPreferenceDialog extends PreferenceDialogFragmentCompat {
    private BluetoothManager manager;
    private BluetoothAdapter bluetoothAdapter;

    private Button scanButton;
    private LinearLayout options;

    /**
     * The button label doubles as the scan on/off state in the click handler.
     */
    final String scanNowText = "Start scanning";
    final String stopScanText = "Stop scanning";

    /**
     * Keyed by option text; it blocks duplicate rows and lets stateChange uncheck the previous
     * choice.
     */
    private Map<String, RadioButton> buttonMap = new HashMap<>();
    private ScanCallback callback;
    private boolean scanning = false;
    private String currentOption;

    public static LeDeviceSelectionPreferenceDialog create(Preference preference) {
        final LeDeviceSelectionPreferenceDialog fragment = new LeDeviceSelectionPreferenceDialog();
        final Bundle bundle = new Bundle(1);
        // PreferenceDialogFragmentCompat looks up its preference by the key stored under ARG_KEY.
        bundle.putString(ARG_KEY, preference.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);
        manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter may be null on devices without Bluetooth; scanning is then skipped.
        bluetoothAdapter = manager.getAdapter();
        scanButton = view.findViewById(R.id.scan_button);
        if (scanButton != null) {
            scanButton.setText(scanNowText);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a scan_button in the layout this toggle never exists and no scan can
                    // start.
                    if (scanButton.getText() == scanNowText) {
                        scanButton.setText(stopScanText);
                        startScan();
                    } else {
                        scanButton.setText(scanNowText);
                        stopScan();
                    }
                }
            });
        }
        options = view.findViewById(R.id.device_options);
        // The saved address is shown checked and becomes the selection; a null address adds no row
        // and leaves currentOption null.
        if (addOption(Preferences.getLeDeviceAddress(), true))
            currentOption = Preferences.getLeDeviceAddress();
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Stopping on every close keeps the callback from adding views after the dialog is gone.
        stopScan();
        if (positiveResult) {
            // A negative close, or one with nothing selected, leaves the saved value as it was.
            if (currentOption != null)
                Preferences.setLeDeviceAddress(currentOption);
        }
    }

    private void startScan(){
        if (!scanning) {
            // A new callback for each scan; stopScan must get this same instance, so it is kept in
            // the field.
            callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Only devices reported as DEVICE_TYPE_LE are listed; dual-mode and classic
                    // devices are skipped.
                    if (result.getDevice().getType() == BluetoothDevice.DEVICE_TYPE_LE)
                        foundDevice(result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
            // Returning here leaves scanning false, so a later stopScan does nothing.
            if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null)
                return;
            bluetoothAdapter.getBluetoothLeScanner().startScan(callback);
            scanning = true;
        }
    }

    private void stopScan(){
        if(scanning) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
            scanning = false;
        }
    }

    private void stateChange(String option, View view) {
        RadioButton clicked = (RadioButton) view;
        if (clicked != null) {
            // Choosing the current option again changes nothing; otherwise the previous button is
            // unchecked by hand.
            if (!option.equals(currentOption)) {
                clicked.setChecked(true);
                if(currentOption!=null)
                    buttonMap.get(currentOption).setChecked(false);
                currentOption = option;
            }
        }
    }

    private boolean addOption(String option, boolean checkIt) {
        // Null or already listed text adds nothing and returns false.
        if (option != null && !buttonMap.containsKey(option)) {
            RadioButton newButton = new RadioButton(getContext());
            newButton.setText(option);
            newButton.setChecked(checkIt);
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stateChange(option, view);
                }
            });
            buttonMap.put(option, newButton);
            options.addView(newButton);
            return true;
        }
        return false;
    }

    private void foundDevice(BluetoothDevice device) {
        // The name is preferred over the address, so two devices with the same name share one row.
        if (device.getName() != null)
            addOption(device.getName(), false);
        else {
            if (device.getAddress() != null)
                addOption(device.getAddress(), false);
        }
    }
}
