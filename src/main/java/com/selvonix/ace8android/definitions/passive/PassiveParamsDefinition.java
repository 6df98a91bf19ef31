/*
 * Container of parameter items, chosen by the "params" type, together with a list of message
 * names. getItems exposes the same items as an array of the base item type, or null when no
 * contents were set.
 */
package com.selvonix.ace8android.definitions.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

public class PassiveParamsDefinition extends PassiveContainerDefinition {

    @JsonIgnore
    private ArrayList<PassiveParamItemDefinition> contents;
    @JsonIgnore
    private String[] messageNames;

    @Override
    @JsonGetter
    public ArrayList<PassiveParamItemDefinition> getContents() {
        return contents;
    }

    /**
     * Forces each JSON element to be read as a PassiveParamItemDefinition rather than the abstract
     * item type.
     */
    @JsonSetter
    @JsonDeserialize(as = ArrayList.class, contentAs = PassiveParamItemDefinition.class)
    public void setContents(ArrayList<PassiveParamItemDefinition> contents) {
        this.contents = contents;
    }

    @JsonGetter
    public String[] getMessageNames() {
        return messageNames;
    }

    @JsonSetter
    public void setMessageNames(String[] messageNames) {
        this.messageNames = messageNames;
    }

    @Override
    @JsonIgnore
    public PassiveItemDefinition[] getItems(){
        if (contents == null)
            return null;

        return contents.toArray(new PassiveItemDefinition[contents.size()]);
    }
}
