/*
 * Checks that the app connects on its own at startup to a StandInDevice on a loopback address and
 * reaches the ready state, once its shared preferences select R&D mode and an IP connection. The
 * device is started before the activity, and teardown stops the app host before the device. The
 * assertions cover the subtitle built from the device type and name, one system-configuration
 * value, the status screen shown, and the drawer's Forward path entry.
 */
package com.selvonix.ace8android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonix.ace8android.fragment.navigationFragments.StatusFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectOverIpTest {

    private StandInDevice device;

    @After
    public void stopDevice() throws InterruptedException {
        AppHost.stop();
        device.stop();
    }

    @Test
    public void appConnectsToTheDeviceAtItsIpAddressAndGetsReady() throws Exception {
        device = StandIn.ace8("127.0.0.21", "Node 7");
        // These are the same three preferences that StandIn.prepare writes. commit() writes them
        // synchronously, so they are in place before AppHost.start launches the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("rd_mode_preference", true)
                .putString("connection_mode_preference", "IP connection")
                .putString("device_ip_preference", "127.0.0.21").commit();

        MainActivity activity = AppHost.start().get();

        // awaitReady polls for up to 20 s until the status is READY and the system configuration
        // is non-empty. The subtitle joins the type and the name as "ACE8 : Node 7".
        assertTrue(StandIn.awaitReady(activity));
        assertEquals("ACE8 : Node 7", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        assertEquals("0x0412", activity.getSysConfig().get("STATION"));
        assertTrue(activity.getActiveFragment() instanceof StatusFragment);
        // The drawer entry is polled for up to 5 s instead of being checked once right after
        // readiness.
        assertTrue(AppHost.waitFor(() -> forwardPathEnabled(activity), 5));
    }

    /**
     * Builds the third drawer row (index 2) fresh from the adapter, then checks both its title
     * text and its enabled flag.
     */
    private static boolean forwardPathEnabled(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        TextView title = drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.content_textview);
        return "Forward path".contentEquals(title.getText()) && title.isEnabled();
    }
}
