/*
 * A dialog preference whose dialog content comes from the bluetoothle_preference layout. Each of
 * the four constructors sets that layout after the superclass has read its XML attributes, so this
 * layout takes precedence over any dialog layout given in XML.
 */
package com.selvonix.ace8android.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.selvonix.ace8android.R;

public class BluetoothLEPreference  extends DialogPreference {

    public BluetoothLEPreference(Context context) {
        super(context);
        setDialogLayoutResource(R.layout.bluetoothle_preference);
        setup();
    }

    public BluetoothLEPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.bluetoothle_preference);
        setup();
    }

    public BluetoothLEPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDialogLayoutResource(R.layout.bluetoothle_preference);
        setup();
    }

    public BluetoothLEPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setDialogLayoutResource(R.layout.bluetoothle_preference);
        setup();
    }

    private void setup(){
    }
}
