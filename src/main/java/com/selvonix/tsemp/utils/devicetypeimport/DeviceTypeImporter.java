/*
 * Adds device type details from a CQL insert script to existing JSON files in a directory. run
 * checks both paths and passes each script line to handleLine, which pulls the value list out of
 * the insert statement and picks the JSON file named by its first value. When that file exists,
 * modifyFile buffers its lines with a new _deviceTypeInfo object inserted after the first line,
 * and writeJsonFile writes the buffer back over the same file. Each line's values are echoed to
 * stdout, followed by + for an updated file or - for a missing one.
 */
package com.selvonix.tsemp.utils.devicetypeimport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceTypeImporter {

    /**
     * Errors from the argument checks or from file access are printed to stderr instead of leaving
     * main.
     */
    public final static void main(String args[]) {
        final DeviceTypeImporter app = new DeviceTypeImporter();
        try {
            app.run(args);
        } catch (final RuntimeException | IOException e) {
            System.err.println("Failed: " + e);
        }
    }

    /**
     * Needs exactly two arguments, the script path and then the JSON directory path, else
     * IllegalArgumentException.
     */
    public void run(final String args[]) throws IOException {
        if (args == null || args.length != 2) {
            throw new IllegalArgumentException("Need two arguments: element type cql file path and json directory path.");
        }

        final String elemTypeCqlFilePath = args[0];
        final String jsonDirPath = args[1];

        final File elemTypeCqlFile = new File(elemTypeCqlFilePath);
        final File jsonDir = new File(jsonDirPath);

        if (!elemTypeCqlFile.isFile() || !elemTypeCqlFile.canRead()) {
            throw new IllegalArgumentException("Element type cql file is not a file or not readable.");
        }
        if (!jsonDir.isDirectory() || !jsonDir.canRead()) {
            throw new IllegalArgumentException("Json directory path is not directory or cannot write to it.");
        }

        try (FileReader fr = new FileReader(elemTypeCqlFile);
                BufferedReader reader = new BufferedReader(fr);) {
            String line = reader.readLine();

            while (line != null) {
                handleLine(line, jsonDir);
                line = reader.readLine();
            }

        }

    }

    private void handleLine(final String line, final File jsonDir) throws IOException {
        final String lineTrimmed = line.trim();
        // Lines starting with -- after trimming are CQL comments and print nothing.
        if (lineTrimmed.startsWith("--")) {
            return;
        }

        // Keeps only the text between VALUES ( and ) IF NOT EXISTS; and drops quotes, so VALUES
        // ('Foo', 'x', 7, True, False, True) IF NOT EXISTS; becomes Foo, x, 7, true, false, true.
        final String extractedParams = lineTrimmed.replaceAll(".*\\)\\s*VALUES\\s*\\(", "").replaceAll("\\)\\s*IF\\s+NOT\\s+EXISTS\\s*;.*", "").replaceAll("'", "").replaceAll("False", "false").replaceAll("True", "true");

        // The split is on every comma, so a value that holds a comma becomes two values.
        final String[] params = extractedParams.split("\\,");

        for (final String param : params) {
            System.out.print(param + ", ");
        }

        // The trimmed first value names the file, so Foo maps to Foo.json in the directory.
        final File jsonFile = new File(jsonDir, params[0].trim() + ".json");
        if (jsonFile.exists()) {
            System.out.println(" +");
            modifyFile(jsonFile, params);
        } else {
            System.out.println(" -");
        }

    }

    private void modifyFile(final File jsonFile, final String[] params) throws IOException {

        final List<String> contentLines = new ArrayList<>();

        try (FileReader fr = new FileReader(jsonFile);
                BufferedReader reader = new BufferedReader(fr);) {

            // The old first line, normally the opening brace, is kept ahead of the new block;
            // value 1 is skipped and values 2 to 5 go in unquoted, so they must already be JSON
            // numbers or booleans.
            contentLines.add(reader.readLine());
            // new content
            contentLines.add("    \"_deviceTypeInfo\": {");
            contentLines.add("        \"deviceName\": \"" + params[0].trim() + "\",");
            contentLines.add("        \"typeCode\": " + params[2].trim() + ",");
            contentLines.add("        \"virtual\": " + params[3].trim() + ",");
            contentLines.add("        \"gateway\": " + params[4].trim() + ",");
            contentLines.add("        \"dvxModule\": " + params[5].trim());
            contentLines.add("    },");

            // read all
            String line = reader.readLine();
            while (line != null) {
                contentLines.add(line);
                line = reader.readLine();
            }

        }

        // The reader is closed before the same file is reopened for writing, which is why the
        // whole content is buffered first.
        writeJsonFile(jsonFile, contentLines);

    }

    private void writeJsonFile(final File jsonFile, final List<String> contentLines) throws IOException {
        // Checked before the writer opens, since FileWriter with append false empties the file at
        // once.
        if (!jsonFile.canWrite()) {
            throw new IllegalArgumentException("Cannot write to JSON file: " + jsonFile.toString());
        }
        // write
        try (FileWriter fileWriter = new FileWriter(jsonFile, false);) {
            // Lines are joined with \n whatever the platform separator is.
            for (final String line : contentLines) {
                fileWriter.write(line);
                fileWriter.write("\n");
            }
            fileWriter.flush();
        }

    }

}
