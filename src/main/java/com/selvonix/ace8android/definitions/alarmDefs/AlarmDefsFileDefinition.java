/*
 * Root object of an alarm definitions JSON file: its "definitions" array is read through the
 * annotated setter into an ArrayList of AlarmDefsItemDefinition, while Jackson ignores the field
 * itself. The list is stored as given and stays null if the file has no such key.
 */
package com.selvonix.ace8android.definitions.alarmDefs;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent class for json alarm definitions
 */

public class AlarmDefsFileDefinition
{
    @JsonIgnore
    private List<AlarmDefsItemDefinition> definitions;

    @JsonSetter
    @JsonDeserialize(as = ArrayList.class, contentAs = AlarmDefsItemDefinition.class)
    public void setDefinitions(List<AlarmDefsItemDefinition> deviceItemDefinitions)
    {
        definitions = deviceItemDefinitions;
    }

    @JsonGetter
    public List<AlarmDefsItemDefinition> getDefinitions()
    {
        return definitions;
    }
}
