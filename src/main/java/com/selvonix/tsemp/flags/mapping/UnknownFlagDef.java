package com.selvonix.tsemp.flags.mapping;

import com.selvonix.tsemp.flags.FlagFieldType;

/**
 * Base object type for unknown flag definitions. Used to indicate that a flag exists but
 * the object mapping is not available.
 *
 */
public class UnknownFlagDef extends FlagDef {
    private static final long serialVersionUID = -1557194339744074723L;

    private final FlagFieldType flagClass;

    private final int flagIndex;

    /**
     * Constructor which can be used externally. Creates an unknown flag definition. The definition
     * has field type and index of the flag. Each index of the flag will be mapped as individual flag
     * definition object.
     * @param fieldType Applicable field type.
     * @param flagIndex Index of the flag inside the field.
     */
    public UnknownFlagDef(FlagFieldType fieldType, int flagIndex) {
        // Index 0 is allowed; only negative indices and a null type are rejected.
        if (fieldType == null || flagIndex < 0)
            throw new IllegalArgumentException("Parameter fieldType may not be null and index must not be negative.");
        this.flagClass = fieldType;
        this.flagIndex = flagIndex;

        // The code is built from type name and index, e.g. "BIOS_WARNING: 5", so each unknown flag
        // gets its own code.
        this.setCode(fieldType.name() + ": " + flagIndex);
        this.setDescription("Unknown flag - type: " + fieldType + ", index: " + flagIndex);
    }

    /**
     * Returns the flag field type (label).
     * @return Field type.
     */
    public FlagFieldType getFlagClass() {
        return flagClass;
    }

    /**
     * Flag index of the "unknown" flag.
     * @return The index.
     */
    public int getFlagIndex() {
        return flagIndex;
    }

    /**
     * Always true, which lets callers tell a fallback apart from a configured definition without
     * checking the class.
     */
    @Override
    public boolean isUnknownFlag() {
        return true;
    }
}
