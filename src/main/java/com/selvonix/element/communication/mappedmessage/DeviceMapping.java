/*
 * JSON-bound device mapping. The _deviceTypeInfo property binds to DeviceTypeInfo through the
 * named accessors. Jackson passes each other top-level property to setMessageDefinition as a
 * name/value pair, and on output the any-getter writes the definitions back as top-level
 * properties.
 */
package com.selvonix.element.communication.mappedmessage;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceMapping implements Serializable {


    private static final long serialVersionUID = -726465586883620536L;
    @JsonIgnore
    protected DeviceTypeInfo _deviceTypeInfo;
    @JsonIgnore
    protected Map<String, String> messageDefinitions = new LinkedHashMap<>();


    @JsonAnyGetter
    public Map<String, String> getMessageDefinitions() {
        return this.messageDefinitions;
    }

    /**
     * Replaces the map itself, so passing null makes later setMessageDefinition and
     * getMessageDefinition calls throw NullPointerException.
     */
    public void setMessageDefinitions(Map<String, String> messageDefinitions) {
        this.messageDefinitions = messageDefinitions;
    }

    @JsonAnySetter
    public void setMessageDefinition(String name, String value) {
        this.messageDefinitions.put(name, value);
    }

    @JsonIgnore
    public String getMessageDefinition(String key) {
        // Returns null when no definition has that name.
        return this.messageDefinitions.get(key);
    }

    @JsonGetter("_deviceTypeInfo")
    public DeviceTypeInfo get_deviceTypeInfo() {
        return _deviceTypeInfo;
    }

    @JsonSetter("_deviceTypeInfo")
    public void set_deviceTypeInfo(DeviceTypeInfo _deviceTypeInfo) {
        this._deviceTypeInfo = _deviceTypeInfo;
    }

}
