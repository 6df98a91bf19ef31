package com.selvonix.tsemp.flags.mapping;

import com.selvonix.tsemp.flags.FlagFieldType;

import java.util.Map;

/**
 * Static helpers only; the private constructor throws even when reached through reflection.
 */
public final class FlagDefExtractor {

    private FlagDefExtractor() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * Return flag definition for specific flag field and index. Returns always an object. If the definition
     * is not available, method returns unknown flag definition object.
     * @param flagClass Applicable field type.
     * @param flagIndex Index of the flag inside the field.
     * @param flagDefSet Source object for flag information. Never null.
     * @return Flag definition object. Never null.
     */
    public static final FlagDef extractFlagDef(FlagFieldType flagClass, int flagIndex, FlagSetDefinitions flagDefSet) {
        // A null flagClass makes the switch throw NullPointerException before the default branch
        // is reached.
        switch(flagClass) {
            case BIOS_ALARM:
                return extractFlagDefObject(flagDefSet.getBiosErrorFlags(), flagIndex, flagClass);
            case BIOS_WARNING:
                return extractFlagDefObject(flagDefSet.getBiosWarningFlags(), flagIndex, flagClass);
            case BIOS_NOTIFICATION:
                return extractFlagDefObject(flagDefSet.getBiosNotificationFlags(), flagIndex, flagClass);
            case APPLICATION_ALARM:
                return extractFlagDefObject(flagDefSet.getApplicationErrorFlags(), flagIndex, flagClass);
            case APPLICATION_WARNING:
                return extractFlagDefObject(flagDefSet.getApplicationWarningFlags(), flagIndex, flagClass);
            case APPLICATION_NOTIFICATION:
                return extractFlagDefObject(flagDefSet.getApplicationNotificationFlags(), flagIndex, flagClass);
            default:
                throw new IllegalArgumentException("Unsupported field type: " + flagClass);
        }
    }

    /**
     * Internal method that tries to extract the flag definition from the flag field and flag index
     * supplied by the user. If there is a object in the indicated source satisfying the requirements,
     * the object is returned. Otherwise the method returns an "unknown" flag definition.
     * @param sourceMap Source map. May be null.
     * @param flagIndex Index of the flag.
     * @param flagClass Flag field type.
     * @return Returns always an object.
     */
    private static final FlagDef extractFlagDefObject(Map<Integer, FlagDef> sourceMap, int flagIndex, FlagFieldType flagClass) {
        final FlagDef flagdef;

        // A missing map for the type and a missing index both end in an UnknownFlagDef, so callers
        // never get null.
        if (sourceMap != null)
            // Flag def configuration exist.
            flagdef = sourceMap.get(flagIndex);
        else 
            flagdef = null;
        
        if (flagdef != null)
            return flagdef;

        // Return an unkown flag def.
        else
            return new UnknownFlagDef(flagClass, flagIndex);
    }
}
