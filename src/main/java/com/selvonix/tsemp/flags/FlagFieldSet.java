package com.selvonix.tsemp.flags;

import com.selvonix.tsemp.flags.mapping.FlagDef;
import com.selvonix.tsemp.flags.mapping.FlagDefinitionRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a container for all flag fields of a unit.
 * Flag fields can be added and requested by using the
 * FlagFieldType enumeration.
 */
public class FlagFieldSet {

    /**
     * Keyed by type, so adding a second field of the same type replaces the first; iteration
     * follows insertion order, which toString relies on.
     */
    private final Map<FlagFieldType, FlagField> flagFields = new LinkedHashMap<>();

    public void addFlagField(FlagField flagField) {
        if(flagField.getFlagFieldType() == null)
            throw new IllegalArgumentException("Flag field type must be set in the FlagField parameter.");
        flagFields.put(flagField.getFlagFieldType(), flagField);
    }

    public FlagField getFlagField(FlagFieldType flagFieldType) {
        return flagFields.get(flagFieldType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FLAGS:");

        for(FlagField field : flagFields.values()) {
            sb.append("\n").append(field.toString());
        }

        return sb.toString();
    }

    /**
     * Converts all available flags to bytes.
     * Ensures that the order is always the same. This enables using the merge technique.
     * @return Never null.
     */
    public byte[] convertToBytes() {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // The output walks the enum order, not insertion order, so the same set of fields
            // always encodes to the same bytes whatever order they were added in.
            for (FlagFieldType fieldType : FlagFieldType.values()) {
                final FlagField flagField = this.getFlagField(fieldType);
                // Each type always takes at least one byte: a zero length byte when the field or
                // its bytes are absent. Six types give a minimum of six bytes.
                if (flagField == null) {
                    // Flag field length is set zero. Add no bytes.
                    os.write(0);
                } else {
                    byte[] bytes = flagField.getFlagBytes();
                    if (bytes == null)
                        // Flag field length is set zero. Add no bytes.
                        os.write(0);
                    else {
                        // Add the length.
                        os.write((byte) (bytes.length & 0xff));
                        // Add bytes.
                        os.write(bytes);
                    }
                }
            }
            os.flush();
            os.close();
        } catch (IOException e) {
            // ByteArrayOutputStream works in memory, so this is reached only if an IOException is
            // thrown anyway.
            throw new IllegalStateException("Encoding of flags failed.", e);
        }

        return os.toByteArray();
    }

    /**
     * Looks up all flag definitions marked in the flag fields. Uses the flag definition
     * objects from the repository.
     * @param typeName Type name of the unit which contains the flag.
     * @param repository Flag mapping repository which is used for looking up the flag information.
     * @return Map between flag class and the list of flag definitions. Never null.
     */
    public Map<FlagFieldType, List<FlagDef>> getFlagDefinitions(String typeName, FlagDefinitionRepository repository) {
        // Types with no field are left out of the map instead of getting an empty list;
        // getSetFlagDefs throws if typeName or repository is null.
        final Map<FlagFieldType, List<FlagDef>> flagMap = new LinkedHashMap<FlagFieldType, List<FlagDef>>();

        for(FlagFieldType ft : FlagFieldType.values()) {
            final FlagField ff = this.getFlagField(ft);
            if (ff != null)
                flagMap.put(ft, ff.getSetFlagDefs(typeName, repository));
        }

        return flagMap;
    }
}
