/*
 * Opens Settings, About and the Manual through MainActivity's navigation-drawer callback and
 * checks what each offers. That covers the connection modes and the preferences that go with each,
 * the R&D mode switched on from About, the software version table, the licence screen, and the
 * manual PDF handed to a viewer. Two tests call helpers directly: IPv46AddressWatcher's validity
 * reports and UnitLocalization's conversions, which follow the shared preferences. Turning R&D
 * mode on and a reset both recreate the activity, so tests fetch the newest one from AppHost.
 */
package com.selvonix.ace8android.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.PlayServicesStandIn;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.section.impl.NavigationItem;
import com.selvonix.ace8android.utilities.IPv46AddressWatcher;
import com.selvonix.ace8android.utilities.UnitLocalization;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, About and Manual as the drawer opens them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStandIn.Availability.class)
public class SettingsAboutManualTest {

    /**
     * File name of the bundled manual, used to compare the asset with the copy the app writes to
     * its files directory.
     */
    private static final String MANUAL = "Selvonix Commander user manual.pdf";

    private MainActivity activity;

    @After
    public void stopApp() throws InterruptedException {
        AppHost.stop();
    }

    /**
     * Drawer items are chosen by their ordinal; the pause lets the fragment switch finish, and the
     * cast fails for items that do not open a preference screen.
     */
    private PreferenceFragmentCompat open(NavigationItem item) throws InterruptedException {
        activity.onNavigationDrawerItemSelected(item.ordinal());
        AppHost.waitFor(() -> false, 1);
        return (PreferenceFragmentCompat) activity.getActiveFragment();
    }

    /**
     * Returns the labels of connection_mode_preference in order; the tests pass the same label
     * text to setValue to choose a mode.
     */
    private static List<String> entries(PreferenceFragmentCompat settings) {
        List<String> entries = new ArrayList<>();
        for (CharSequence entry : ((ListPreference) settings.findPreference("connection_mode_preference")).getEntries()) {
            entries.add(entry.toString());
        }
        return entries;
    }

    @Test
    public void settingsOfferBluetoothAndUsbAndStoreTheModeChosen() throws Exception {
        activity = AppHost.start().get();
        open(NavigationItem.SETTINGS);
        // Choosing Settings again keeps the screen shown.
        activity.onNavigationDrawerItemSelected(NavigationItem.SETTINGS.ordinal());
        AppHost.waitFor(() -> false, 1);
        assertTrue(activity.getActiveFragment() instanceof SettingsFragment);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getActiveFragment();

        assertEquals(Arrays.asList("Bluetooth", "USB cable (experimental)"), entries(settings));
        assertNotNull(settings.findPreference("device_preference"));
        ((ListPreference) settings.findPreference("connection_mode_preference")).setValue("USB cable (experimental)");
        // Setting the value stores the mode, as getConnectionModeEnum shows, and updates the shown
        // preferences at once.
        assertEquals(Preferences.ConnectionMode.USB, Preferences.getConnectionModeEnum());
        // USB has no device to choose, and the R&D-only entries are not there.
        assertNull(settings.findPreference("device_preference"));
        assertNull(settings.findPreference("reset_default"));
    }

    @Test
    public void aboutTurnsOnTheRdModeWhichOffersTheIpConnection() throws Exception {
        activity = AppHost.start().get();
        PreferenceFragmentCompat about = open(NavigationItem.ABOUT);

        about.findPreference("google_plugin_foss").performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Seven taps on the version entry and then a tap on about_foss turn R&D mode on; the pause
        // lets the change land before it is checked.
        for (int i = 0; i < 7; i++) {
            about.findPreference("about_version").performClick();
        }
        about.findPreference("about_foss").performClick();
        AppHost.waitFor(() -> false, 1);
        assertTrue(Preferences.isRdModeEnabled());

        // The app recreated itself; its settings now offer IP and Bluetooth LE.
        activity = AppHost.newest();
        // With R&D mode on, two more connection modes follow the normal two, and choosing IP
        // brings the IP address preference and the reset entry.
        PreferenceFragmentCompat settings = open(NavigationItem.SETTINGS);
        assertEquals(Arrays.asList("Bluetooth", "USB cable (experimental)", "IP connection", "Bluetooth LE"),
                entries(settings));
        ((ListPreference) settings.findPreference("connection_mode_preference")).setValue("IP connection");
        assertEquals(Preferences.ConnectionMode.IP, Preferences.getConnectionModeEnum());
        assertNotNull(settings.findPreference("device_ip_preference"));
        assertNotNull(settings.findPreference("reset_default"));
    }

