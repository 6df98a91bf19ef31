/*
 * Reads one JSON device definition file into a DeviceFileDefinition with Jackson. The constructor
 * only stores the file, so getDefinition returns null until parseFiles has run, and it stays null
 * when the file given was null.
 */
package com.selvonix.ace8android.definitions.device.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.ace8android.definitions.device.DeviceFileDefinition;

import java.io.File;
import java.io.IOException;

/**
 * Parser for reading JSON description file
 */
public class DeviceFileParser {

    private DeviceFileDefinition mDeviceDefinition;
    private File mDefinitionFile;

    public DeviceFileParser(File definitionFile) {
        mDefinitionFile = definitionFile;
    }

    public void parseFiles() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties throw during reading instead of being dropped, so a misspelled
        // key fails the whole load.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
        objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        objectMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        // Lets the definition file contain comments, which strict JSON would reject.
        objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        if (mDefinitionFile != null)
            mDeviceDefinition = objectMapper.readValue(mDefinitionFile, DeviceFileDefinition.class);
    }

    public DeviceFileDefinition getDefinition() {
        return mDeviceDefinition;
    }
}
