/*
 * Builds flag maps from raw flag payloads through FlagParser and checks how FlagHelper folds the
 * bits set at chosen indices into one WarningLevel and, once a flag configuration is loaded, into
 * a description. The flags helper is the only source of maps. Each check passes bit indices, alone
 * or paired with a field type, and the expected level follows from which of the six fields has
 * that bit set. The description test loads the asset configuration under a device key first,
 * because the description is looked up by that key.
 */
package com.selvonix.ace8android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.TSEMP;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the flags a device reports colour the values they belong to. */
@RunWith(RobolectricTestRunner.class)
public class FlagHelperTest {

    /** BIOS alarm, warning, notification, then application alarm, warning, notification. */
    private static FlagParser.FlagMap flags(int biosAlarm, int appAlarm, int appWarning, int appNotification) {
        // Each field is a length byte followed by its bytes. The BIOS warning and notification
        // fields are written empty, so only the four arguments can set bits.
        return FlagParser.getParser().parseFlagMessage(new byte[] {1, (byte) biosAlarm, 0, 0,
                1, (byte) appAlarm, 1, (byte) appWarning, 1, (byte) appNotification});
    }

    @Test
    public void theWorstLevelOfTheCheckedFlagsWins() {
        // 0x05 sets bits 0 and 2 of the application warning field and 0x01 sets bit 0 of the
        // notification field, with bit 0 the least significant.
        FlagParser.FlagMap map = flags(0, 0, 0x05, 0x01);

        // Bit 0 is set in both the warning and the notification field, and WARNING outranks
        // NOTIFICATION.
        assertEquals(WarningLevel.WARNING, FlagHelper.getWarningLevel(map, new int[] {0}));
        assertEquals(WarningLevel.NOTIFICATION, FlagHelper.getWarningLevel(flags(0, 0, 0, 0x01), new int[] {0, 1}));
        // Bit 1 is set in the BIOS alarm field and in the application warning field; the BIOS
        // alarm raises it to ERROR.
        assertEquals(WarningLevel.ERROR, FlagHelper.getWarningLevel(flags(0x02, 0, 0x02, 0), new int[] {1}));
        // Neither bit 1 nor bit 3 is set in any field, so the result is OK.
        assertEquals(WarningLevel.OK, FlagHelper.getWarningLevel(map, new int[] {1, 3}));
        assertEquals(WarningLevel.OK, FlagHelper.getWarningLevel(flags(0, 0, 0, 0), new int[] {0}));
    }

    @Test
    public void aTypedFlagMatchesOnlyItsTypeAndMinusOneMatchesAny() {
        // Bit 2 is set only in the BIOS alarm field and the application notification field.
        FlagParser.FlagMap map = flags(0x04, 0, 0, 0x04);

        // A pair is an index and then a field type. Type 5 picks the application notification
        // field, while type 4 picks the application warning field, which is empty here.
        assertEquals(WarningLevel.NOTIFICATION, FlagHelper.getWarningLevel(map, new int[][] {{2, 5}}));
        assertEquals(WarningLevel.OK, FlagHelper.getWarningLevel(map, new int[][] {{2, 4}}));
        // With -1 every field is checked, so the BIOS alarm brings ERROR. An index given without a
        // type matches nothing.
        assertEquals(WarningLevel.ERROR, FlagHelper.getWarningLevel(map, new int[][] {{2, -1}}));
        assertEquals(WarningLevel.OK, FlagHelper.getWarningLevel(map, new int[][] {{2}}));
    }

    @Test
    public void theDescriptionIsThatOfTheWorstAndThenLowestFlag() throws Exception {
        TSEMP.getInstance().loadDeviceFlagConfig(new File("src/main/assets/ace8_flags.json"), "flag-helper-device");

        // Bit 1 is set in the application alarm and warning fields, and bit 0 only in the warning
        // field. The alarm's ERROR decides both the level and which flag's text is returned.
        Pair<WarningLevel, String> both = FlagHelper.getWarningLevelAndFlagDecscription(flags(0, 0x02, 0x03, 0),
                new int[] {0, 1}, "flag-helper-device");
        assertEquals(WarningLevel.ERROR, both.first);
        assertEquals("Optical input power lost", both.second);

        Pair<WarningLevel, String> warnings = FlagHelper.getWarningLevelAndFlagDecscription(flags(0, 0, 0x03, 0),
                new int[] {1, 0}, "flag-helper-device");
        // Both raised flags are warnings, and the text is that of index 0 even though the array
        // lists index 1 first.
        assertEquals("Temperature high", warnings.second);

        // Under a device key with no loaded configuration, the description is null.
        assertNull(FlagHelper.getWarningLevelAndFlagDecscription(flags(0, 0, 0x03, 0), new int[] {0}, "unknown").second);
    }
}
