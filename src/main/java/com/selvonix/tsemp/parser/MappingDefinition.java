/*
 * Holds a Jackson-bound definition made of a device identifier, a name and a string-to-string
 * mapping table, exposed through plain getters and setters with no checks.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

public class MappingDefinition {
    private String mDeviceIdentifier;
    private String mName;
    private Map<String, String> mMappings;

    public String getDeviceIdentifier() {
        return mDeviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        mDeviceIdentifier = deviceIdentifier;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Map<String, String> getMappings() {
        return mMappings;
    }

    /**
     * The annotation makes Jackson build a HashMap with String keys and values, so the mapping
     * order from the JSON source is not kept.
     */
    @JsonDeserialize(as=HashMap.class, contentAs=String.class, keyAs=String.class)
    public void setMappings(Map<String, String> mappings) {
        mMappings = mappings;
    }
}
