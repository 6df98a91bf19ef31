/*
 * Exercises the RIS screen, where a device record is built from typed, scanned, map-picked or
 * device-read values and written to a per-user CSV on a drive served by a local DriveStandIn,
 * along with the alarm log's upload to the same drive. Before each test a fresh temp folder backs
 * the drive, which listens on a free loopback port that the app finds through the standin.drive
 * system property. Tests drive the UI, answer the activities the app starts for results (sign-in,
 * scanner, map) through Robolectric's shadowOf, and then read the uploaded files straight from the
 * folder.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.LocationSelectActivity;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.PlayServicesStandIn;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.StandIn;
import com.selvonix.ace8android.fragment.popupFragments.AlarmLogFragment;
import com.selvonix.ace8android.fragment.section.impl.NavigationItem;
import com.selvonix.ace8android.preference.Preferences;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DriveStandIn;
import standin.StandInDevice;

/**
 * The RIS screen with the scanner app, the map and the cloud drive (the Drive stand-in) it hands
 * on to, and the alarm log's upload to the drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.Availability.class, PlayServicesStandIn.SignIn.class,
        PlayServicesStandIn.SignedInAccount.class, PlayServicesStandIn.Credential.class,
        PlayServicesStandIn.MapFragment.class, PlayServicesStandIn.Map.class, PlayServicesStandIn.Camera.class})
public class RisTest {

    private MainActivity activity;
    // Set only by the tests that connect to a device; stop() checks it for null.
    private StandInDevice device;
    private DriveStandIn drive;
    // Folder the drive writes to; onDrive and alarmLogIsSavedToTheDrive read uploads from it
    // directly.
    private File driveFolder;

    @Before
    public void startDrive() throws IOException {
        PlayServicesStandIn.reset();
        driveFolder = Files.createTempDirectory("drive").toFile();
        drive = new DriveStandIn(driveFolder);
        // Port 0 lets the system pick a free port; the property can only be set after start, once
        // getPort knows it.
        drive.start(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty("standin.drive", "127.0.0.1:" + drive.getPort());
    }

    @After
    public void stop() throws InterruptedException {
        AppHost.stop();
        // Only connectedDeviceFillsTheRecord and alarmLogIsSavedToTheDrive create a device; the
        // others leave it null.
        if (device != null) {
            device.stop();
        }
        drive.stop();
    }

    private void openRis() throws InterruptedException {
        StandIn.open(activity, NavigationItem.RIS);
        assertTrue(activity.getActiveFragment() instanceof RISFragment);
    }

    private TextView field(int id) {
        return (TextView) activity.findViewById(id).findViewById(R.id.value_edittext);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    // The enabled check stands for the user being able to press the button at all; the pause lets
    // the app react before the next step.
    private void click(int id) throws InterruptedException {
        View view = activity.findViewById(id);
        assertTrue(view.isEnabled());
        view.performClick();
        AppHost.waitFor(() -> false, 1);
    }

    /** The user signs in with the account on the sign-in screen that the app opened. */
    private void signIn(String email) throws InterruptedException {
        // Takes the next activity the app started for a result, which must be the sign-in screen,
        // and answers it with RESULT_OK and the account name under
        // AccountManager.KEY_ACCOUNT_NAME; call it only after the click that starts the sign-in.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    // Returns "" when the file is missing or unreadable, so a waitFor poll can read it before the
    // upload exists without throwing; "".split gives one element, so a length-3 check fails until
    // the rows are there.
    private String onDrive(String name) {
        try {
            return new String(Files.readAllBytes(new File(driveFolder, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void recordIsAddedToTheUsersCsvOnTheDriveAndRemoved() throws Exception {
        activity = AppHost.start().get();
        Preferences.setRisUsername("alice");
        openRis();
        // The add button stays disabled while the record's fields are empty.
        assertFalse(activity.findViewById(R.id.addButton).isEnabled());

        field(R.id.mac_address).setText("0050C2112233");
        field(R.id.hw_type).setText("ACE8");
        field(R.id.note).setText("on the pole; north side");
        // Adding first asks for a sign-in; only after signIn answers it does the upload finish
        // with the "Saved successfully" toast.
        click(R.id.addButton);
        signIn("alice@example.com");
        assertTrue(AppHost.waitFor(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()), 10));
        // The file name carries the RIS username set through Preferences.setRisUsername; splitting
        // on "\r?\n" accepts both CRLF and LF line ends.
        String[] rows = onDrive("RISDevices-alice.csv").split("\r?\n");
        assertTrue(rows[0], rows[0].endsWith("macAddress;a1_type;a2_name;a3_location;a4_serial;a5_latitude;"
                + "a6_longitude;a7_timestamp;a9_risc_id;a8_info;ics1;ics2;laserControl1;returnGain1;diplexFilter1;action"));
        // The note's semicolon would split the row, so it is left out.
        assertTrue(rows[1], rows[1].matches("0050C2112233;ACE8;;;;;;\\d+;;on the pole north side;;;;;;"));

        field(R.id.note).setText("taken down");
        click(R.id.removeButton);
        // Removing appends a row instead of deleting one: the file then holds the header and two
        // records, and the new one carries the edited note and "del" in the action column.
        assertTrue(AppHost.waitFor(() -> onDrive("RISDevices-alice.csv").split("\r?\n").length == 3, 10));
        assertTrue(onDrive("RISDevices-alice.csv").split("\r?\n")[2].matches("0050C2112233;ACE8;.*;taken down;;;;;;del"));
    }

    @Test
    public void scansFillTheFieldsTheirFormatsMatch() throws Exception {
        activity = AppHost.start().get();
        openRis();
        click(R.id.scanAllbutton);
        // With no app able to take the scan action, scanning all asks to install a barcode
        // scanner.
        assertTrue(dialogShows("Install Barcode Scanner?"));

        // Registers an app that answers the SCAN action, so the next scan is started as an
        // activity for a result.
        AppHost.installApp("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN");
        click(R.id.scanAllbutton);
        scanned("not a code");
        assertTrue(dialogShows(activity.getString(R.string.scan_invalid_title)));
        // "Ok" scans again.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // After one click on scanAllbutton each result starts the next scan, which is why scanned
        // can be called three times in a row.
        scanned("AB12345678");
        scanned("11-22-33-44-55-66");
        scanned("DAN300");

        // The dashed MAC is stored with its dashes removed.
        assertEquals("112233445566", text(R.id.mac_address));
        assertEquals("AB12345678", text(R.id.amp_serial));
        assertEquals("DAN300", text(R.id.hw_type));
    }

    // Answers the next activity the app started for a result with SCAN_RESULT set to the contents;
    // it fails if that activity was not a scan.
    private void scanned(String contents) {
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        AppHost.idle();
    }

    // Looks at the newest dialog only; the text must match a TextView's text exactly, anywhere in
    // its view tree.
    private boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    // Depth-first walk: a view matches if it is a TextView with exactly this text, or any child
    // does; the loop condition also checks for ViewGroup, so a leaf runs it zero times.
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void locationPickedOnTheMapFillsTheCoordinates() throws Exception {
        activity = AppHost.start().get();
        openRis();
        click(R.id.select_location_button);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocationSelectActivity.class.getName(), started.getComponent().getClassName());

        // The map activity is built from the intent the RIS screen started; a long press at the
        // given point fills the map's own latitude label, and the RIS screen's latitude and
        // longitude then show the same five-decimal values.
        ActivityController<LocationSelectActivity> map = Robolectric.buildActivity(LocationSelectActivity.class, started).setup();
        AppHost.idle();
        PlayServicesStandIn.longPress(60.16952, 24.93545);
        AppHost.idle();
        assertEquals("60.16952", ((TextView) map.get().findViewById(R.id.map_location_latitude)).getText().toString());

        assertEquals("60.16952", ((TextView) activity.findViewById(R.id.latitude_text)).getText().toString());
        assertEquals("24.93545", ((TextView) activity.findViewById(R.id.longitude_text)).getText().toString());
    }

    @Test
    public void connectedDeviceFillsTheRecord() throws Exception {
        device = StandIn.ace8("127.0.0.71", "Node 7");
        activity = StandIn.connectedApp("127.0.0.71");
        openRis();
        // With a connected ACE8 the record is filled from the device: MAC, hardware type, serial
        // and RISC id all appear without typing.
        assertTrue(AppHost.waitFor(() -> text(R.id.mac_address).equals("0050C2323334"), 8));
        assertEquals("ACE8 (1st gen)", text(R.id.hw_type));
        assertEquals("ABC1234", text(R.id.amp_serial));
        assertEquals("7", text(R.id.risc_id));
        // The device's values are not edited by hand; the note is.
        assertFalse(activity.findViewById(R.id.mac_address).isEnabled());
        assertTrue(activity.findViewById(R.id.note).isEnabled());
    }

    @Test
    public void alarmLogIsSavedToTheDrive() throws Exception {
        device = StandIn.ace8("127.0.0.72", "Node 7");
        activity = StandIn.connectedApp("127.0.0.72");
        StandIn.open(activity, NavigationItem.STATUS);
        // Tapping the flags title on the status screen opens the alarm log; the wait needs its
        // three entries listed.
        activity.findViewById(R.id.flags_title).performClick();
        assertTrue(AppHost.waitFor(() -> activity.getActiveFragment() instanceof AlarmLogFragment
                && ((ViewGroup) activity.findViewById(R.id.alarm_log_entries)).getChildCount() == 3, 8));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(R.id.save_to_cloud_alarm_log);
        signIn("bob@example.com");
        assertTrue(AppHost.waitFor(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()), 10));
        // The upload is the only file in the folder; its name joins the hardware type and the
        // serial ABC1234, which connectedDeviceFillsTheRecord also reads from an ACE8, then any
        // suffix and .txt.
        assertEquals(1, driveFolder.list().length);
        String name = driveFolder.list()[0];
        assertTrue(name, name.matches("AlarmLog_ACE8_ABC1234_.*\\.txt"));
        List<String> log = Files.readAllLines(new File(driveFolder, name).toPath());
        // The third line of the file holds the "Lid open" alarm; the message shows the whole file
        // on failure.
        assertTrue(log.toString(), log.get(2).contains("Lid open"));
    }
}
