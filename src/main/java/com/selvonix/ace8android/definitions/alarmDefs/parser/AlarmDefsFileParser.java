/*
 * Reads one JSON file into an AlarmDefsFileDefinition with Jackson; parseFiles must be called
 * before getDefinition, which otherwise returns null, as it also does when no file was given.
 */
package com.selvonix.ace8android.definitions.alarmDefs.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.ace8android.definitions.alarmDefs.AlarmDefsFileDefinition;

import java.io.File;
import java.io.IOException;

/**
 * Parser to parse Alarm definitions from json string file
 */

public class AlarmDefsFileParser
{
    private File mDefinitionFile;

    private AlarmDefsFileDefinition mAlarmDefinition;

    public AlarmDefsFileParser(File mDefinitionFile)
    {
        this.mDefinitionFile = mDefinitionFile;
    }

    public void parseFiles() throws IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        // Any key the definition classes do not map makes parsing throw, which AlarmDefs turns
        // into no definitions.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
        // Turned off so isScalar and isDiscrete are not taken as properties.
        mapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        // Lets the definition file contain comments.
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);


        if (mDefinitionFile != null)
            mAlarmDefinition = mapper.readValue(mDefinitionFile, AlarmDefsFileDefinition.class);
    }

    public AlarmDefsFileDefinition getDefinition()
    {
        return mAlarmDefinition;
    }
}
