/*
 * Checks the rules RIS work depends on, each on its own. RisCsvHelper writes and reads
 * semicolon-separated rows, and RisFileUpdater merges one new row into a downloaded CSV file.
 * MacScanFormat, SerialScanFormat and TypeScanFormat validate and normalise scanned text.
 * CoordinatesView turns its two text fields into coordinate strings and a location. row builds the
 * single-device map the CSV tests write; its keys are inserted in an order unlike the header's, so
 * the assertions show the writer's own column order.
 */
package com.selvonix.ace8android.feature.ris.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.feature.scan.impl.MacScanFormat;
import com.selvonix.ace8android.feature.scan.impl.SerialScanFormat;
import com.selvonix.ace8android.feature.scan.impl.TypeScanFormat;
import com.selvonix.ace8android.view.propertiesViews.CoordinatesView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the RIS record rests on: its CSV rows, the scanned codes' formats and coordinates. */
@RunWith(RobolectricTestRunner.class)
public class RisRulesTest {

    private static Map<String, Object> row(String mac, String note, String action) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("macAddress", mac);
        row.put("a8_info", note);
        // zz_extra is not a fixed column, and the expected header places it last, after action.
        row.put("zz_extra", "x");
        row.put("action", action);
        return row;
    }

    @Test
    public void csvRowsTakeTheFixedColumnsFirstAndReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(new RisCsvHelper().writeEntriesToStream(out, Arrays.asList(row("0050C2112233", "pole", null))));
        byte[] bytes = out.toByteArray();
        // UTF-8 output starts with the EF BB BF byte order mark. The mark is skipped before the
        // text is split into lines and before it is read back.
        assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, Arrays.copyOf(bytes, 3));
        String[] lines = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).split("\n");
        assertEquals("macAddress;a1_type;a2_name;a3_location;a4_serial;a5_latitude;a6_longitude;a7_timestamp;"
                + "a9_risc_id;a8_info;ics1;ics2;laserControl1;returnGain1;diplexFilter1;action;zz_extra", lines[0]);
        // The null action and every absent fixed column are written as empty fields. That gives
        // eight empty fields between the MAC and the note, and six between the note and x.
        assertEquals("0050C2112233;;;;;;;;;pole;;;;;;;x", lines[1]);

        List<Map<String, Object>> read = new ArrayList<>();
        assertTrue(new RisCsvHelper().readExistingEntries(new ByteArrayInputStream(
                Arrays.copyOfRange(bytes, 3, bytes.length)), read));
        assertEquals("pole", read.get(0).get("a8_info"));
        // A field that was empty in the file reads back as null, not as an empty string.
        assertNull(read.get(0).get("a1_type"));

        // In windows-1252 there is no byte order mark and "ä" is one byte.
        RisCsvHelper windows = new RisCsvHelper();
        windows.useWindowsCharset(true);
        out.reset();
        windows.writeEntriesToStream(out, Arrays.asList(row("0050C2112233", "ä", null)));
        // The first byte is the 'm' of macAddress, which shows that no byte order mark is written
        // in this mode.
        assertEquals('m', out.toByteArray()[0]);
        // ISO-8859-1 decodes the single byte 0xE4 back to ä, so the note was written as one byte
        // and not as two UTF-8 bytes.
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains(";\u00e4;"));
    }

    @Test
    public void fileUpdaterAddsTheRowToTheDownloadedFileAndFreesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RisFileUpdater updater = new RisFileUpdater(row("0050C2112233", "gone", "del"), "RISDevices-a.csv", activity);
        // The bytes written to getDownloadToStream take the place of the fetched file. The
        // try-with-resources closes the stream before getUpdatedFile is called.
        try (OutputStream download = updater.getDownloadToStream()) {
            download.write("macAddress;a1_type;old_column\n001122334455;ACE8;kept\n".getBytes(StandardCharsets.UTF_8));
        }
        File file = updater.getUpdatedFile();
        List<Map<String, Object>> rows = new ArrayList<>();
        new RisCsvHelper().readExistingEntries(Files.newInputStream(file.toPath()), rows);
        // The existing row keeps its extra old_column value, and the new row is appended after it
        // with its del action.
        assertEquals(2, rows.size());
        assertEquals("kept", rows.get(0).get("old_column"));
        assertEquals("del", rows.get(1).get("action"));
        updater.freeFile();
        // freeFile deletes the file that getUpdatedFile produced.
        assertFalse(file.exists());

        // Without a download the file holds the new row alone.
        RisFileUpdater first = new RisFileUpdater(row("0050C2112233", "new", null), "RISDevices-b.csv", activity);
        // The two lines are the header and the new row.
        assertEquals(2, Files.readAllLines(first.getUpdatedFile().toPath()).size());
    }

    @Test
    public void scannedCodesMatchTheirFieldsFormats() {
        MacScanFormat mac = new MacScanFormat();
        // Dashes between every byte pair are removed. Only that grouping or no dashes at all is
        // accepted, so colons, uneven dash grouping and non-hex digits all give null.
        assertEquals("001122AABBCC", mac.validateAndFormat("00-11-22-AA-BB-CC"));
        assertEquals("001122AABBCC", mac.validateAndFormat("001122AABBCC"));
        assertNull(mac.validateAndFormat("00:11:22:AA:BB:CC"));
        assertNull(mac.validateAndFormat("0011-22AABBCC"));
        assertNull(mac.validateAndFormat("001122AABBGG"));

        SerialScanFormat serial = new SerialScanFormat();
        // This ten-character code passes unchanged. One digit short, or an extra leading letter,
        // gives null.
        assertEquals("AB12345678", serial.validateAndFormat("AB12345678"));
        assertNull(serial.validateAndFormat("AB1234567"));
        assertNull(serial.validateAndFormat("XAB12345678"));

        TypeScanFormat type = new TypeScanFormat();
        // A dashed code and a six-character code both pass as given. One character short, or a
        // leading X, gives null.
        assertEquals("AC1234-X", type.validateAndFormat("AC1234-X"));
        assertEquals("DAN300", type.validateAndFormat("DAN300"));
        assertNull(type.validateAndFormat("DAN30"));
        assertNull(type.validateAndFormat("XACE8"));
    }

    @Test
    public void coordinatesAreReadOnlyWhenBothParse() {
        CoordinatesView view = new CoordinatesView(Robolectric.buildActivity(Activity.class).get());
        ((TextView) view.findViewById(R.id.latitude_text)).setText("60.5");
        ((TextView) view.findViewById(R.id.longitude_text)).setText("-24.123456");
        // Both values are formatted to five decimals with rounding, so -24.123456 becomes
        // -24.12346, while getLocation keeps the unrounded longitude.
        assertEquals(new Pair<>("60.50000", "-24.12346"), view.getCoordinates());
        assertEquals(-24.123456, view.getLocation().getLongitude(), 1e-9);

        ((TextView) view.findViewById(R.id.longitude_text)).setText("east");
        // Once one field stops parsing, both coordinates are null and there is no location, even
        // though the latitude still parses.
        assertEquals(new Pair<String, String>(null, null), view.getCoordinates());
        assertNull(view.getLocation());
    }
}
