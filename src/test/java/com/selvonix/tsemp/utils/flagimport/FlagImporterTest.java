/*
 * Runs the two flag importers on C++ sources and reads their JSON output back through the
 * library's FlagDefRepositoryAdapter. FlagImporter writes one file per element type and
 * GroupFlagImporter one per alarm group, each file named after its type or group. The tests check
 * chosen flags, a secondary-state link, and that a type with no flags gets no file.
 */
package com.selvonix.tsemp.utils.flagimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvonix.tsemp.flags.FlagFieldType;
import com.selvonix.tsemp.flags.mapping.FlagDef;
import com.selvonix.tsemp.flags.mapping.FlagSetDefinitions;
import com.selvonix.tsemp.flags.mapping.repositoryImpl.FlagDefRepositoryAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlagImporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Reads the written files back the way the library's repositories do. */
    private FlagSetDefinitions readBack(final File dir, String type) {
        // The anonymous adapter changes only where streams come from: openInputStreamForType reads
        // <type>.json from the given folder. lookupFlagDefinitions then parses the importer's
        // output as it would any stored definitions.
        return new FlagDefRepositoryAdapter() {
            @Override
            protected InputStream openInputStreamForType(String deviceType) throws IOException {
                File file = new File(dir, deviceType + ".json");
                return file.exists() ? new FileInputStream(file) : null;
            }
        }.lookupFlagDefinitions(type);
    }

    private static File input(String name) throws Exception {
        return new File(FlagImporterTest.class.getResource("/import/" + name).toURI());
    }

    @Test
    public void flagsOfEachElementTypeAreWrittenAsJson() throws Exception {
        File cpp = input("CTElementTypeBase.cpp");
        File out = folder.newFolder();

        FlagImporter.main(new String[] {cpp.getPath(), out.getPath()});

        FlagSetDefinitions flags = readBack(out, "ACE8");
        assertEquals("ACE8", flags.getTypeName());
        assertEquals("LOW_VOLTAGE", flags.getApplicationErrorFlags().get(3).getCode());
        FlagDef warning = flags.getApplicationWarningFlags().get(4);
        assertEquals(FlagFieldType.APPLICATION_ALARM, warning.getSecondaryState().getFlagFieldType());
        // findSecondState resolves the warning's secondary state, an application alarm, to the
        // flag it names.
        assertEquals("TEMP_HIGH", flags.findSecondState(warning).getCode());
        assertFalse("a type without flags gets no file", new File(out, "EMPTY.json").exists());
    }

    @Test
    public void flagsOfEachAlarmGroupAreWrittenAsJson() throws Exception {
        File cpp = input("Alarms.cpp");
        File out = folder.newFolder();

        GroupFlagImporter.main(new String[] {cpp.getPath(), out.getPath()});

        FlagSetDefinitions flags = readBack(out, "Amplifier");
        assertEquals("FAN_STOPPED", flags.getBiosWarningFlags().get(1).getCode());
        // An alarm group file carries no application error flags, and the getter then gives null.
        assertNull(flags.getApplicationErrorFlags());
        assertTrue(new File(out, "Amplifier.json").isFile());
    }
}
