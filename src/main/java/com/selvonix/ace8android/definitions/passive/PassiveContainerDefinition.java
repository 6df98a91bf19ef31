/*
 * Base of the containers stored in a passive definition file. Jackson picks the concrete class
 * from the "type" property: "table" for PassiveTableDefinition and "params" for
 * PassiveParamsDefinition.
 */
package com.selvonix.ace8android.definitions.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PassiveTableDefinition.class, name = "table"),
        @JsonSubTypes.Type(value = PassiveParamsDefinition.class, name = "params")
})
public abstract class PassiveContainerDefinition {

    @JsonGetter
    public abstract ArrayList<? extends PassiveItemDefinition> getContents();

    // Gives the same contents as an array of the common item type and is kept out of JSON.
    @JsonIgnore
    public abstract PassiveItemDefinition[] getItems();
}
