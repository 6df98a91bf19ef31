/*
 * Top-level device description that Jackson reads from JSON: five string properties naming
 * mappings, device description, flag spec, passive spec and alarm definition files, plus nested UI
 * settings and application definitions. As in DeviceConfigurationDefinition, every field is
 * @JsonIgnore and the annotated accessors define the JSON keys. Every field starts null and stays
 * null when its key is absent, so readers must null-check each one.
 */
package com.selvonix.ace8android.definitions.device;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selvonix.ace8android.definitions.device.appl.ApplicationDefinition;

import java.io.Serializable;

public class DeviceFileDefinition implements Serializable {

    @JsonIgnore
    private String mappingsFile;

    /**
     * The JSON key is deviceDescFile, from the accessor names, not deviceDescriptionFile; renaming
     * the accessors changes the key existing JSON must use.
     */
    @JsonIgnore
    private String deviceDescriptionFile;
    @JsonIgnore
    private String flagSpecFile;
    @JsonIgnore
    private String passiveSpecFile;
    @JsonIgnore
    private String alarmDefsFile;

    @JsonIgnore
    private DeviceConfigurationDefinition uiSettings;

    @JsonIgnore
    private ApplicationDefinition applicationDefinitions;

    @JsonGetter
    public String getMappingsFile() {
        return mappingsFile;
    }
    @JsonGetter
    public String getDeviceDescFile() {
        return deviceDescriptionFile;
    }
    @JsonGetter
    public String getFlagSpecFile() {
        return flagSpecFile;
    }
    @JsonGetter
    public String getPassiveSpecFile() {
        return passiveSpecFile;
    }
    @JsonGetter
    public String getAlarmDefsFile() {
        return alarmDefsFile;
    }
    @JsonGetter
    public DeviceConfigurationDefinition getUiSettings() {
        return uiSettings;
    }


    @JsonSetter
    public void setMappingsFile(String mappingsFile) {
        this.mappingsFile = mappingsFile;
    }
    @JsonSetter
    public void setDeviceDescFile(String deviceDescFile) {
        this.deviceDescriptionFile = deviceDescFile;
    }
    @JsonSetter
    public void setFlagSpecFile(String flagSpecFile) {
        this.flagSpecFile = flagSpecFile;
    }
    @JsonSetter
    public void setPassiveSpecFile(String passiveSpecFile) {
        this.passiveSpecFile = passiveSpecFile;
    }
    @JsonSetter
    public void setAlarmDefsFile(String alarmDefsFile) {
        this.alarmDefsFile = alarmDefsFile;
    }

    /**
     * The as= hint pins the concrete type; keys missing from the uiSettings object keep the
     * defaults DeviceConfigurationDefinition assigns, such as its default TypeInfo and
     * SetButtonSettings.
     */
    @JsonSetter
    @JsonDeserialize(as = DeviceConfigurationDefinition.class)
    public void setUiSettings(DeviceConfigurationDefinition uiSettings) {
        this.uiSettings = uiSettings;
    }

    @JsonGetter
    public ApplicationDefinition getApplicationDefinitions() {
        return applicationDefinitions;
    }
    /**
     * ApplicationDefinition is built as the exact declared type, and the property stays null when
     * the JSON has no applicationDefinitions key.
     */
    @JsonSetter
    @JsonDeserialize(as = ApplicationDefinition.class)
    public void setApplicationDefinitions(ApplicationDefinition applicationDefinitions) {
        this.applicationDefinitions = applicationDefinitions;
    }

}
