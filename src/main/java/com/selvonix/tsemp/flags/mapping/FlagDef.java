/*
 * Holds one flag's code, description and optional secondary-state reference in a serializable bean
 * that Jackson reads and writes only through the annotated accessors.
 */
package com.selvonix.tsemp.flags.mapping;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

/**
 * Definition of one flag: its code (identifier), description and an optional reference to a
 * secondary (related) flag.
 */
public class FlagDef implements Serializable {
    private static final long serialVersionUID = 2461953120374629146L;
    @JsonIgnore
    protected String code;
    @JsonIgnore
    protected String description;
    @JsonIgnore
    protected FlagDefReference secondaryState;

    /**
     * Jackson needs this no-argument constructor to create the object before it calls the setters.
     */
    public FlagDef() {
    }

    /**
     * Sets only the code; description and secondary state stay null.
     */
    public FlagDef(String code) {
        this.code = code;
    }

    @JsonGetter
    public String getCode() {
        return code;
    }

    @JsonSetter
    public void setCode(String code) {
        this.code = code;
    }

    @JsonGetter
    public String getDescription() {
        return description;
    }

    @JsonSetter
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonGetter
    public FlagDefReference getSecondaryState() {
        return secondaryState;
    }

    @JsonSetter
    public void setSecondaryState(FlagDefReference secondaryState) {
        this.secondaryState = secondaryState;
    }

    /**
     * False for a configured definition; {@link UnknownFlagDef} answers true.
     */
    @JsonIgnore
    public boolean isUnknownFlag() {
        return false;
    }
}
