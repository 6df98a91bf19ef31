/*
 * Common settings of one passive item as bound from JSON: display flags, display name, default
 * value, and the names of a status source and an error source. getWarningLevel resolves those
 * names against a value map or a flag map and merges the two into one level. Subclasses supply the
 * option list.
 */
package com.selvonix.ace8android.definitions.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.util.Map;

public abstract class PassiveItemDefinition {

    @JsonIgnore
    private boolean readOnly = false;
    @JsonIgnore
    private boolean selectionOnly = false;
    @JsonIgnore
    private boolean hideName = false;
    @JsonIgnore
    private String displayName = null;
    @JsonIgnore
    private String defaultValue = null;
    @JsonIgnore
    private String statusParam = null;
    @JsonIgnore
    private String errorParam = null;

    @JsonGetter
    public boolean isReadOnly() {
        return readOnly;
    }

    @JsonSetter
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @JsonGetter
    public boolean isSelectionOnly() {
        return selectionOnly;
    }

    @JsonSetter
    public void setSelectionOnly(boolean selectionOnly) {
        this.selectionOnly = selectionOnly;
    }

    @JsonGetter
    public boolean isHideName() {
        return hideName;
    }

    @JsonSetter
    public void setHideName(boolean hideName) {
        this.hideName = hideName;
    }

    @JsonGetter
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns displayName cut at the first "??" marker.
     */
    @JsonIgnore
    public String getTrimmedDisplayName() {
        String name = displayName;
        if (displayName != null) {
            // For example, "Pressure??bar" gives "Pressure". A name without the marker, or a null
            // name, is returned unchanged.
            int i = displayName.indexOf("??");
            if (i != -1) {
                name = displayName.substring(0, i);
            }
        }
        return name;
    }

    @JsonSetter
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @JsonGetter
    public String getDefaultValue() {
        return defaultValue;
    }

    @JsonSetter
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }


    @JsonGetter
    public String getStatusParam() {
        return statusParam;
    }

    @JsonSetter
    public void setStatusParam(String statusParam) {
        this.statusParam = statusParam;
    }

    @JsonGetter
    public String getErrorParam() {
        return errorParam;
    }

    @JsonSetter
    public void setErrorParam(String errorParam) {

        this.errorParam = errorParam;
    }

    /**
     * Returns null when neither statusParam nor errorParam is set. A name containing FLAG_ is read
     * as a flag number, so "FLAG_12" asks FlagHelper about flag 12, and a non-numeric remainder
     * throws NumberFormatException. Any other name is looked up in valueMap and used only when the
     * value there is a WarningLevel.
     */
    @JsonIgnore
    public WarningLevel getWarningLevel(Map<String, Object> valueMap, FlagParser.FlagMap flagMap) {
        WarningLevel warningLevel = null;

        if (statusParam != null) {
            // With a status name set, the level starts at NO_WARNING_LEVEL, so a missing value, or
            // one of another type, leaves that level in place.
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
            //check flags
            if (statusParam.contains("FLAG_")) {
                int p = Integer.parseInt(statusParam.replace("FLAG_", ""));
                warningLevel = FlagHelper.getWarningLevel(flagMap, new int[]{p});
            } else if (valueMap != null) {
                Object value = valueMap.get(statusParam);
                if (value != null && value instanceof WarningLevel) {
                    warningLevel = (WarningLevel) value;
                }
            }
        }

        if (errorParam != null) {
            WarningLevel error = WarningLevel.DISABLED;
            //check flags
            if (errorParam.contains("FLAG_")) {
                int p = Integer.parseInt(errorParam.replace("FLAG_", ""));
                error = FlagHelper.getWarningLevel(flagMap, new int[]{p});
            } else if (valueMap != null) {
                Object value = valueMap.get(errorParam);
                if (value != null && value instanceof WarningLevel) {
                    error = (WarningLevel) value;
                }
            }

            // The error level counts only when its ordinal is below OK's. It then replaces the
            // status level if that is null or has a higher ordinal, so the result carries the
            // lower of the two ordinals.
            if (error != null && error.ordinal() < WarningLevel.OK.ordinal()) {
                if (warningLevel == null || warningLevel.ordinal() > error.ordinal()) {
                    warningLevel = error;
                }
            }

        }

        return warningLevel;
    }

    /**
     * Base items have no option list; subclasses override this.
     */
    @JsonIgnore
    public String[] getOptionArray() {
        return null;
    }
}
