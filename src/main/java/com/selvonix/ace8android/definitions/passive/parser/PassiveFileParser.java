/*
 * Reads one JSON definition file into a PassiveFileDefinition with Jackson and then calls its init
 * step. parseFiles must run before getDefinition, which returns null until then. A read or parse
 * failure throws IOException.
 */
package com.selvonix.ace8android.definitions.passive.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.ace8android.definitions.passive.PassiveFileDefinition;

import java.io.File;
import java.io.IOException;

public class PassiveFileParser
{
    private File mDefinitionFile;
    private PassiveFileDefinition mPassiveDefinition;

    public PassiveFileParser(File jsonFile)
    {
        mDefinitionFile = jsonFile;
    }

    public void parseFiles() throws IOException
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON fields make readValue throw instead of being skipped.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
        // Boolean getters starting with is are not auto-detected, but get-style getters and
        // setters are.
        objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        objectMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        // With a null file nothing is parsed, and the previous definition, null at first, stays.
        if(mDefinitionFile != null)
        {
            mPassiveDefinition = objectMapper.readValue(mDefinitionFile, PassiveFileDefinition.class);
            // init runs only after a successful read, because a failed read throws first.
            mPassiveDefinition.init();
        }
    }

    public PassiveFileDefinition getDefinition()
    {
        return mPassiveDefinition;
    }
}
