/*
 * Binds the root of a passive definition file: named containers, named option lists and a list of
 * view names. After Jackson fills it, init must be called to link each table item that names an
 * option list to the string array stored under that name.
 */
package com.selvonix.ace8android.definitions.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Root definition of a passive definition file
 */
public class PassiveFileDefinition {

    @JsonIgnore
    private Map<String, PassiveContainerDefinition> tables;
    @JsonIgnore
    private Map<String, String[]> options;
    @JsonIgnore
    private List<String> viewOrder;

    @JsonGetter
    public Map<String, PassiveContainerDefinition> getTables() {
        return tables;
    }

    /**
     * Read as a LinkedHashMap, so containers keep the order in which they appear in the file.
     */
    @JsonSetter
    @JsonDeserialize(as = LinkedHashMap.class, keyAs = String.class, contentAs = PassiveContainerDefinition.class)
    public void setTables(Map<String, PassiveContainerDefinition> tables) {
        this.tables = tables;
    }

    @JsonGetter
    public Map<String, String[]> getOptions() {
        return options;
    }

    @JsonSetter
    @JsonDeserialize(as = HashMap.class, keyAs = String.class, contentAs = String[].class)
    public void setOptions(Map<String, String[]> options) {
        this.options = options;
    }

    @JsonGetter
    public List<String> getViewOrder() {
        return viewOrder;
    }

    @JsonSetter
    @JsonDeserialize(as = ArrayList.class)
    public void setViewOrder(List<String> viewOrder) {
        this.viewOrder = viewOrder;
    }

    /**
     * Throws IllegalArgumentException on the first table item whose options name is not a key of
     * options; items handled before it keep their linked arrays. Needs tables to be set, and
     * options as well when any item names one.
     */
    @JsonIgnore
    public void init() throws IllegalArgumentException {
        for (PassiveContainerDefinition containerDefinition : tables.values()) {
            // Only table containers carry option references, so params containers are passed over.
            if (!(containerDefinition instanceof PassiveTableDefinition))
                continue;

            PassiveTableDefinition tableDefinition = (PassiveTableDefinition) containerDefinition;
            if (tableDefinition.getContents() == null)
                continue;

            for (PassiveTableItemDefinition item : tableDefinition.getContents()) {
                if (item.getOptions() != null) {
                    // For example, an item with options "modes" receives options.get("modes"),
                    // which is the array its getOptionArray then returns.
                    String[] opt = options.get(item.getOptions());
                    if (opt == null)
                        throw new IllegalArgumentException(String.format("PassiveItemDefinition \"%s\": options \"%s\" are missing.", item.getDisplayName(), item.getOptions()));
                    else {
                        item.setOptionArray(opt);
                    }
                }
            }
        }

    }

}
