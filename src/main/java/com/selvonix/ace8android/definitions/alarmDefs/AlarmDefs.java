/*
 * Holds one shared set of alarm definitions, parsed from a JSON file by AlarmDefsFileParser, with
 * a flag telling callers whether the last load succeeded. getInstance creates the shared object on
 * first use, and loadAlarmDefsConfig must run before getDefinitions returns anything.
 */
package com.selvonix.ace8android.definitions.alarmDefs;

import com.selvonix.ace8android.definitions.alarmDefs.parser.AlarmDefsFileParser;

import java.io.File;
import java.util.List;

/**
 * Class for Alarm definitions for each alarm/status index
 */
public class AlarmDefs
{
    static AlarmDefs instance;

    // Parsed definitions
    private List<AlarmDefsItemDefinition> definitionsList;
    private boolean isDefsAvailable = false;

    protected AlarmDefs()
    {
    }

    public static AlarmDefs getInstance()
    {
        if (instance == null)
        {
            instance = new AlarmDefs();
        }
        return instance;
    }

    public boolean hasDefinitions()
    {
        return isDefsAvailable;
    }

    public List<AlarmDefsItemDefinition> getDefinitions()
    {
        return definitionsList;
    }

    public void loadAlarmDefsConfig(String defsFilePathd, String defsFileName)
    {
        // Cleared first so that a null file name or any parse failure reports no definitions; the
        // list from an earlier successful load is kept, though.
        isDefsAvailable = false;

        if (defsFileName == null) return;

        try
        {
            File defsFile = new File(defsFilePathd, defsFileName);
            AlarmDefsFileParser fileParser = new AlarmDefsFileParser(defsFile);
            fileParser.parseFiles();
            definitionsList = fileParser.getDefinition().getDefinitions();
            isDefsAvailable = true;
        }
        catch (Exception e)
        {
            isDefsAvailable = false;
        }
    }
}
