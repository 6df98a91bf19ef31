/*
 * Holds one unit type's flag definitions as six maps keyed by bit index, one per flag field type,
 * with each ALARM type stored in the matching "Error" map. The maps are filled either through the
 * Jackson-annotated setters or through the add methods, and are read through the getters, as
 * FlagDefExtractor does when resolving a set bit. findSecondState follows a definition's
 * secondary-state reference to another definition inside this same set, so the referenced map must
 * be filled before it is called. Any map may be null until it is set or first added to.
 */
package com.selvonix.tsemp.flags.mapping;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.flags.FlagFieldType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container object for all flag definitions.
 */
public class FlagSetDefinitions implements Serializable {
    /**
     * Explicit version id for Java serialization; changing it makes previously serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = 7495637772615889346L;
    /**
     * Fields are hidden from Jackson; the annotated getters and setters below carry the JSON
     * properties instead.
     */
    @JsonIgnore
    protected String typeName;
    /**
     * Keyed by bit index within the field; read for BIOS_ALARM lookups.
     */
    @JsonIgnore
    protected Map<Integer, FlagDef> biosErrorFlags;
    @JsonIgnore
    protected Map<Integer, FlagDef> biosWarningFlags;
    @JsonIgnore
    protected Map<Integer, FlagDef> biosNotificationFlags;
    @JsonIgnore
    protected Map<Integer, FlagDef> applicationErrorFlags;
    @JsonIgnore
    protected Map<Integer, FlagDef> applicationWarningFlags;
    @JsonIgnore
    protected Map<Integer, FlagDef> applicationNotificationFlags;


    @JsonGetter
    public String getTypeName() {
        return typeName;
    }

    @JsonSetter
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @JsonGetter
    public Map<Integer, FlagDef> getBiosErrorFlags() {
        return biosErrorFlags;
    }

    /**
     * Replaces the whole map, including one built by the add methods; a null argument leaves this
     * type with no definitions at all.
     */
    @JsonSetter
    public void setBiosErrorFlags(Map<Integer, FlagDef> biosErrorFlags) {
        this.biosErrorFlags = biosErrorFlags;
    }

    @JsonGetter
    public Map<Integer, FlagDef> getBiosWarningFlags() {
        return biosWarningFlags;
    }

    @JsonSetter
    public void setBiosWarningFlags(Map<Integer, FlagDef> biosWarningFlags) {
        this.biosWarningFlags = biosWarningFlags;
    }

    @JsonGetter
    public Map<Integer, FlagDef> getBiosNotificationFlags() {
        return biosNotificationFlags;
    }

    @JsonSetter
    public void setBiosNotificationFlags(Map<Integer, FlagDef> biosNotificationFlags) {
        this.biosNotificationFlags = biosNotificationFlags;
    }

    @JsonGetter
    public Map<Integer, FlagDef> getApplicationErrorFlags() {
        return applicationErrorFlags;
    }

    @JsonSetter
    public void setApplicationErrorFlags(Map<Integer, FlagDef> applicationErrorFlags) {
        this.applicationErrorFlags = applicationErrorFlags;
    }

    @JsonGetter
    public Map<Integer, FlagDef> getApplicationWarningFlags() {
        return applicationWarningFlags;
    }

    @JsonSetter
    public void setApplicationWarningFlags(Map<Integer, FlagDef> applicationWarningFlags) {
        this.applicationWarningFlags = applicationWarningFlags;
    }

    @JsonGetter
    public Map<Integer, FlagDef> getApplicationNotificationFlags() {
        return applicationNotificationFlags;
    }

