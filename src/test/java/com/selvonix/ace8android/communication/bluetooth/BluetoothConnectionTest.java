/*
 * Tests the classic Bluetooth path, with BluetoothStandIn as the Robolectric shadow: pair()
 * registers a name and MAC as paired and routes the link to a loopback address. The chosen device
 * is written to preferences with the keys shown in choose(). There are three cases: a paired
 * device reaches the ready state, an adapter that is off leads to an enable request, and a device
 * stored as unpaired gets a dialog whose neutral button opens Settings. Permissions are granted
 * before each test, and teardown stops the app host before any device.
 */
package com.selvonix.ace8android.communication.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.BluetoothStandIn;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInDevice;

/** Connecting over Bluetooth to a paired device, here the stand-in device's DVX line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothStandIn.class)
public class BluetoothConnectionTest {

    /**
     * Used both for BluetoothStandIn.pair and for the stored device_address, so the two always
     * match.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private StandInDevice device;

    @Before
    public void grant() {
        // Grants the permissions before the activity starts in each test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void stop() throws InterruptedException {
        AppHost.stop();
        // Only the paired-device test starts a device; the other tests leave this field null.
        if (device != null) {
            device.stop();
        }
    }

    /** The device chosen in Settings, as BluetoothDevicePreference stores it. */
    private static void choose(boolean paired) {
        // commit() makes the choice visible before AppHost.start runs. The paired flag is stored
        // separately from the pairing that BluetoothStandIn reports.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("device_preference", "Node7").putString("device_address", MAC)
                .putBoolean("device_paired", paired).commit();
    }

    @Test
    public void pairedDeviceConnectsOverItsDvxLine() throws Exception {
        device = StandIn.ace8("127.0.0.81", "Node 7");
        BluetoothStandIn.pair("Node7", MAC, "127.0.0.81");
        choose(true);
        MainActivity activity = AppHost.start().get();
        assertTrue(StandIn.awaitReady(activity));
        // The subtitle is polled for up to 5 s after readiness instead of being read once.
        assertTrue(AppHost.waitFor(() -> "ACE8 : Node 7".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())), 5));
    }

    @Test
    public void bluetoothOffIsAskedToBeTurnedOn() throws Exception {
        // No device is started in this test. With the adapter switched off, the next activity
        // started for a result must carry ACTION_REQUEST_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        choose(true);
        MainActivity activity = AppHost.start().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void deviceNotPairedOffersTheSettings() throws Exception {
        // The shadow reports the device as paired, but the stored flag is false. The app still
        // shows the no-pair message. No device listens at 127.0.0.82.
        BluetoothStandIn.pair("Node7", MAC, "127.0.0.82");
        choose(false);
        MainActivity activity = AppHost.start().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_no_pair),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button leads to Settings. The 1 s wait lets the fragment change run before
        // the check.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(() -> false, 1);
        assertTrue(activity.getActiveFragment() instanceof com.selvonix.ace8android.preference.SettingsFragment);
    }
}
