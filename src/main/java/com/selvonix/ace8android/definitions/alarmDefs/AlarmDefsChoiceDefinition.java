package com.selvonix.ace8android.definitions.alarmDefs;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * One choice of an alarm parameter: the text shown for a value index.
 */
public class AlarmDefsChoiceDefinition extends AlarmDefsIndex
{
    @JsonIgnore
    private String text;

    @JsonGetter
    public String getText()
    {
        return text;
    }

    @JsonSetter
    public void setText(String text)
    {
        this.text = text;
    }
}
