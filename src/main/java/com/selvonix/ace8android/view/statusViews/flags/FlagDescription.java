/*
 * Holds one displayable flag as a type code, bit number and text, and classifies it for list
 * diffing and coloring. Non-negative types are resolved through FlagDefinition.FlagType. Negative
 * types are internal: INTERNAL_OK is reserved for the OK state, and other negatives mirror an
 * application type by sign. isSame and isContentSame serve as the adapter's identity and content
 * checks, while getWarningLevel picks the row color level.
 */
package com.selvonix.ace8android.view.statusViews.flags;

import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.parser.FlagDefinition;

/**
 * Data class for handling flag display.
 */
class FlagDescription {

    /**
     * Parent groups returned by getParentType; they are compared only with each other, never with
     * flag type codes.
     */
    private static final int APPLICATION = 1;
    private static final int BIOS = 0;
    private static final int UNDEFINED = -1;
    private static final int INTERNAL = -2;

    /**
     * Negated ordinals of application types; getWarningLevel flips the sign back to classify them
     * like the matching application flag.
     */
    public static final int INTERNAL_ALARM = -FlagDefinition.FlagType.APPLICATION_ALARM.ordinal();
    public static final int INTERNAL_OK = -1;
    public static final int INTERNAL_WARNING = -FlagDefinition.FlagType.APPLICATION_WARNING.ordinal();
    public static final int INTERNAL_NOTIFICATION = -FlagDefinition.FlagType.APPLICATION_NOTIFICATION.ordinal();

    private final int flagType;
    private final int flagBit;
    private final String flagText;

    FlagDescription(int flagType, int flagBit, String flagText) {
        this.flagType = flagType;
        this.flagBit = flagBit;
        this.flagText = flagText;
    }

    int getFlagType() {
        return flagType;
    }

    int getFlagBit() {
        return flagBit;
    }

    String getFlagText() {
        return flagText;
    }


    /**
     * Compares only bit and the parent type of the flag types.
     * @param description FlagDescription to compare
     * @return true if parent types and bits are equal
     */
    public boolean isSame(FlagDescription description) {
        // For example, a BIOS alarm and a BIOS warning with equal bits count as the same item, so
        // a level change updates a row in place instead of replacing it.
        return getParentType(flagType) == getParentType(description.flagType)
                && this.flagBit == description.flagBit;
    }

    /**
     * Compares type and text.
     * @param description FlagDescription to compare
     * @return true if types and texts are equal
     */
    public boolean isContentSame(FlagDescription description) {
        return this.flagType == description.flagType && StringUtils.equals(flagText, description.flagText);
    }

    private static int getParentType(int flagType) {
        FlagDefinition.FlagType type = FlagDefinition.FlagType.getInstanceFromCodeValue(flagType);
        // Every negative code falls into one internal group, regardless of which internal constant
        // it is.
        if(flagType < 0) {
            return INTERNAL;
        }
        if(type == null) {
            return UNDEFINED;
        }
        switch(FlagDefinition.FlagType.getInstanceFromCodeValue(flagType)){
            case BIOS_ALARM:
            case BIOS_NOTIFICATION:
            case BIOS_WARNING:
                return BIOS;
            case APPLICATION_ALARM:
            case APPLICATION_NOTIFICATION:
            case APPLICATION_WARNING:
                return APPLICATION;
            default:
                break;
        }
        return UNDEFINED;
    }

    WarningLevel getWarningLevel() {
        return getWarningLevel(flagType);
    }

    private static WarningLevel getWarningLevel(int flagType) {
        FlagDefinition.FlagType type = FlagDefinition.FlagType.getInstanceFromCodeValue(flagType);
        // Codes that are neither negative nor known to FlagType keep NO_WARNING_LEVEL.
        WarningLevel warningLevel = WarningLevel.NO_WARNING_LEVEL;
        // Negative codes: INTERNAL_OK maps to OK, and any other value, for example
        // INTERNAL_WARNING, is negated and classified by the non-negative branch.
        if(flagType < 0) {
            if(flagType == FlagDescription.INTERNAL_OK) {
                warningLevel = WarningLevel.OK;
            } else {
                // Reverse the sign and parse from application flags
                warningLevel = getWarningLevel(-flagType);
            }
        }else if(type != null) {
            switch(type) {
                case APPLICATION_ALARM:
                case BIOS_ALARM:
                    warningLevel = WarningLevel.ERROR;
                    break;
                case APPLICATION_NOTIFICATION:
                case BIOS_NOTIFICATION:
                    warningLevel = WarningLevel.NOTIFICATION;
                    break;
                case APPLICATION_WARNING:
                case BIOS_WARNING:
                    warningLevel = WarningLevel.WARNING;
                    break;
                default:
                    warningLevel = WarningLevel.NO_WARNING_LEVEL;
                    break;
            }
        }
        return warningLevel;
    }
}
