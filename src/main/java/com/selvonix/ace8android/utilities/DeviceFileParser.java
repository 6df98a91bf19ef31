/*
 * Reads a device definition JSON file into a DeviceFileDefinition. parseFiles does the reading and
 * getDefinition returns the result, so parseFiles must run first.
 */
package com.selvonix.ace8android.utilities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

public class DeviceFileParser {

    private File mDefinitionFile;
    private DeviceFileDefinition mDeviceDefinition;

    public DeviceFileParser(File aDefinitionFile) {
        mDefinitionFile = aDefinitionFile;
    }

    public void parseFiles() throws Exception {
        // A new mapper is made on each call. Unknown JSON keys make readValue throw, and comments
        // inside the JSON are accepted.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
        mapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        // With no file the definition stays null, so getDefinition returns null.
        if (mDefinitionFile != null) {
            mDeviceDefinition = mapper.readValue(mDefinitionFile, DeviceFileDefinition.class);
        }
    }

    public DeviceFileDefinition getDefinition() {
        return mDeviceDefinition;
    }

}
