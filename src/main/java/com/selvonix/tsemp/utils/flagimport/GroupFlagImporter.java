/*
 * Turns alarm flag calls in a C++ source file into one JSON flag set file per Alarms_ block.
 * importFlags reads the source line by line: a line holding Alarms_ starts a new block named by
 * the text up to the next colon, and later AlarmAdd lines with CTAlarmProfileDVXFlags or its
 * TwoState form add FlagDef entries to that block's FlagSetDefinitions. The current name and set
 * carry over between loop turns, and handleElementFlags writes a set out when the next block
 * starts and once more at end of file. addFlagDef routes entries by class name into six flag
 * groups, and flagClassToFlagFieldType maps the same names for two-state cross references.
 */
package com.selvonix.tsemp.utils.flagimport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.selvonix.tsemp.flags.FlagFieldType;
import com.selvonix.tsemp.flags.mapping.FlagDef;
import com.selvonix.tsemp.flags.mapping.FlagDefReference;
import com.selvonix.tsemp.flags.mapping.FlagSetDefinitions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reimports flags from the original element type .cpp file, one flag set per "Alarms_" block.
 */
public class GroupFlagImporter {

    private static final Logger log = LoggerFactory.getLogger(GroupFlagImporter.class);

    private final File ctElementTypeCppFile;
    private final File jsonOutputDirectory;

    /**
     * A block starts at any line containing this text, wherever it appears in the line.
     */
    private static final String elemTypeKeyword = "Alarms_";

    /**
     * args[0] is the source file and args[1] the output directory; the directory is checked here
     * and the source file in the constructor.
     */
    public static void main(final String args[]) throws Exception {
        final File cppFile = new File(args[0]);
        final File jsonDir = new File(args[1]);

        if (!jsonDir.isDirectory() || !jsonDir.canWrite()) {
            System.err.println("Cannot write to directory: " + jsonDir.toString());
            throw new IllegalArgumentException("Unwritable output directory.");
        }

        final GroupFlagImporter flagImporter = new GroupFlagImporter(cppFile, jsonDir);

        flagImporter.importFlags();
    }

    public GroupFlagImporter(File ctElementTypeCppFile, File jsonOutputDirectory) throws IllegalArgumentException {
        if (ctElementTypeCppFile == null || !ctElementTypeCppFile.isFile() || !ctElementTypeCppFile.canRead()) {
            throw new IllegalArgumentException("Cannot read file " + ctElementTypeCppFile);
        }
        this.ctElementTypeCppFile = ctElementTypeCppFile;
        this.jsonOutputDirectory = jsonOutputDirectory;

    }

    /**
     * currentElemType and currentElemFlags hold the open block, so each flag line joins the set of
     * the nearest Alarms_ line above it.
     */
    public void importFlags() throws IOException {
        try (FileReader fr = new FileReader(ctElementTypeCppFile);
                BufferedReader reader = new BufferedReader(fr);) {

            String line = reader.readLine();
            String currentElemType = null;
            FlagSetDefinitions currentElemFlags = null;
            while (line != null) {
                final int keyWordStart = line.indexOf(elemTypeKeyword);
                // This test runs first, so a line that contains Alarms_ starts a block even if it
                // also holds an AlarmAdd call.
                if (keyWordStart >= 0) {
                    // Flushes the previous block; at the first keyword the set is null and nothing
                    // is written.
                    handleElementFlags(currentElemType, currentElemFlags);

                    final int elemTypeStart = keyWordStart + elemTypeKeyword.length();
                    // The name ends at the first colon after the keyword, so Alarms_Foo::Setup()
                    // gives Foo.
                    final int elemTypeEnd = line.indexOf(':', elemTypeStart);
                    currentElemType = line.substring(elemTypeStart, elemTypeEnd);
                    System.out.println(currentElemType + ":   ");
                    currentElemFlags = new FlagSetDefinitions();
                    currentElemFlags.setTypeName(currentElemType);

                } else if (line.matches(".*AlarmAdd.*CTAlarmProfileDVXFlagsTwoState.*")) {
                    addDualStateFlag(line, currentElemFlags);
                } else if (line.matches(".*AlarmAdd.*CTAlarmProfileDVXFlags.*")) {
                    addFlag(line, currentElemFlags);
                }
                line = reader.readLine();
            }
            // The final block has no following keyword, so it is flushed after the loop.
            handleElementFlags(currentElemType, currentElemFlags);

        }
    }

