package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.flags.FlagFieldType;
import com.selvonix.tsemp.flags.mapping.FlagDef;
import com.selvonix.tsemp.flags.mapping.FlagDefExtractor;
import com.selvonix.tsemp.flags.mapping.FlagSetDefinitions;

import java.util.Map;

/**
 * Flag texts of one device: the flag set definitions together with the device's GUID and name.
 */
public class FlagDefinition extends FlagSetDefinitions {
    private static final long serialVersionUID = -6104787532921946152L;

    /**
     * The six flag fields, in the order they stand in a flags payload; the index is the field's
     * position there.
     */
    public enum FlagType {
        BIOS_ALARM, BIOS_WARNING, BIOS_NOTIFICATION,
        APPLICATION_ALARM, APPLICATION_WARNING, APPLICATION_NOTIFICATION;

        public int getIndex() {
            return ordinal();
        }

        /**
         * Returns null for a code that is no flag field.
         */
        public static FlagType getInstanceFromCodeValue(int code) {
            FlagType[] types = values();
            return code >= 0 && code < types.length ? types[code] : null;
        }
    }

    @JsonIgnore
    private String guid;
    @JsonIgnore
    private String deviceName;

    @JsonGetter
    public String getGuid() {
        return guid;
    }

    @JsonSetter
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @JsonGetter
    public String getDeviceName() {
        return deviceName;
    }

    @JsonSetter
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns the description of the flag, its code when it has no description, or null when the
     * flag is not defined.
     */
    @JsonIgnore
    public String descriptionForFlag(FlagType type, int index) {
        FlagDef flagDef = FlagDefExtractor.extractFlagDef(FlagFieldType.valueOf(type.name()), index, this);
        if (flagDef.isUnknownFlag()) {
            return null;
        }
        return flagDef.getDescription() != null ? flagDef.getDescription() : flagDef.getCode();
    }

    /**
     * True when no flag of any type is defined.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return isEmpty(biosErrorFlags) && isEmpty(biosWarningFlags) && isEmpty(biosNotificationFlags)
                && isEmpty(applicationErrorFlags) && isEmpty(applicationWarningFlags)
                && isEmpty(applicationNotificationFlags);
    }

    private static boolean isEmpty(Map<Integer, FlagDef> flags) {
        return flags == null || flags.isEmpty();
    }
}
