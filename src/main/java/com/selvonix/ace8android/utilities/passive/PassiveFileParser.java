/*
 * Reads a passive definition JSON file into a PassiveFileDefinition and links its option lists.
 * parseFiles must run before getDefinition returns anything but null.
 */
package com.selvonix.ace8android.utilities.passive;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

public class PassiveFileParser {

    private File mDefinitionFile;
    private PassiveFileDefinition mPassiveDefinition;

    public PassiveFileParser(File aDefinitionFile) {
        mDefinitionFile = aDefinitionFile;
    }

    public void parseFiles() throws Exception {
        // Unknown keys fail the read and JSON comments are allowed, the same settings
        // DeviceFileParser uses.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
        mapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        if (mDefinitionFile != null) {
            mPassiveDefinition = mapper.readValue(mDefinitionFile, PassiveFileDefinition.class);
            // init runs after the field is assigned, so if init throws, getDefinition still
            // returns the unlinked definition.
            mPassiveDefinition.init();
        }
    }

    public PassiveFileDefinition getDefinition() {
        return mPassiveDefinition;
    }

}