    @JsonSetter
    public void setApplicationNotificationFlags(Map<Integer, FlagDef> applicationNotificationFlags) {
        this.applicationNotificationFlags = applicationNotificationFlags;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Builder methods.
    @JsonIgnore
    public void addBiosErrorFlag(int index, FlagDef flagdef) {
        // Creates the map on first use, so a set built only through these methods needs no setter
        // calls; LinkedHashMap keeps the definitions in insertion order.
        if (biosErrorFlags == null)
            biosErrorFlags = new LinkedHashMap<Integer, FlagDef>();
        // put replaces any definition already stored at the same index, so adding index 5 twice
        // keeps only the second.
        biosErrorFlags.put(index, flagdef);
    }

    @JsonIgnore
    public void addBiosWarningFlag(int index, FlagDef flagdef) {
        if (biosWarningFlags == null)
            biosWarningFlags = new LinkedHashMap<Integer, FlagDef>();
        biosWarningFlags.put(index, flagdef);
    }

    @JsonIgnore
    public void addBiosNotificationFlag(int index, FlagDef flagdef) {
        if (biosNotificationFlags == null)
            biosNotificationFlags = new LinkedHashMap<Integer, FlagDef>();
        biosNotificationFlags.put(index, flagdef);
    }

    @JsonIgnore
    public void addApplicationErrorFlag(int index, FlagDef flagdef) {
        if (applicationErrorFlags == null)
            applicationErrorFlags = new LinkedHashMap<Integer, FlagDef>();
        applicationErrorFlags.put(index, flagdef);
    }

    @JsonIgnore
    public void addApplicationWarningFlag(int index, FlagDef flagdef) {
        if (applicationWarningFlags == null)
            applicationWarningFlags = new LinkedHashMap<Integer, FlagDef>();
        applicationWarningFlags.put(index, flagdef);
    }

    @JsonIgnore
    public void addApplicationNotificationFlag(int index, FlagDef flagdef) {
        if (applicationNotificationFlags == null)
            applicationNotificationFlags = new LinkedHashMap<Integer, FlagDef>();
        applicationNotificationFlags.put(index, flagdef);
    }

    /**
     * Uses the mapping object information for searching a secondary state from the mapping
     * object. Returns null if the flag does not have any secondary state defined. Otherwise
     * returns a secondary (related) flag definition object.
     * @param flagdef Flag definition which is the source of the search.
     * @return Related secondary flag definition object or null, if no secondary state is defined.
     * @throws IllegalStateException If the reference is incomplete or the referenced flag is not defined.
     */
    @JsonIgnore
    public FlagDef findSecondState(FlagDef flagdef) throws IllegalStateException {
        // A null definition has no reference to follow, so it returns null rather than throwing.
        if (flagdef == null)
            return null;
        FlagDefReference stateReference = flagdef.getSecondaryState();

        // No secondary state is a normal outcome, reported as null; only a reference that is
        // present but incomplete or unresolvable throws.
        if (stateReference == null)
            return null;

        // Get field type and index from reference object.
        FlagFieldType fieldType = stateReference.getFlagFieldType();
        // Both parts of the reference are required; a half-filled reference, for example from JSON
        // carrying only the index, is treated as a configuration error.
        if (fieldType == null)
            throw new IllegalStateException("Mandatory flag field type is not defined.");

        Integer index = stateReference.getFlagIndex();
        if (index == null)
            throw new IllegalStateException("Mandatory flag index field is not set.");

        // Use the information to query the related object.
        return findSecondaryFlagDef(fieldType, index);
    }

    /**
     * A map that was never filled is treated as empty, so a reference to a type whose map is
     * missing throws the IllegalStateException below.
     */
    private FlagDef findSecondaryFlagDef(FlagFieldType fieldType, Integer index) {
        FlagDef second = null;

        // Each field type reads its own map; for example, a reference to BIOS_WARNING index 3
        // reads getBiosWarningFlags().get(3). fieldType was checked non-null by the only caller,
        // so the switch never sees null.
        switch(fieldType) {
            case APPLICATION_ALARM:
                second = lookup(this.getApplicationErrorFlags(), index);
                break;
            case APPLICATION_NOTIFICATION:
                second = lookup(this.getApplicationNotificationFlags(), index);
                break;
            case APPLICATION_WARNING:
                second = lookup(this.getApplicationWarningFlags(), index);
                break;
            case BIOS_ALARM:
                second = lookup(this.getBiosErrorFlags(), index);
                break;
            case BIOS_NOTIFICATION:
                second = lookup(this.getBiosNotificationFlags(), index);
                break;
            case BIOS_WARNING:
                second = lookup(this.getBiosWarningFlags(), index);
                break;
        }

        // Reached when the map is null or lacks the index, so a dangling reference throws instead
        // of returning null, unlike a missing reference in findSecondState.
        if (second == null)
            throw new IllegalStateException("Secondary state not defined.");

        return second;
    }

    private static FlagDef lookup(Map<Integer, FlagDef> flags, Integer index) {
        // The boxed index is used as the map key directly; a null map yields null so the caller's
        // single check covers both cases.
        return flags == null ? null : flags.get(index);
    }
}
