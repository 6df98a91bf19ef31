/*
 * Serializable bean for one device's identifier, name and message definitions, which
 * DeviceDefinitionParser fills from JSON through the setters and then initialises message by
 * message.
 */
package com.selvonix.tsemp.parser;

import java.io.Serializable;
import java.util.Map;

/**
 * The TSEMP messages of one device type, by message name.
 */
public class DeviceDefinition implements Serializable {
    private static final long serialVersionUID = -2175620744913093018L;

    private String mDeviceIdentifier;
    private String mName;
    /**
     * Stays null when the JSON has no such property, and DeviceDefinitionParser checks for that
     * before it initialises any message.
     */
    private Map<String, MessageDefinition> mMessageDefinitions;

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

    public Map<String, MessageDefinition> getMessageDefinitions() {
        return mMessageDefinitions;
    }

    public void setMessageDefinitions(Map<String, MessageDefinition> messageDefinitions) {
        mMessageDefinitions = messageDefinitions;
    }
}