    private void addFlag(final String line, final FlagSetDefinitions currentElemFlags) {
        // Group 3 is the class with any EmsProtUtils:: prefix left out, group 4 the index and
        // group 5 the name; for CTAlarmProfileDVXFlags(a, b, EMS_BIOS_WARNING, 2, BAR) that is
        // EMS_BIOS_WARNING, 2 and BAR.
        final Pattern p = Pattern.compile("CTAlarmProfileDVXFlags\\s*\\(([^,]*),([^,]*),\\s*(?:EmsProtUtils::)?\\s*([^,]*)\\s*,\\s*(\\d*)\\s*,\\s*(\\w*)\\s*\\)");

        final Matcher m = p.matcher(line);
        // Without a match the group calls throw IllegalStateException, and an empty index makes
        // parseInt throw NumberFormatException, ending the import.
        m.find();

        final String slaClass = m.group(3);
        final int slaIndex = Integer.parseInt(m.group(4));
        final String flagName = m.group(5);

        System.out.println(slaClass + "[" + slaIndex + "]: " + flagName);

        addFlagDef(currentElemFlags, slaClass, slaIndex, new FlagDef(flagName));
    }

    /**
     * Picks one of six groups by exact class name and stores the definition at the index; other
     * names are logged and throw IllegalStateException.
     */
    private void addFlagDef(final FlagSetDefinitions currentElemFlags, final String slaClass, final int slaIndex, final FlagDef flagDef) {
        if ("EMS_BIOS_ERROR".equals(slaClass)) {
            currentElemFlags.addBiosErrorFlag(slaIndex, flagDef);
        } else if ("EMS_BIOS_WARNING".equals(slaClass)) {
            currentElemFlags.addBiosWarningFlag(slaIndex, flagDef);
        } else if ("EMS_BIOS_NOTIFY".equals(slaClass)) {
            currentElemFlags.addBiosNotificationFlag(slaIndex, flagDef);
        } else if ("EMS_APP_ERROR".equals(slaClass)) {
            currentElemFlags.addApplicationErrorFlag(slaIndex, flagDef);
        } else if ("EMS_APP_WARNING".equals(slaClass)) {
            currentElemFlags.addApplicationWarningFlag(slaIndex, flagDef);
        } else if ("EMS_APP_NOTIFY".equals(slaClass)) {
            currentElemFlags.addApplicationNotificationFlag(slaIndex, flagDef);
        } else {
            log.error(" INVALID flagClass: {}", slaClass);
            throw new IllegalStateException("INVALID flagClass: " + slaClass);
        }
    }

    /**
     * ERROR class names map to the ALARM field types; the WARNING and NOTIFY names map to the
     * matching field types.
     */
    private FlagFieldType flagClassToFlagFieldType(final String slaClass) {
        if ("EMS_BIOS_ERROR".equals(slaClass)) {
            return FlagFieldType.BIOS_ALARM;
        } else if ("EMS_BIOS_WARNING".equals(slaClass)) {
            return FlagFieldType.BIOS_WARNING;
        } else if ("EMS_BIOS_NOTIFY".equals(slaClass)) {
            return FlagFieldType.BIOS_NOTIFICATION;
        } else if ("EMS_APP_ERROR".equals(slaClass)) {
            return FlagFieldType.APPLICATION_ALARM;
        } else if ("EMS_APP_WARNING".equals(slaClass)) {
            return FlagFieldType.APPLICATION_WARNING;
        } else if ("EMS_APP_NOTIFY".equals(slaClass)) {
            return FlagFieldType.APPLICATION_NOTIFICATION;
        } else {
            log.error(" INVALID flagClass: {}", slaClass);
            throw new IllegalStateException("INVALID flagClass: " + slaClass);
        }
    }

