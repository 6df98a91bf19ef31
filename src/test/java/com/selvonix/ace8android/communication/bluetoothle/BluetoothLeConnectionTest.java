/*
 * Sets R&D mode with the Bluetooth LE connection mode and an LE device name, and makes
 * BluetoothStandIn report that name in range with its link routed to a StandInDevice on a loopback
 * address. It then checks that the app becomes ready and shows the device's type and name in the
 * subtitle.
 */
package com.selvonix.ace8android.communication.bluetoothle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.preference.PreferenceManager;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.BluetoothStandIn;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInDevice;

/** Connecting over Bluetooth LE (R&D mode) to a device found by a scan, here the stand-in device's DVX line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothStandIn.class)
public class BluetoothLeConnectionTest {

    private StandInDevice device;

    @After
    public void stop() throws InterruptedException {
        AppHost.stop();
        device.stop();
    }

    @Test
    public void deviceInRangeConnectsOverTheTransparentUart() throws Exception {
        device = StandIn.ace8("127.0.0.83", "Node 7");
        // le_device_preference selects the scanned name "Node7LE". The subtitle instead shows
        // "Node 7", the name the device reports once connected.
        BluetoothStandIn.inRangeLe("Node7LE", "00:11:22:33:44:66", "127.0.0.83");
        // Only BLUETOOTH and BLUETOOTH_ADMIN are granted here, set after the device is started but
        // before the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("rd_mode_preference", true).putString("connection_mode_preference", "Bluetooth LE")
                .putString("le_device_preference", "Node7LE").commit();
        MainActivity activity = AppHost.start().get();
        assertTrue(StandIn.awaitReady(activity));
        // Read once, with no polling, right after awaitReady returns true.
        assertTrue("ACE8 : Node 7".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
    }
}
