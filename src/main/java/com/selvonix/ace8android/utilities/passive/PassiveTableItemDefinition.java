/*
 * Holds a table-row passive item: a row index and an options string, both exposed to Jackson
 * through annotated accessors. It also holds an option array that is kept out of JSON and returned
 * as the override of getOptionArray.
 */
package com.selvonix.ace8android.utilities.passive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

public class PassiveTableItemDefinition extends PassiveItemDefinition {

    /**
     * Stays -1 until setIndex is called, whether by Jackson or by code.
     */
    @JsonIgnore
    private int index = -1;

    @JsonIgnore
    private String options = null;

    @JsonIgnore
    String[] optionArray = null;

    @JsonCreator
    public PassiveTableItemDefinition() {}

    @JsonGetter
    public int getIndex() {
        return index;
    }

    @JsonSetter
    public void setIndex(int index) {
        this.index = index;
    }

    @JsonGetter
    public String getOptions() {
        return options;
    }

    @JsonSetter
    public void setOptions(String options) {
        this.options = options;
    }

    /**
     * Returns only what setOptionArray stored; nothing here builds the array from the options
     * string, so it stays null until set.
     */
    @Override
    @JsonIgnore
    public String[] getOptionArray() {
        return optionArray;
    }

    @JsonIgnore
    public void setOptionArray(String[] optionArray) {
        this.optionArray = optionArray;
    }
}
