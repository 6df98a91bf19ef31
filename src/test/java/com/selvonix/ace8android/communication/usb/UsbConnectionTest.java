/*
 * Drives a USB connection under Robolectric, with UsbStandIn shadowing the USB manager and its
 * connection. Before each test a StandInDevice is started, the cable is marked as plugged in at
 * the same address, and the connection mode preference is set to the USB cable entry. Each test
 * then starts the app, answers Android's permission prompt, and checks the connection status that
 * results.
 */
package com.selvonix.ace8android.communication.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.StandIn;
import com.selvonix.ace8android.UsbStandIn;
import com.selvonix.ace8android.communication.ConnectionStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInDevice;

/** Connecting over the USB cable to the box, here the stand-in device's DVX line, after Android's permission prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStandIn.class, UsbStandIn.Connection.class})
public class UsbConnectionTest {

    private StandInDevice device;

    @Before
    public void plugIn() throws Exception {
        device = StandIn.ace8("127.0.0.84", "Node 7");
        UsbStandIn.plugIn("127.0.0.84");
        // The stored string must be the USB entry's exact text, since the app reads the connection
        // mode from it when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("connection_mode_preference", "USB cable (experimental)").commit();
    }

    @After
    public void stop() throws InterruptedException {
        AppHost.stop();
        device.stop();
    }

    @Test
    public void firstConnectGoesOnOnceThePermissionIsGranted() throws Exception {
        MainActivity activity = AppHost.start().get();
        // The prompt is answered only after the activity has started, so the connection attempt is
        // already waiting on the answer.
        UsbStandIn.answerPermission(true);
        assertTrue(StandIn.awaitReady(activity));
        // The subtitle joins the model and the device name, as reported over the USB line.
        assertEquals("ACE8 : Node 7", String.valueOf(activity.getSupportActionBar().getSubtitle()));
    }

    @Test
    public void refusedPermissionEndsTheAttempt() throws Exception {
        MainActivity activity = AppHost.start().get();
        UsbStandIn.answerPermission(false);
        // The service reports the refusal and opens no line to the box.
        assertTrue(AppHost.waitFor(() -> activity.getConnectionStatusFromService() == ConnectionStatus.NO_PERMISSION, 5));
        // The service holds NO_PERMISSION while the UI status stays DISCONNECTED, so the two
        // statuses are checked separately.
        assertEquals(ConnectionStatus.DISCONNECTED, MainActivity.getConnectionStatusFromUI());
    }
}
