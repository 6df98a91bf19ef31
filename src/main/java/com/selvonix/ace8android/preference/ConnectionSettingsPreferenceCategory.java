/*
 * A preference category that shows at most one connection setting at a time, chosen by connection
 * mode. init builds three children once: a classic Bluetooth device list, a validated IP address
 * field and a Bluetooth LE dialog. showSettings detaches all three and then attaches the one the
 * mode needs. The IP field recolors its text box whenever its validating text watcher reports that
 * the input became valid or invalid.
 */
package com.selvonix.ace8android.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceCategory;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.IPv46AddressWatcher;
import com.selvonix.ace8android.utilities.ValidatingTextWatcher;

public class ConnectionSettingsPreferenceCategory extends PreferenceCategory{
    /**
     * Each key names where its child preference persists its value, so changing a key makes that
     * child stop reading values already stored under the old one.
     */
    private static final String KEY_PREF_LE_DEVICE = "le_device_preference";

    private static final String KEY_PREF_DEVICE = "device_preference";
    private static final String KEY_PREF_IP_ADDRESS = "device_ip_preference";
    private BluetoothDevicePreference bluetoothDevicePreference;
    private ValidatedEditTextPreference ipAddressPreference;
    private BluetoothLEPreference bluetoothLEDevicePreference;

    /**
     * @see PreferenceCategory(Context)
     */
    public ConnectionSettingsPreferenceCategory(Context context) {
        super(context);
        init();
    }

    /**
     * @see PreferenceCategory(Context, AttributeSet)
     */
    public ConnectionSettingsPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @see PreferenceCategory(Context, AttributeSet, int)
     */
    public ConnectionSettingsPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The children are created here but not attached; none is visible until showSettings is called
     * with a mode.
     */
    private void init(){
        bluetoothDevicePreference = new BluetoothDevicePreference(getContext());
        bluetoothDevicePreference.setKey(KEY_PREF_DEVICE);
        bluetoothDevicePreference.setSummary("Select a device");
        bluetoothDevicePreference.setTitle("Bluetooth adapter");

        ipAddressPreference = new ValidatedEditTextPreference(getContext());
        // The watcher is set before any dialog has been bound, so it is held until the first
        // onBindEditText attaches it to an EditText.
        ipAddressPreference.setOnValidatingTextWatcher(new IPv46AddressWatcher());
        ipAddressPreference.setKey(KEY_PREF_IP_ADDRESS);
        ipAddressPreference.setTitle("IP Address");

        bluetoothLEDevicePreference = new BluetoothLEPreference(getContext());
        bluetoothLEDevicePreference.setKey(KEY_PREF_LE_DEVICE);
        bluetoothLEDevicePreference.setSummary("Select a device");
        bluetoothLEDevicePreference.setTitle("Bluetooth LE adapter");
        bluetoothLEDevicePreference.setDialogLayoutResource(R.layout.bluetoothle_preference);
    }

    /**
     * Removing all three first means each call leaves only the current mode's child.
     * removePreference on a child that is not attached simply returns false, so switching from BT
     * to IP leaves just the IP field.
     */
    public void showSettings(Preferences.ConnectionMode mode){
        removePreference(bluetoothDevicePreference);
        removePreference(ipAddressPreference);
        removePreference(bluetoothLEDevicePreference);

        switch(mode){

            // USB needs no extra setting, so the category stays enabled with no children. A mode
            // not listed here leaves the category empty with its enabled state unchanged.
            case USB:
                setEnabled(true);
                break;
            case BT:
                setEnabled(true);
                addPreference(bluetoothDevicePreference);
                break;
            case IP:
                setEnabled(true);
                addPreference(ipAddressPreference);
                break;
            case BT_LE:
                setEnabled(true);
                addPreference(bluetoothLEDevicePreference);
                break;
        }
    }

    /**
     * An EditTextPreference that paints its text box white on red while its ValidatingTextWatcher
     * reports invalid input, and restores the original look once the input is valid.
     */
    private class ValidatedEditTextPreference extends EditTextPreference implements ValidatingTextWatcher.OnValidChangedListener {
        private EditText bindEditText = null;
        private ValidatingTextWatcher validatingTextWatcher;
        /**
         * Boxed so that null can mean "not yet captured"; both defaults are recorded from the
         * first bound EditText only.
         */
        private Integer defaultTextColor;
        private Drawable defaultBackground;

        ValidatedEditTextPreference(Context context) {
            super(context);
            setOnBindEditTextListener(new OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // Capturing the defaults only once means a red background left by an invalid
                    // state is never stored as the default.
                    if (defaultTextColor == null) {
                        defaultTextColor = editText.getCurrentTextColor();
                    }
                    if (defaultBackground == null) {
                        defaultBackground = editText.getBackground();
                    }
                    bindEditText = editText;
                    // Each EditText handed to the bind callback gets the current watcher, so
                    // validation follows the field that is actually on screen.
                    if (validatingTextWatcher != null) {
                        bindEditText.addTextChangedListener(validatingTextWatcher);
                    }
                    bindEditText.setHint("Enter IP Address");
                }
            });

        }

        /**
         * Detaches the old watcher from this listener and from the bound EditText before wiring
         * the new one, so a replaced watcher can no longer recolor the field. Passing null just
         * removes the current watcher.
         */
        private void setOnValidatingTextWatcher(ValidatingTextWatcher watcher) {
            if (validatingTextWatcher != null) {
                validatingTextWatcher.setOnValidChangedListener(null);
                if (bindEditText != null) {
                    bindEditText.removeTextChangedListener(validatingTextWatcher);
                }
            }
            validatingTextWatcher = watcher;

            if (validatingTextWatcher != null) {
                validatingTextWatcher.setOnValidChangedListener(this);
                if (bindEditText != null) {
                    bindEditText.addTextChangedListener(validatingTextWatcher);
                }
            }
        }

        @Override
        public void onValidChanged(boolean isValid) {
            if (isValid) {
                if (bindEditText != null) {
                    if (defaultTextColor != null) {
                        bindEditText.setTextColor(defaultTextColor);
                    }
                    if (defaultBackground != null) {
                        bindEditText.setBackground(defaultBackground);
                    }
                }
            } else {
                if (bindEditText != null) {
                    if (defaultTextColor != null) {
                        bindEditText.setTextColor(Color.WHITE);
                    }
                    if (defaultBackground != null) {
                        bindEditText.setBackgroundColor(Color.RED);
                    }
                }
            }
        }
    }
}