    @Test
    public void resetToDefaultsKeepsTheRdModeAndRebuildsTheSettings() throws Exception {
        // Both flags are written with commit before the app starts, so it opens already in R&D
        // mode with Fahrenheit shown; without R&D mode, reset_default would not be there to click.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("rd_mode_preference", true).putBoolean(Preferences.PREF_CELSIUS_AS_FAHRENHEIT, true).commit();
        activity = AppHost.start().get();
        open(NavigationItem.SETTINGS).findPreference("reset_default").performClick();
        // The reset recreates the activity, so the wait is for AppHost.newest to stop returning
        // the old one.
        assertTrue(AppHost.waitFor(() -> AppHost.newest() != activity, 3));

        activity = AppHost.newest();
        assertTrue(Preferences.isRdModeEnabled());
        CheckBoxPreference fahrenheit = open(NavigationItem.SETTINGS).findPreference(Preferences.PREF_CELSIUS_AS_FAHRENHEIT);
        // The reset put the Fahrenheit setting back to unchecked while R&D mode stayed on.
        assertFalse(fahrenheit.isChecked());
    }

    @Test
    public void aboutListsTheVersionOfEachBundledSoftwareImage() throws Exception {
        activity = AppHost.start().get();
        open(NavigationItem.ABOUT).findPreference("about_devices").performClick();
        // The dialog's rows sit in a TableLayout two levels above the device_field view, so going
        // up from the first such view reaches the table.
        TableLayout table = (TableLayout) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.device_field)
                .getParent().getParent();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            TextView device = row.findViewById(R.id.device_field);
            TextView version = row.findViewById(R.id.version_field);
            // Only rows that hold both a device and a version view are collected, as "device
            // version" strings.
            if (device != null && version != null) {
                rows.add(device.getText() + " " + version.getText());
            }
        }
        assertTrue(rows.toString(), rows.contains("ACE8 1.3.0"));
        // AC9000 is listed with N/A in place of a version.
        assertTrue(rows.toString(), rows.contains("AC9000 N/A"));
    }

    @Test
    public void manualHandsThePdfToAViewerOrSaysThereIsNone() throws Exception {
        activity = AppHost.start().get();
        // The manual item opens a list dialog; picking the first entry and then the positive
        // button copies the PDF into the files directory and starts a chooser.
        activity.onNavigationDrawerItemSelected(NavigationItem.MANUAL.ordinal());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("Selvonix Commander user manual", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The spaces in the file name are percent-encoded as %20 in the content URI.
        assertEquals("content://com.selvonix.ace8android.internal.provider/files/Selvonix%20Commander%20user%20manual.pdf",
                view.getData().toString());
        // The copy in the files directory must match the asset byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets", MANUAL).toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), MANUAL).toPath()));

        // Where Android can't start even its chooser, the app says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, which the app reports with the toast checked below.
        activity.onNavigationDrawerItemSelected(NavigationItem.MANUAL.ordinal());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("PDF Viewer not installed. Install one to show the manual.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ipAddressFieldAcceptsIpv4AndIpv6Only() {
        IPv46AddressWatcher watcher = new IPv46AddressWatcher();
        // A one-element array lets the lambda keep the latest validity the listener reports.
        boolean[] valid = {false};
        watcher.setOnValidChangedListener(state -> valid[0] = state);
        String[] good = {"192.168.1.10", "fe80::1", "1:2:3:4:5:6:7:8", "::"};
        // Rejected: an octet over 255, only three IPv4 parts, nine IPv6 groups, two "::", a
        // non-hex digit, and three groups without "::".
        String[] bad = {"300.1.1.1", "192.168.1", "1:2:3:4:5:6:7:8:9", "1::2::3", "fe80::g1", "1:2:3"};
        // Each address is set right after one of the opposite kind, so every check follows a
        // change of validity and is reported even if the listener fires only on changes.
        for (String address : good) {
            watcher.afterTextChanged(new SpannableStringBuilder(address));
            assertTrue(address, valid[0]);
            watcher.afterTextChanged(new SpannableStringBuilder(bad[0]));
        }
        for (String address : bad) {
            watcher.afterTextChanged(new SpannableStringBuilder(good[0]));
            watcher.afterTextChanged(new SpannableStringBuilder(address));
            assertFalse(address, valid[0]);
        }
    }

    @Test
    public void unitsConvertWhenTheirSettingIsOn() {
        // AppHost.start is called only for its effect; the result is not kept.
        AppHost.start();
        // With the conversion settings off, the text comes back unchanged.
        assertEquals("31.5 °C", UnitLocalization.CELSIUS.localize("31.5 °C", true));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_celsius_as_fahrenheit_preference", true)
                .putBoolean("show_dbuv_as_dbmv_preference", true).commit();

        // 31.5 °C × 9/5 + 32 = 88.7, shown as a whole 89 with the ºF postfix, a different
        // character from the input's °; delocalize turns 88.7 back into 31.5.
        assertEquals("89 ºF", UnitLocalization.CELSIUS.localize("31.5 °C", true));
        assertEquals(Double.valueOf(31.5), UnitLocalization.CELSIUS.delocalize(88.7), 0.01);
        assertEquals("ºF", UnitLocalization.CELSIUS.getLocalizedPostFix());
        // dBµV to dBmV subtracts 60, so 61.0 becomes 1.0.
        assertEquals(Double.valueOf(1.0), UnitLocalization.DBUV.localize(61.0), 0.01);
    }
}
