/*
 * Bean holding one device type's settings from the mapping JSON, filled by Jackson as the
 * _deviceTypeInfo value of DeviceMapping. Field detection is switched off on every field, so each
 * value binds only through its annotated getter and setter, and the JSON property names come from
 * those accessors. Wrapper types let a value that is absent from the JSON stay null. Only
 * isConfigurationReadSupported replaces null with a default; the other getters return null as it
 * was stored.
 */
package com.selvonix.element.communication.mappedmessage;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.element.communication.ingress.DeviceMappingIngressType;
import com.selvonix.element.communication.ingress.IngressStatus;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Object that stores device info from ems mapping
 */
public class DeviceTypeInfo implements Serializable {
    private static final long serialVersionUID = -3648914095267985786L;

    // Fields are marked @JsonIgnore; the annotated accessors expose them to Jackson.

    @JsonIgnore
    private String deviceName;

    @JsonIgnore
    private Integer typeCode;

    @JsonIgnore
    private Boolean virtual;

    @JsonIgnore
    private Boolean gateway;

    @JsonIgnore
    private Boolean dvxModule;

    @JsonIgnore
    private DeviceMappingIngressType ingressType;

    @JsonIgnore
    private Integer ingressSwitches;

    /**
     * Jackson fills this from a JSON array of IngressStatus constant names; a name that appears
     * twice collapses to one entry because this is a Set.
     */
    @JsonIgnore
    private Set<IngressStatus> supportedIngressStatuses; // ingress values that can be set

    @JsonIgnore
    private Map<String,String> emsParameters;// data for EMS communication

    @JsonIgnore
    private Boolean configurationReadSupported;

    @JsonIgnore
    private String dllId;

    @JsonIgnore
    private Boolean useAlarmText;

    @JsonGetter
    public String getDeviceName() {
        return deviceName;
    }

    @JsonSetter
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @JsonGetter
    public Integer getTypeCode() {
        return typeCode;
    }

    @JsonSetter
    public void setTypeCode(Integer typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Returns null when the JSON omitted the value, so unboxing it straight into a boolean would
     * throw NullPointerException; gateway, dvxModule and useAlarmText behave the same way.
     */
    @JsonGetter
    public Boolean getVirtual() {
        return virtual;
    }

    @JsonSetter
    public void setVirtual(Boolean virtual) {
        this.virtual = virtual;
    }

    @JsonGetter
    public Boolean getGateway() {
        return gateway;
    }

    @JsonSetter
    public void setGateway(Boolean gateway) {
        this.gateway = gateway;
    }

    @JsonGetter
    public Boolean getDvxModule() {
        return dvxModule;
    }

    @JsonSetter
    public void setDvxModule(Boolean dvxModule) {
        this.dvxModule = dvxModule;
    }

    @JsonGetter
    public DeviceMappingIngressType getIngressType() {
        return ingressType;
    }

    /**
     * Jackson matches the JSON string to a DeviceMappingIngressType constant by its exact name,
     * for example "embedded_detect"; a string that matches no constant fails the whole parse.
     */
    @JsonSetter
    public void setIngressType(DeviceMappingIngressType ingressType) {
        this.ingressType = ingressType;
    }

    @JsonGetter
    public Integer getIngressSwitches() {
        return ingressSwitches;
    }

    @JsonSetter
    public void setIngressSwitches(Integer ingressSwitches) {
        this.ingressSwitches = ingressSwitches;
    }

    /**
     * Returns the stored set itself, not a copy, so a caller's changes alter this object;
     * getEmsParameters does the same for its map.
     */
    @JsonGetter
    public Set<IngressStatus> getSupportedIngressStatuses() {
        return supportedIngressStatuses;
    }

    @JsonSetter
    public void setSupportedIngressStatuses(Set<IngressStatus> supportedIngressStatuses) {
        this.supportedIngressStatuses = supportedIngressStatuses;
    }

    @JsonGetter
    public Map<String, String> getEmsParameters() {
        return emsParameters;
    }

    @JsonSetter
    public void setEmsParameters(Map<String, String> emsParameters) {
        this.emsParameters = emsParameters;
    }

    @JsonGetter
    public Boolean isConfigurationReadSupported() {
        // Gives false when the value is unset or null, so unlike the other Boolean getters this
        // one never returns null.
        return (configurationReadSupported == null) ? false : configurationReadSupported;
    }

    @JsonSetter
    public void setConfigurationReadSupported(Boolean configurationReadSupported) {
        this.configurationReadSupported = configurationReadSupported;
    }

    @JsonGetter
    public String getDllId() {
        return dllId;
    }

    @JsonSetter
    public void setDllId(String dllId) {
        this.dllId = dllId;
    }

    @JsonGetter
    public Boolean getUseAlarmText() {
        return useAlarmText;
    }

    @JsonSetter
    public void setUseAlarmText(Boolean useAlarmText) {
        this.useAlarmText = useAlarmText;
    }
}
