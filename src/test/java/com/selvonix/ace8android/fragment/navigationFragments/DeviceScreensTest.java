/*
 * Opens the device screens through the drawer and their buttons while connected to a
 * StandInDevice. Each test waits for the values read from the device to appear, then checks what
 * the screens write back on save. connect starts an ACE8-model device named Node 7 and a connected
 * app on the same address, and stopDevice stops the app and then the device after every test. The
 * helpers find text views inside property rows, collect them from whole view trees, type into
 * fields the way the keyboard does, and turn the device's stored bytes into numbers or strings for
 * the assertions.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.StandIn;
import com.selvonix.ace8android.fragment.popupFragments.AlarmLogFragment;
import com.selvonix.ace8android.fragment.popupFragments.AlignmentSettingsFragment;
import com.selvonix.ace8android.fragment.section.impl.NavigationItem;
import com.selvonix.ace8android.utilities.StorageHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandInDevice;

/** The device screens as the drawer and their buttons open them, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    /**
     * Each test sets this, through connect or directly, because stopDevice stops it after every
     * test.
     */
    private StandInDevice device;
    private MainActivity activity;

    private void connect(String address) throws Exception {
        device = StandIn.ace8(address, "Node 7");
        activity = StandIn.connectedApp(address);
    }

    @After
    public void stopDevice() throws InterruptedException {
        AppHost.stop();
        device.stop();
    }

    /**
     * The parent id picks the property row and the child id, such as R.id.value_textview, picks
     * the field inside it.
     */
    private String text(int parentId, int id) {
        return ((TextView) activity.findViewById(parentId).findViewById(id)).getText().toString();
    }

    /**
     * Returns false instead of throwing while the row is not yet on screen, so it can be polled
     * inside AppHost.waitFor until the device's reply arrives.
     */
    private boolean shows(int parentId, int id, String value) {
        View parent = activity.findViewById(parentId);
        return parent != null && value.equals(((TextView) parent.findViewById(id)).getText().toString());
    }

    /** Types a value into a field and ends it with Done, as the keyboard does. */
    private void edit(TextView field, String value) {
        // The value is set between taking focus and the Done action, in the order a keyboard user
        // produces them.
        field.requestFocus();
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void edit(int parentId, String value) {
        // Property rows hold their editable value in R.id.value_edittext.
        edit((TextView) activity.findViewById(parentId).findViewById(R.id.value_edittext), value);
    }

    /**
     * Walks the tree depth first, root included, and adds each TextView with the given id in
     * layout order. With View.NO_ID it gathers the text views that carry no id, which is how the
     * status flags and the general data rows are found.
     */
    private static List<TextView> texts(View view, int id, List<TextView> found) {
        if (view.getId() == id && view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    private List<String> strings(int containerId, int id) {
        List<String> strings = new ArrayList<>();
        // A container that is not shown gives an empty list, so a poll that counts entries reads 0
        // until the screen appears.
        View container = activity.findViewById(containerId);
        if (container != null) {
            for (TextView view : texts(container, id, new ArrayList<>())) {
                strings.add(view.getText().toString());
            }
        }
        return strings;
    }

    /**
     * Reads the bytes as an unsigned big-endian number: {0x01, 0x5E} gives 0x015E, which is 350.
     */
    private static int hex(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    @Test
    public void statusShowsTheDeviceValuesAndItsFlagsColouredByLevel() throws Exception {
        connect("127.0.0.41");
        StandIn.open(activity, NavigationItem.STATUS);

        assertTrue(activity.getActiveFragment() instanceof StatusFragment);
        // The first value is awaited because replies arrive asynchronously. The lid and AC fields
        // are then read at once, without their own wait.
        assertTrue(AppHost.waitFor(() -> shows(R.id.temp_status_prop, R.id.value_textview, "31.5 °C"), 5));
        assertEquals("Closed", text(R.id.lid_status_prop, R.id.value_textview));
        assertEquals("54.2 V", text(R.id.ac_status_prop, R.id.value_textview));
        // The flag views carry no id, so they are collected with View.NO_ID under flags_list.
        assertTrue(AppHost.waitFor(() -> texts(activity.findViewById(R.id.flags_list), View.NO_ID, new ArrayList<>())
                .size() == 2, 5));

        List<TextView> flags = texts(activity.findViewById(R.id.flags_list), View.NO_ID, new ArrayList<>());
        assertEquals("Temperature high", flags.get(0).getText().toString());
        // Each flag's background follows its level: warning for the temperature flag, notify for
        // the alignment flag.
        assertEquals(activity.getColor(R.color.notification_level_warning),
                ((ColorDrawable) flags.get(0).getBackground()).getColor());
        assertEquals("Alignment done", flags.get(1).getText().toString());
        assertEquals(activity.getColor(R.color.notification_level_notify),
                ((ColorDrawable) flags.get(1).getBackground()).getColor());
    }

    @Test
    public void deviceWithoutDefinitionFilesShowsItsGeneralData() throws Exception {
        // The values passed here are the ones the general data screen is later expected to list.
        device = new StandInDevice("127.0.0.40", "0d1e2f30-4152-4637-8899-aabbccddeeff", "Spare", "XR12", "C3",
                "4.0.0", "Q5501", new File("src/main/assets"), null);
        device.start();
        StandIn.prepare("127.0.0.40");
        activity = AppHost.start().get();

        // Readiness is awaited through the UI status before the subtitle is read.
        assertTrue(AppHost.waitFor(() -> MainActivity.getConnectionStatusFromUI().isReady(), 20));
        assertEquals("Device not supported, Spare", activity.getSupportActionBar().getSubtitle().toString());
        StandIn.open(activity, NavigationItem.STATUS);

        // For this device the status entry opens GenDataFragment instead of StatusFragment.
        assertTrue(activity.getActiveFragment() instanceof GenDataFragment);
        // All id-less texts under the container are joined into one string and each value is
        // searched for in it, so their order on screen does not matter.
        String shown = strings(R.id.container, View.NO_ID).toString();
        assertTrue(shown, shown.contains("XR12") && shown.contains("C3") && shown.contains("Q5501")
                && shown.contains("4.0.0"));
    }

    @Test
    public void singleSupplyStationShowsItsMostSevereSupplyStateFromThePropertyReplies() throws Exception {
        File states = File.createTempFile("states", ".json");
        states.deleteOnExit();
        // The file supplies the device's replies to GET_PROPERTIES for two properties, and the
        // station's supply state is derived from those replies.
        Files.write(states.toPath(), "{\"GET_PROPERTIES\": {\"32/2\": \"0x020DAC\", \"36/1\": \"0x070000\"}}"
                .getBytes(StandardCharsets.UTF_8));
        device = StandIn.family("127.0.0.47", "AC9400", "2af4687f-c338-4f19-b55d-7c5d829fcdd9", "AC9400", states);
        activity = StandIn.connectedApp("127.0.0.47");
        StandIn.open(activity, NavigationItem.STATUS);

        // PSU 2 too high (major) wins over the RPD supply's minor failure.
        assertTrue(AppHost.waitFor(() -> shows(R.id.power_supply_status_prop, R.id.value_textview, "PSU 2 +34 V high"), 8));
        // The row's background takes the error colour of the failure that won.
        assertEquals(activity.getColor(R.color.notification_level_error), ((ColorDrawable) activity.findViewById(
                R.id.power_supply_status_prop).getBackground()).getColor());
        // The separate 34 V row is hidden on this single-supply station.
        assertEquals(View.GONE, activity.findViewById(R.id.v34_status_prop).getVisibility());
    }

    @Test
    public void alarmLogIsReadWithItsDefinitionsClearedAndExported() throws Exception {
        connect("127.0.0.42");
        StandIn.open(activity, NavigationItem.STATUS);
        // Tapping the flags title opens the alarm log, which then reads its entries from the
        // device.
        activity.findViewById(R.id.flags_title).performClick();
        assertTrue(AppHost.waitFor(() -> activity.getActiveFragment() instanceof AlarmLogFragment
                && strings(R.id.alarm_log_entries, R.id.log_entry_info).size() == 3, 8));

        List<String> entries = strings(R.id.alarm_log_entries, R.id.log_entry_info);
        // The first entry is from before the last reset: its time is the uptime then.
        assertEquals("2 d 01:00:00  Temperature high: 31.5 °C", entries.get(0));
        assertTrue(entries.get(1), entries.get(1).endsWith("  Lid open"));
        assertTrue(entries.get(2), entries.get(2).endsWith("  Lid closed"));

        // Storage permissions are granted just before saving so the export can write to the app
        // folder, which is then searched for the file the save produced.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), StorageHelper.APP_FOLDER);
        activity.findViewById(R.id.save_alarm_log).performClick();
        File[] logs = folder.listFiles((dir, name) -> name.startsWith("AlarmLog_") && name.endsWith(".txt"));
        // Exactly one exported file is expected, so the folder must hold no earlier AlarmLog_ text
        // files.
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("Lid open"));

        // Clearing also writes the event control to the device: DETECTION as {3} and ON_DELAY as
        // {0, 5}, which reads big-endian as 5.
        activity.findViewById(R.id.clear_log_and_regenerate).performClick();
        assertTrue(AppHost.waitFor(() -> device.getValue("WRITE_EVENT_CONTROL", "DETECTION") != null, 5));
        assertArrayEquals(new byte[] {3}, device.getValue("WRITE_EVENT_CONTROL", "DETECTION"));
        assertArrayEquals(new byte[] {0, 5}, device.getValue("WRITE_EVENT_CONTROL", "ON_DELAY"));
    }

    @Test
    public void alignmentSettingsAreReadAndSaved() throws Exception {
        connect("127.0.0.43");
        StandIn.open(activity, NavigationItem.STATUS);
        activity.findViewById(R.id.align_settings).performClick();
        // The fragment has finished its read once the interstage gain shows 2.0.
        assertTrue(AppHost.waitFor(() -> activity.getActiveFragment() instanceof AlignmentSettingsFragment
                && "2.0".equals(((TextView) activity.findViewById(R.id.interstage_gain_value)).getText().toString()), 8));

        edit((TextView) activity.findViewById(R.id.interstage_gain_value), "3.5");
        StandIn.menu(activity, R.id.action_save);

        // The gain is sent scaled by 100 as an integer, so 3.5 arrives as 350.
        assertTrue(AppHost.waitFor(() -> hex(device.getValue("alignment_settings", "GAIN_VALUE")) == 350, 5));
    }

    @Test
    public void propertiesShowTheDeviceAndSaveItsName() throws Exception {
        connect("127.0.0.44");
        StandIn.open(activity, NavigationItem.PROPERTIES);
        assertTrue(activity.getActiveFragment() instanceof PropertiesFragment);
        // Both the editable name and the read-only uptime must show before the other rows are
        // read.
        assertTrue(AppHost.waitFor(() -> shows(R.id.device_name, R.id.value_edittext, "Node 7")
                && shows(R.id.uptime_property_view, R.id.value_textview, "12 d 01:00:00"), 8));
        assertEquals("ACE8 (1st gen)", text(R.id.station_view, R.id.value_textview));
        assertEquals("AC6992", text(R.id.transponder_view, R.id.value_textview));

        edit(R.id.device_name, "Node 8");
        StandIn.menu(activity, R.id.action_save);
        // Refresh after save reads the name back, so the second wait below checks that the field
        // shows the value the device now holds.
        StandIn.menu(activity, R.id.action_refresh);

        // The device stores the name as a length-prefixed string, so pascal drops its first byte
        // before comparing.
        assertTrue(AppHost.waitFor(() -> "Node 8".equals(pascal(device.getValue("device_name", "value"))), 5));
        assertTrue(AppHost.waitFor(() -> shows(R.id.device_name, R.id.value_edittext, "Node 8"), 5));
    }

    @Test
    public void transponderSavesItsFrequencyAndRefusesAWrongIp() throws Exception {
        connect("127.0.0.45");
        StandIn.open(activity, NavigationItem.TRANSPONDER);
        assertTrue(activity.getActiveFragment() instanceof TransponderFragment);
        assertTrue(AppHost.waitFor(() -> shows(R.id.transmitter_freq, R.id.value_edittext, "42")
                && shows(R.id.transponder_ip, R.id.value_edittext, "10.20.30.40"), 8));

        edit(R.id.transmitter_freq, "45");
        // An address with only three octets is refused, while the frequency from the same save is
        // still written.
        edit(R.id.transponder_ip, "10.20.30");
        StandIn.menu(activity, R.id.action_save);

        assertTrue(AppHost.waitFor(() -> hex(device.getValue("risc_tx_freq", "value")) == 45, 5));
        // This condition is never true, so the call simply waits the full 1, giving any write of
        // the address time to arrive before the old address is checked.
        AppHost.waitFor(() -> false, 1);
        assertEquals("10.20.30.40", pascal(device.getValue("transponder_ip", "value")));
    }

    @Test
    public void snmpSavesACommunityAndShowsTheTrapReceivers() throws Exception {
        connect("127.0.0.46");
        StandIn.open(activity, NavigationItem.SNMP);
        assertTrue(activity.getActiveFragment() instanceof SnmpFragment);
        assertTrue(AppHost.waitFor(() -> strings(R.id.trap_reicever_list, R.id.trap_receiver_ip).size() == 2, 8));
        // The two receivers are listed in order, and each row's IP and community are matched by
        // index.
        assertEquals("[10.0.0.5, 10.0.0.6]", strings(R.id.trap_reicever_list, R.id.trap_receiver_ip).toString());
        assertEquals("[public, alarms]", strings(R.id.trap_reicever_list, R.id.trap_receiver_community).toString());

        // The read community is edited as a plain top-level text view, not through a property
        // row's value_edittext.
        edit((TextView) activity.findViewById(R.id.read_community_view), "community2");
        StandIn.menu(activity, R.id.action_save);

        assertTrue(AppHost.waitFor(() -> "community2".equals(pascal(device.getValue("snmp_communication_group",
                "READ_COMMUNITY"))), 5));
    }

    /**
     * Skips the first byte, which is the length, and reads every remaining byte as ASCII without
     * checking it against that length.
     */
    private static String pascal(byte[] pascal) {
        return new String(pascal, 1, pascal.length - 1, StandardCharsets.US_ASCII);
    }
}
