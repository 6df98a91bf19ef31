/*
 * Names another flag definition by flag field type and bit index;
 * FlagSetDefinitions.findSecondState reads it from a definition's secondary state and throws
 * unless both parts are set.
 */
package com.selvonix.tsemp.flags.mapping;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.flags.FlagFieldType;

import java.io.Serializable;

/**
 * Reference object used internally by flag definition object.
 */
public class FlagDefReference implements Serializable {
    private static final long serialVersionUID = -3288894335387617482L;
    /**
     * Fields are hidden from Jackson so JSON goes through the annotated accessors; either value
     * may be null.
     */
    @JsonIgnore
    protected FlagFieldType flagFieldType;
    @JsonIgnore
    protected Integer flagIndex;

    @JsonGetter
    public FlagFieldType getFlagFieldType() {
        return flagFieldType;
    }

    @JsonSetter
    public void setFlagFieldType(FlagFieldType flagFieldType) {
        this.flagFieldType = flagFieldType;
    }

    @JsonGetter
    public Integer getFlagIndex() {
        return flagIndex;
    }

    @JsonSetter
    public void setFlagIndex(Integer flagIndex) {
        this.flagIndex = flagIndex;
    }
}
