package com.selvonix.ace8android;

import android.preference.PreferenceManager;
import android.view.Window;

import com.selvonix.ace8android.fragment.section.impl.NavigationItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandInDevice;

/**
 * The stand-in ACE8 device of the tests, on a loopback address of each test's own, and the app
 * connected to it over IP as a user connects it.
 */
public final class StandIn {

    public static final String ACE8_ID = "3c2b7f4e-91a0-4d6b-8e15-a7c9d2f04e61";

    private StandIn() {
    }

    public static StandInDevice ace8(String address, String name) throws IOException {
        StandInDevice device = new StandInDevice(address, ACE8_ID, name, "ACE8", "A1", "1.2.5", "ABC1234",
                new File("src/main/assets"), new File("stubs/standin/values/ACE8.json"));
        device.start();
        return device;
    }

    /**
     * A stand-in device of another family: the ACE8 values with the family's own (its station) and
     * any further values files over them.
     */
    public static StandInDevice family(String address, String family, String deviceId, String type, File... more)
            throws IOException {
        List<File> values = new ArrayList<>(Arrays.asList(new File("stubs/standin/values/ACE8.json"),
                new File("stubs/standin/values/" + family + ".json")));
        values.addAll(Arrays.asList(more));
        StandInDevice device = new StandInDevice(address, deviceId, "Node 7", type, "A1", "1.12.0", "ABC1234",
                new File("src/main/assets"), values.toArray(new File[0]));
        device.start();
        return device;
    }

    /** Starts the app with the IP connection to the address (R&D mode) and waits until it is ready. */
    public static MainActivity connectedApp(String address) throws InterruptedException {
        prepare(address);
        MainActivity activity = AppHost.start().get();
        if (!awaitReady(activity)) {
            throw new AssertionError("The app did not get ready");
        }
        return activity;
    }

    /** Waits up to 20 s until the app is READY and has the device's system configuration; tells whether it is. */
    public static boolean awaitReady(MainActivity activity) throws InterruptedException {
        return AppHost.waitFor(() -> MainActivity.getConnectionStatusFromUI().isReady()
                && activity.getSysConfig() != null && !activity.getSysConfig().isEmpty(), 20);
    }

    /** Sets the app to connect over IP to the address (R&D mode), as the settings do. */
    public static void prepare(String address) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("rd_mode_preference", true)
                .putString("connection_mode_preference", "IP connection")
                .putString("device_ip_preference", address).commit();
    }

    /** Opens a section as the drawer does. */
    public static void open(MainActivity activity, NavigationItem item) throws InterruptedException {
        activity.onNavigationDrawerItemSelected(item.ordinal());
        AppHost.waitFor(() -> false, 2);
    }

    /** Picks an options menu item (Save, Refresh) of the screen shown. */
    public static void menu(MainActivity activity, int itemId) throws InterruptedException {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(activity).getOptionsMenu().findItem(itemId));
        AppHost.waitFor(() -> false, 1);
    }
}
