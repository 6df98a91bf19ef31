package com.selvonix.tsemp.flags;

import com.selvonix.tsemp.flags.mapping.FlagDef;
import com.selvonix.tsemp.flags.mapping.FlagDefinitionRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The FlagField is a data container for binary flag fields.
 *
 */
public class FlagField {

    /**
     * The array is kept as passed, not copied, so changes made by the caller later show in
     * getSetFlags and getFlagBytes but not in hasFlags.
     */
    private final byte[] flagBytes;

    private FlagFieldType flagFieldType;

    private final boolean hasFlags;

    /**
     * The contructor may be used to instantiate this object.
     * @param flagBytes Bytes for a flag. May be null.
     * @param flagFieldType Type of the flag field. This value is optional.
     */
    public FlagField(byte[] flagBytes, FlagFieldType flagFieldType) {
        this.flagBytes = flagBytes;
        this.flagFieldType = flagFieldType;
        // hasFlags is worked out once here; an empty array or one holding only zero bytes gives
        // false, the same as null.
        if (flagBytes != null) {
            boolean hasFlags = false;
            for(byte b : flagBytes) {
                if (b != 0) {
                    hasFlags = true;
                    break;
                }
            }
            this.hasFlags = hasFlags;
        } else {
            hasFlags = false;
        }
    }

    /**
     * The contructor may be used to instantiate this object.
     * @param flagBytes Bytes for a flag. May be null.
     */
    public FlagField(byte[] flagBytes) {
        this(flagBytes, null);
    }

    /**
     * Searches through the bytes and finds all flags which are set.
     * To be more precise, this method returns indices of all flags which have bit set in the
     * field value.
     * @return Never null. List of indices of the flags which have 1 in the flag fields.
     */
    public List<Integer> getSetFlags() {
        List<Integer> flags = new ArrayList<>();
        if (flagBytes == null)
            return flags;
        byte b;
        // Bits are numbered from the least significant bit of the first byte; for bytes {0x01,
        // 0x82} the result is [0, 9, 15].
        for(int i = 0, length = flagBytes.length; i < length; i++) {
            b = flagBytes[i];

            for(int bi = 0; bi < 8; bi++)
                if ( (b & (0x01 << bi)) != 0 ) {
                    // Index is byte position times 8 plus bit position, so a field of n bytes
                    // yields indices 0 to 8n-1 in ascending order.
                    int mi = i * 8 + bi;
                    flags.add(Integer.valueOf(mi));
                }
        }
        return flags;
    }

    /**
     * Searches through the bytes and finds all flags which are set.
     * To be more precise, this method returns definitions of all flags which have bit set in the
     * field value.
     * @param typeName Type name of the unit. Same as reported by the unit in field properties.
     * @param repository Flag mapping information.
     * @return Never null. List of definitions of the flags which have 1 in the flag fields.
     */
    public List<FlagDef> getSetFlagDefs(String typeName, FlagDefinitionRepository repository) {
        if (typeName == null || repository == null)
            throw new IllegalArgumentException("Parameters typeName and flagMapper must not be null.");
        List<Integer> indices = this.getSetFlags();
        // getSetFlags never returns null, so this branch is not reached.
        if (indices == null)
            return new ArrayList<>();

        List<FlagDef> result = new ArrayList<>(indices.size());
        for(Integer i : indices) {
            // flagFieldType may still be null here if it was never set; that null is passed on to
            // the repository as it is.
            FlagDef def = repository.lookupFlagDefinition(flagFieldType, i.intValue(), typeName);
            result.add(def);
        }
        return result;
    }

    public FlagFieldType getFlagFieldType() {
        return flagFieldType;
    }

    public void setFlagFieldType(FlagFieldType flagFieldType) {
        this.flagFieldType = flagFieldType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (flagFieldType != null) {
            sb.append(flagFieldType.toString());
            sb.append(": ");
        }

        // Output looks like "BIOS_ALARM: 0, 9" or "[none]" when no bit is set, including for null
        // bytes.
        List<Integer> indices = getSetFlags();
        if (indices.size() == 0)
            sb.append("[none]");
        else {
            boolean first = true;
            for(Integer i : indices) {
                if (!first)
                    sb.append(", ");
                first = false;

                sb.append(String.valueOf(i));
            }
        }

        return sb.toString();
    }

    /**
     * Tells if one or more flags are set. (More precisely: if the flag bytes
     * are available and if one or more bits are set to 1.)
     * @return True if at least one bit is set in the bytes.
     */
    public boolean hasFlags() {
        return hasFlags;
    }

    /**
     * Returns flag bytes.
     * @return May be null.
     */
    public byte[] getFlagBytes() {
        return flagBytes;
    }

}
