/*
 * Container of table items, chosen by the "table" type, with an entry size and one message name.
 * Setting contents numbers the items through initIndex, so each item leaves deserialization with a
 * non-negative index.
 */
package com.selvonix.ace8android.definitions.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

/**
 * This class is used for data binding. Definition files are loaded with Jackson JSON converter using this conversions.
 */
public class PassiveTableDefinition extends PassiveContainerDefinition{

    @JsonIgnore
    private int entrySize;
    @JsonIgnore
    private String messageName;
    @JsonIgnore
    private ArrayList<PassiveTableItemDefinition> contents;

    @JsonGetter
    public int getEntrySize() {
        return entrySize;
    }

    @JsonSetter
    public void setEntrySize(int entrySize) {
        this.entrySize = entrySize;
    }

    @JsonGetter
    public String getMessageName() {
        return messageName;
    }

    @JsonSetter
    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    @Override
    @JsonGetter
    public ArrayList<PassiveTableItemDefinition> getContents() {
        return contents;
    }

    @JsonSetter
    @JsonDeserialize(as = ArrayList.class, contentAs = PassiveTableItemDefinition.class)
    public void setContents(ArrayList<PassiveTableItemDefinition> contents) {
        // A null list throws NullPointerException inside initIndex.
        this.contents = initIndex(contents);
    }

    @Override
    @JsonIgnore
    public PassiveItemDefinition[] getItems(){
        if (contents == null)
            return null;

        return contents.toArray(new PassiveItemDefinition[contents.size()]);
    }

    /**
     * Gives each item without a defined index the one following the previous item's index.
     */
    @JsonIgnore
    private ArrayList<PassiveTableItemDefinition> initIndex(ArrayList<PassiveTableItemDefinition> items) {
        int n = 0;
        for (PassiveTableItemDefinition item:items) {
            if (item.getIndex() < 0)
                item.setIndex(n);
            // An explicit index resets the count, so indexes [-1, -1, 5, -1] become [0, 1, 5, 6].
            // Duplicates are not checked: [3, -1, 0, -1] gives [3, 4, 0, 1].
            n = item.getIndex() + 1;
        }
        return items;
    }
}