    /**
     * Both triples become FlagDefs that reference each other: EMS_BIOS_ERROR 1 Y with
     * EMS_BIOS_NOTIFY 1 Y stores Y at bios error 1 pointing to BIOS_NOTIFICATION 1, and Y at bios
     * notify 1 pointing to BIOS_ALARM 1.
     */
    private void addDualStateFlag(final String line, final FlagSetDefinitions currentElemFlags) {
        final Pattern p = Pattern.compile(
                "CTAlarmProfileDVXFlagsTwoState\\s*\\(([^,]*),([^,]*),\\s*(?:EmsProtUtils::)?\\s*([^,]*)\\s*,\\s*(\\d*)\\s*,\\s*(\\w*)\\s*,\\s*(?:EmsProtUtils::)?\\s*([^,]*)\\s*,\\s*(\\d*)\\s*,\\s*(\\w*)\\s*\\)");

        final Matcher m = p.matcher(line);
        m.find();

        final String slaClass1 = m.group(3);
        final int slaIndex1 = Integer.parseInt(m.group(4));
        final String flagName1 = m.group(5);
        final String slaClass2 = m.group(6);
        final int slaIndex2 = Integer.parseInt(m.group(7));
        final String flagName2 = m.group(8);

        System.out.println(slaClass1 + "[" + slaIndex1 + "]: " + flagName1 + " (" + slaClass2 + "[" + slaIndex2 + "]: " + flagName2);

        // These checks only log a warning and the details; the pair is added either way.
        if (!flagName1.equals(flagName2)) {
            log.warn("  XX Flagdefs diff!!!");
            log.debug(slaClass1 + "[" + slaIndex1 + "]: " + flagName1 + " (" + slaClass2 + "[" + slaIndex2 + "]: " + flagName2);
        }
        if (slaIndex1 != slaIndex2) {
            log.warn("  XX Flag index diff!!!");
            log.debug(slaClass1 + "[" + slaIndex1 + "]: " + flagName1 + " (" + slaClass2 + "[" + slaIndex2 + "]: " + flagName2);
        }
        if (slaClass1.equals(slaClass2)) {
            log.warn("  XX SAME Flag class!!!");
            log.debug(slaClass1 + "[" + slaIndex1 + "]: " + flagName1 + " (" + slaClass2 + "[" + slaIndex2 + "]: " + flagName2);
        }

        final FlagDef flagDef1 = new FlagDef(flagName1);
        final FlagDefReference secondary1 = new FlagDefReference();
        secondary1.setFlagFieldType(flagClassToFlagFieldType(slaClass2));
        secondary1.setFlagIndex(slaIndex2);
        flagDef1.setSecondaryState(secondary1);

        addFlagDef(currentElemFlags, slaClass1, slaIndex1, flagDef1);

        final FlagDef flagDef2 = new FlagDef(flagName2);
        final FlagDefReference secondary2 = new FlagDefReference();
        secondary2.setFlagFieldType(flagClassToFlagFieldType(slaClass1));
        secondary2.setFlagIndex(slaIndex1);
        flagDef2.setSecondaryState(secondary2);

        addFlagDef(currentElemFlags, slaClass2, slaIndex2, flagDef2);

    }

    /**
     * Nothing is written before the first block or when all six group getters return null.
     */
    private void handleElementFlags(final String currentElemType, final FlagSetDefinitions currentElemFlags) throws IOException {
        if (currentElemFlags == null) {
            return;
        }
        if (currentElemFlags.getBiosErrorFlags() == null &&
                currentElemFlags.getBiosWarningFlags() == null &&
                currentElemFlags.getBiosNotificationFlags() == null &&
                currentElemFlags.getApplicationErrorFlags() == null &&
                currentElemFlags.getApplicationWarningFlags() == null &&
                currentElemFlags.getApplicationNotificationFlags() == null) {
            return;
        }

        // Output goes to <name>.json, overwritten by writeValue, so a repeated block name keeps
        // only the last set written.
        final File jsonFile = new File(jsonOutputDirectory, currentElemType + ".json");

        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.writeValue(jsonFile, currentElemFlags);
    }

}
