/*
 * Drives the app's plug-in, forward-path, pilot, family-settings and return-path screens against a
 * StandInDevice, and checks both what the screens show and the raw bytes the device holds after a
 * save. Each test builds a device and a connected MainActivity through ace8, ac9000 or
 * forwardSettings, then opens a navigation item. It edits fields the way a user would, picks the
 * save menu action and polls the device with AppHost.waitFor until the written value appears.
 * Numbers are read back through word(), so the expected values are the device's scaled integers,
 * such as hundredths of a dB.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.StandIn;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentDAN300;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentICON;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.PilotSettingsFragment;
import com.selvonix.ace8android.fragment.section.impl.NavigationItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInDevice;

/** Plug-ins, forward path and return path of a device family, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class PathScreensTest {

    /**
     * Device id handed to StandIn.family for the AC9x00 family; ac9000 passes it on unchanged.
     */
    private static final String AC9X00_ID = "dd20d706-72ee-4548-a62a-5b1978bdf9a3";

    private StandInDevice device;
    private MainActivity activity;

    /**
     * Every test here sets device through ace8, ac9000 or forwardSettings, so no null check is
     * made; the app is stopped first, then the device it was connected to.
     */
    @After
    public void stopDevice() throws InterruptedException {
        AppHost.stop();
        device.stop();
    }

    /**
     * Starts an ACE8 device named "Node 7" at the given address and a MainActivity already
     * connected to it; each test passes its own loopback address.
     */
    private void ace8(String address) throws Exception {
        device = StandIn.ace8(address, "Node 7");
        activity = StandIn.connectedApp(address);
    }

    /**
     * Same as ace8 for an AC9000 of the AC9x00 family; any files are handed to StandIn.family as
     * the device's values, as theRoutingModeDecidesWhichReceiverIsAdjusted does with
     * rx2_only.json.
     */
    private void ac9000(String address, File... values) throws Exception {
        device = StandIn.family(address, "AC9x00", AC9X00_ID, "AC9000", values);
        activity = StandIn.connectedApp(address);
    }

    /** The family's stand-in, the app connected to it, and its forward path's settings open. */
    private void forwardSettings(String address, String family, String deviceId, String type, Class<?> settings)
            throws Exception {
        // The settings fragment opens from the forward path's settings button, so the forward path
        // must be open first; the wait fails the test unless an instance of the given class
        // becomes the active fragment within the limit of 3.
        device = StandIn.family(address, family, deviceId, type);
        activity = StandIn.connectedApp(address);
        StandIn.open(activity, NavigationItem.FORWARD_PATH);
        activity.findViewById(R.id.settings_button).performClick();
        assertTrue(AppHost.waitFor(() -> settings.isInstance(activity.getActiveFragment()), 3));
    }

    /**
     * Each slider layout keeps its editable number in a child with id editText, so one lookup
     * serves every slider on these screens.
     */
    private TextView field(int sliderId) {
        return activity.findViewById(sliderId).findViewById(R.id.editText);
    }

    /**
     * Focuses the field, replaces its text and fires the Done editor action, which applies the
     * entry at once: the interstage gain is clamped to 20.0 right after this call. The OMI case in
     * familySettingsShowTheDeviceValuesAndSaveAChoice shows that a save also picks up text typed
     * without Done.
     */
    private static void edit(TextView field, String value) {
        field.requestFocus();
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Reads the first two bytes as a big-endian signed 16-bit number: {0x07, 0xD0} gives 2000, and
     * the short cast makes values from 0x8000 up come back negative. Bytes after the second are
     * ignored.
     */
    private static int word(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    @Test
    public void pluginsShowThePassiveModulesAndSaveAChoice() throws Exception {
        ace8("127.0.0.51");
        StandIn.open(activity, NavigationItem.PLUGINS);
        assertTrue(activity.getActiveFragment() instanceof PluginFragment);

        ViewGroup table = activity.findViewById(R.id.table_layout);
        Spinner inputAttenuator = table.getChildAt(0).findViewById(R.id.spinnerView);
        // The first row of the table is the input attenuator; the wait covers the device's table
        // being read and shown.
        assertTrue(AppHost.waitFor(() -> "2 dB".equals(inputAttenuator.getSelectedItem()), 8));

        // Item index 3 is "4 dB", which the save writes as ASCII from byte 1 of the passive table;
        // AppHost.idle lets the selection settle before the menu action.
        inputAttenuator.setSelection(3);
        AppHost.idle();
        StandIn.menu(activity, R.id.action_save);

        // startsWith with offset 1 compares from the second byte, so byte 0 of the table is not
        // checked.
        assertTrue(AppHost.waitFor(() -> new String(device.getValue("passive_table", "table"), StandardCharsets.US_ASCII)
                .startsWith("4 dB", 1), 5));
        // The ASCII text at offset 9, length 4, must read "EQ 8", a part of the table the test
        // never edits.
        byte[] stored = device.getValue("passive_table", "table");
        assertEquals("EQ 8", new String(stored, 9, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void forwardPathShowsTheFamilyElementAndSavesAValueWithinTheDeviceLimits() throws Exception {
        ac9000("127.0.0.52");
        StandIn.open(activity, NavigationItem.FORWARD_PATH);
        assertTrue(activity.getActiveFragment() instanceof ForwardPathFragmentEx);
        // The wait covers the device's values arriving; 10.0 and 82.0 are the device's starting
        // interstage gain and input level.
        assertTrue(AppHost.waitFor(() -> "10.0".equals(field(R.id.interstage_gain_1).getText().toString()), 8));
        assertEquals("82.0", field(R.id.input_level_2).getText().toString());
        // The OE1 element shows its value in a plain text view, not a slider field.
        assertEquals("-1.5", ((TextView) activity.findViewById(R.id.oe1_view).findViewById(R.id.value_textview)).getText()
                .toString());

        // 25 dB is above the device's maximum of 20 dB: the slider keeps it at the maximum.
        edit(field(R.id.interstage_gain_1), "25");
        assertEquals("20.0", field(R.id.interstage_gain_1).getText().toString());
        edit(field(R.id.interstage_slope_2), "7.5");
        StandIn.menu(activity, R.id.action_save);

        // Gains and slopes go to the device in hundredths of a dB: the clamped 20.0 is written as
        // 2000 and 7.5 as 750.
        assertTrue(AppHost.waitFor(() -> word(device.getValue("fp_interstage_gain_1", "VALUE")) == 2000
                && word(device.getValue("fp_interstage_slope_2", "VALUE")) == 750, 5));
        // Refresh reads the values back from the device, so seeing 7.5 again shows that the write
        // took effect, not just that the field kept its text.
        StandIn.menu(activity, R.id.action_refresh);
        assertTrue(AppHost.waitFor(() -> "7.5".equals(field(R.id.interstage_slope_2).getText().toString()), 5));
    }

    @Test
    public void theRoutingModeDecidesWhichReceiverIsAdjusted() throws Exception {
        // With rx2_only.json as the device values, the first receiver's route is the one left
        // unused, as the checks below show.
        ac9000("127.0.0.53", new File("src/test/resources/standin/rx2_only.json"));
        StandIn.open(activity, NavigationItem.FORWARD_PATH);
        assertTrue(AppHost.waitFor(() -> "82.0".equals(field(R.id.input_level_1).getText().toString()), 8));
        // A condition that is never true makes waitFor run to its full limit and return false;
        // here it is a pause so the rest of the screen's update completes before the visibility
        // checks.
        AppHost.waitFor(() -> false, 2);

        // The unused route shows no top path line and its input level field is disabled; the
        // routed receiver keeps both.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.routing_view1).findViewById(R.id.topPathLine).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routing_view2).findViewById(R.id.topPathLine).getVisibility());
        assertFalse(field(R.id.input_level_1).isEnabled());
        assertTrue(field(R.id.input_level_2).isEnabled());
    }

    @Test
    public void pilotSettingsWriteFrequenciesInQuartersAndTargetsInHundredths() throws Exception {
        ac9000("127.0.0.54");
        StandIn.open(activity, NavigationItem.FORWARD_PATH);
        // The pilots table opens PilotSettingsFragment; the wait also needs 862.50, the device's
        // high main frequency, to be shown.
        activity.findViewById(R.id.pilots_table_ex).performClick();
        assertTrue(AppHost.waitFor(() -> activity.getActiveFragment() instanceof PilotSettingsFragment
                && "862.50".equals(((TextView) activity.findViewById(R.id.high_main_freq_view)).getText().toString()), 8));

        // Frequencies go out in quarters: 863.25 × 4 = 3453. Targets go out in hundredths: 79.5
        // becomes 7950.
        edit(activity.findViewById(R.id.high_main_freq_view), "863.25");
        edit(activity.findViewById(R.id.low_main_target_view), "79.5");
        StandIn.menu(activity, R.id.action_save);

        assertTrue(AppHost.waitFor(() -> word(device.getValue("all_pilots", "PILOT_1_HIGH_MAIN_FREQ")) == 3453, 5));
        assertEquals(7950, word(device.getValue("all_pilots", "PILOT_1_LOW_MAIN_TARGET")));
        // The untouched high main target is checked as well; in hundredths 8600 is 86.00.
        assertEquals(8600, word(device.getValue("all_pilots", "PILOT_1_HIGH_MAIN_TARGET")));
    }

    @Test
    public void familySettingsShowTheDeviceValuesAndSaveAChoice() throws Exception {
        forwardSettings("127.0.0.56", "DAN300", "6c867fc9-aadd-451e-977d-81c6bcd9ded1", "DAN300",
                FwdSettingsFragmentDAN300.class);
        Spinner powerSave = activity.findViewById(R.id.powerSaveCombo);
        // The wait needs the spinner enabled as well as showing High, the device's value, before
        // anything is changed.
        assertTrue(AppHost.waitFor(() -> powerSave.isEnabled() && "High".equals(powerSave.getSelectedItem()), 8));

        TextView omi = activity.findViewById(R.id.transmitterOmiEdit);
        assertEquals("4.00", omi.getText().toString());

        // Spinner index 2 is written to POWER_SAVE as the single byte 4, so spinner positions and
        // device codes differ.
        powerSave.setSelection(2);
        AppHost.idle();
        // OMI goes to the device in hundredths and comes back as the number typed.
        edit(omi, "3.25");
        StandIn.menu(activity, R.id.action_save);

        assertTrue(AppHost.waitFor(() -> Arrays.equals(new byte[] {4}, device.getValue("fp_settings", "POWER_SAVE")), 5));
        assertEquals(325, word(device.getValue("fp_settings", "OMI")));
        // Saving closes the settings fragment, so it must be reopened from the settings button
        // before the second edit.
        assertTrue(AppHost.waitFor(() -> !(activity.getActiveFragment() instanceof FwdSettingsFragmentDAN300), 5));
        activity.findViewById(R.id.settings_button).performClick();
        assertTrue(AppHost.waitFor(() -> activity.getActiveFragment() instanceof FwdSettingsFragmentDAN300
                && "3.25".equals(((TextView) activity.findViewById(R.id.transmitterOmiEdit)).getText().toString()), 8));

        // An OMI typed without Done is saved along with another change.
        ((Spinner) activity.findViewById(R.id.powerSaveCombo)).setSelection(1);
        AppHost.idle();
        // The fragment was reopened, so the OMI view is looked up again rather than reusing the
        // one from before the save.
        omi = activity.findViewById(R.id.transmitterOmiEdit);
        omi.requestFocus();
        omi.setText("2.5");
        StandIn.menu(activity, R.id.action_save);
        // 2.5 in hundredths is 250.
        assertTrue(AppHost.waitFor(() -> word(device.getValue("fp_settings", "OMI")) == 250, 5));
    }

    @Test
    public void iconSettingsSaveTheSecondReceiver() throws Exception {
        forwardSettings("127.0.0.57", "ICON", "75d84132-a21e-46f8-8a10-adade667bc9e", "ICON7900",
                FwdSettingsFragmentICON.class);
        View receiver2 = activity.findViewById(R.id.enableReceiver2Chk);
        assertTrue(AppHost.waitFor(receiver2::isEnabled, 8));

        // One click turns receiver 2 on; the save writes RX_2_ENABLED as the single byte 1.
        receiver2.performClick();
        StandIn.menu(activity, R.id.action_save);

        assertTrue(AppHost.waitFor(() -> Arrays.equals(new byte[] {1}, device.getValue("fp_settings", "RX_2_ENABLED")), 5));
    }

    @Test
    public void returnGainOpensForEditingFromItsLevelIcon() throws Exception {
        ac9000("127.0.0.58");
        StandIn.open(activity, NavigationItem.RETURN_PATH);
        View gain = activity.findViewById(R.id.return_path_level_view1);
        // The level's number field holds 10.0 but stays hidden (GONE) until its level icon is
        // clicked, which makes it visible for editing.
        assertTrue(AppHost.waitFor(() -> "10.0".equals(field(R.id.return_path_level_view1).getText().toString()), 8));
        assertEquals(View.GONE, field(R.id.return_path_level_view1).getVisibility());

        View icon = gain.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals(View.VISIBLE, field(R.id.return_path_level_view1).getVisibility());
        edit(field(R.id.return_path_level_view1), "7.5");
        StandIn.menu(activity, R.id.action_save);

        // 7.5 is written as 750 in hundredths, to the same rp_gain_1 parameter the ACE8 return
        // path uses below.
        assertTrue(AppHost.waitFor(() -> word(device.getValue("rp_gain_1", "VALUE")) == 750, 5));
    }

    @Test
    public void returnPathSavesTheGainAndTheIngressSwitch() throws Exception {
        ace8("127.0.0.55");
        StandIn.open(activity, NavigationItem.RETURN_PATH);
        assertTrue(activity.getActiveFragment() instanceof ReturnPathFragmentEx);
        // On an ACE8 the return path is ReturnPathFragmentEx with a returnGain slider; 3.5 dBm is
        // the OE reading shown in the element's primary text.
        assertTrue(AppHost.waitFor(() -> "10.0".equals(field(R.id.returnGain).getText().toString()), 8));
        assertEquals("3.5 dBm", ((TextView) activity.findViewById(R.id.oe_view).findViewById(R.id.primaryText)).getText()
                .toString());

        edit(field(R.id.returnGain), "8");
        ((RadioButton) activity.findViewById(R.id.ingressSwitch).findViewById(R.id.radioIngressOff)).performClick();
        StandIn.menu(activity, R.id.action_save);
        // Turning the ingress switch off asks first; the save goes on with OK.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 8 dB is written as 800.
        assertTrue(AppHost.waitFor(() -> word(device.getValue("rp_gain_1", "VALUE")) == 800, 5));
        // Only the changed mode is written, under its parameter byte: HIGH is the switch turned off.
        assertTrue(AppHost.waitFor(() -> Arrays.equals(new byte[] {0}, device.getValue("rp_ics_1_data", "MODE")), 5));
        assertArrayEquals(new byte[] {1, 44}, device.getValue("rp_ics_1_data", "VALUE"));
    }
}
