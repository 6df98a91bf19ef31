/*
 * Holds a list of checkpoint strings read from JSON by Jackson; the field itself is ignored, so
 * only the annotated getter and setter bind the checkpoints property.
 */
package com.selvonix.ace8android.definitions.device.appl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.List;

public class ApplicationDefinition implements Serializable {

    @JsonIgnore
    private List<String> checkpoints;

    @JsonGetter
    public List<String> getCheckpoints() {
        return checkpoints;
    }

    @JsonSetter
    public void setCheckpoints(List<String> checkpoints) {
        this.checkpoints = checkpoints;
    }

}
