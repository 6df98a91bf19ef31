/*
 * Wraps a single integer "index" JSON property; Jackson reaches it only through the annotated
 * getter and setter, since the field itself is ignored.
 */
package com.selvonix.ace8android.definitions.alarmDefs;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Index of a json alarm definition
 */

public class AlarmDefsIndex
{
    @JsonIgnore
    private int index;

    @JsonGetter
    public int getIndex()
    {
        return index;
    }

    @JsonSetter
    public void setIndex(int definitionIndex)
    {
        index = definitionIndex;
    }
}
