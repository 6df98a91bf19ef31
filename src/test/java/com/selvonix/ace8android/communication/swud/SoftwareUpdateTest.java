/*
 * Tests Uploader against a StandInDevice. Each test connects the app over IP to its own loopback
 * address and registers a listener that appends every upload event as "STATUS message" to events.
 * last() gives the newest entry, which the tests poll for. There are four cases: a full update
 * started from the status screen's notice, a cancel during the upload, an image for another
 * hardware model refused at prepare, and a silent device that uses up the prepare retries.
 */
package com.selvonix.ace8android.communication.swud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.AppHost;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.StandIn;
import com.selvonix.ace8android.fragment.popupFragments.SoftwareUpdateFragment;
import com.selvonix.ace8android.fragment.section.impl.NavigationItem;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.utilities.StorageHelper;
import com.selvonix.tsemp.utils.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowDialog;

import standin.StandInDevice;

/** Uploading a software image to the stand-in device, as the app's update screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {

    /**
     * A file read from src/main/assets. Its text holds the ";HW-model ACE8" line and the S1
     * records whose data the device stores.
     */
    private static final String IMAGE = "ACE8_A1_1-3-0.srec";

    private StandInDevice device;
    private MainActivity activity;
    private final List<String> events = new ArrayList<>();

    private void connect(String address) throws Exception {
        device = StandIn.ace8(address, "Node 7");
        activity = StandIn.connectedApp(address);
        // Each event is recorded as its status followed by its message, for example "CANCELED
        // Update was cancelled".
        Uploader.getInstance(activity).addStatusListener(e -> events.add(e.getStatus() + " " + e.getMessage()));
    }

    @After
    public void stopDevice() throws InterruptedException {
        AppHost.stop();
        device.stop();
    }

    private String last() {
        // Returns an empty string before any event, so startsWith checks simply fail until the
        // first event arrives.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private static String imageText() throws IOException {
        return new String(Files.readAllBytes(new File("src/main/assets", IMAGE).toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Reads the software version shown in the station block of the properties screen.
     */
    private String stationSwVersion() {
        return ((TextView) activity.findViewById(R.id.station_view).findViewById(R.id.sw_version_view)
                .findViewById(R.id.value_textview)).getText().toString();
    }

    @Test
    public void theUpdateNoticeUploadsTheImageAndTheDeviceRebootsIntoIt() throws Exception {
        // This preference is set before connecting; the status screen then shows the update notice
        // read below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notice_device_update_preference", true).commit();
        connect("127.0.0.61");
        // Each open selects the drawer item and then waits 2 s. Properties is opened before
        // Status.
        StandIn.open(activity, NavigationItem.PROPERTIES);
        StandIn.open(activity, NavigationItem.STATUS);
        TextView notice = (TextView) activity.findViewById(R.id.update_notification_text);
        assertEquals("Device software available: 1.3.0", notice.getText().toString());
        // Clicking the notice opens a dialog, and its positive button starts the update.
        notice.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits up to 15 s for both the update screen to be active and a SUCCESS event to be the
        // newest one.
        assertTrue(AppHost.waitFor(() -> activity.getActiveFragment() instanceof SoftwareUpdateFragment
                && last().startsWith("SUCCESS"), 15));
        assertEquals("Update was successful", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        // Coming back to the finished screen starts no second upload.
        events.clear();
        // A repeated onResume on the finished screen must record no event within 2 s.
        activity.getActiveFragment().onResume();
        AppHost.waitFor(() -> !events.isEmpty(), 2);
        assertTrue(events.toString(), events.isEmpty());
        // The device took the data of the image's S1 records and rebooted into it; the app, having
        // lost it meanwhile, connected again and reads the new version.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The image is split on CRLF. In an S1 line, characters 0–1 are the type, 2–3 the count,
        // 4–7 the address and the last two the checksum, so substring(8, length − 2) is the data.
        // For example, "S1050000AABB4E" yields "AABB". The data of all such lines is concatenated.
        for (String line : imageText().split("\r\n")) {
            if (line.startsWith("S1")) {
                data.write(StringTools.hexStringToBytes(line.substring(8, line.length() - 2)));
            }
        }
        // Allows up to 30 s for the reboot and reconnection, until the session reports 1.3.0 and
        // the status is ready.
        assertTrue(AppHost.waitFor(() -> "1.3.0".equals(SessionInfo.getInstance().getSwVersion())
                && MainActivity.getConnectionStatusFromUI().isReady(), 30));
        // The image the device stored must equal the concatenated S1 data, byte for byte.
        assertArrayEquals(data.toByteArray(), device.getImage());
        StandIn.open(activity, NavigationItem.PROPERTIES);
        assertTrue(AppHost.waitFor(() -> "1.3.0".equals(stationSwVersion()), 5));
    }

    @Test
    public void cancelDuringTheUploadAbortsIt() throws Exception {
        connect("127.0.0.62");
        Uploader uploader = Uploader.getInstance(activity);
        uploader.addStatusListener(e -> {
            // Cancels from inside the listener when an UPLOADING event reports a current progress
            // of 2.
            if (e.getStatus() == Uploader.UploadStatus.UPLOADING && e.getProgress().getCurrentProgress() == 2) {
                uploader.cancel();
            }
        });
        // Starts the upload by file name. The listener above fires while the upload is under way.
        uploader.update(IMAGE);

        assertTrue(AppHost.waitFor(() -> last().startsWith("CANCELED"), 10));
        assertEquals("CANCELED Update was cancelled", last());
        assertFalse(uploader.isRunning());
        // The reply to the packet under way sends no further one.
        AppHost.waitFor(() -> false, 2);
        assertEquals(events.toString(), 2, events.stream().filter(e -> e.startsWith("UPLOADING")).count());
        assertEquals("CANCELED Update was cancelled", last());
    }

    @Test
    public void anImageForAnotherModelIsRefusedAtPrepare() throws Exception {
        connect("127.0.0.63");
        // Storage permissions are needed to write the altered image into the app folder on
        // external storage.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), StorageHelper.APP_FOLDER);
        folder.mkdirs();
        String image = imageText();
        // A copy of the real image with only the HW-model line changed, saved under the name that
        // update() is given.
        Files.write(new File(folder, "AC9100_1-3-0.srec").toPath(),
                image.replace(";HW-model ACE8", ";HW-model AC9100").getBytes(StandardCharsets.US_ASCII));

        Uploader.getInstance(activity).update("AC9100_1-3-0.srec");

        assertTrue(AppHost.waitFor(() -> last().startsWith("CANCELED"), 10));
        assertTrue(last(), last().startsWith("CANCELED Prepare unsuccessful"));
        // No UPLOADING event may appear, since the refusal comes during prepare, before any data
        // is sent.
        assertFalse(events.toString(), events.toString().contains("UPLOADING"));
    }

    @Test
    public void aSilentDeviceGetsThePrepareAgainUntilTheRetriesAreSpentThenAnAbort() throws Exception {
        connect("127.0.0.64");
        // Background updates are stopped and the device is shut down, so the prepare requests get
        // no reply.
        activity.stopBackgroundUpdates();
        device.stop();

        Uploader.getInstance(activity).update(IMAGE);

        assertTrue(AppHost.waitFor(() -> last().startsWith("CANCELED"), 15));
        List<String> prepares = new ArrayList<>();
        for (String event : events) {
            // Keeps the "Retry: n/3" tail of each prepare message. Four sends are expected,
            // numbered 0 to 3, before the final CANCELED.
            if (event.startsWith("PREPARING_FOR_UPLOAD Sending prepare")) {
                prepares.add(event.substring(event.indexOf("Retry")));
            }
        }
        assertEquals(List.of("Retry: 0/3", "Retry: 1/3", "Retry: 2/3", "Retry: 3/3"), prepares);
        assertEquals("CANCELED Update was cancelled", last());
    }
}
