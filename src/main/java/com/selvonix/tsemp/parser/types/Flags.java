/*
 * Decodes and encodes a FlagFieldSet as one length-prefixed flag field for each FlagFieldType
 * constant, in the enum's declaration order. Decode runs a Flag for each type over consecutive
 * fields, advancing by each field's length byte plus its bytes, and keeps only the fields that
 * carry flags. Encode writes every type and uses a zero length byte for any field that is missing.
 * Both directions therefore depend on the enum's order and count matching the byte layout.
 */
package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.flags.FlagField;
import com.selvonix.tsemp.flags.FlagFieldSet;
import com.selvonix.tsemp.flags.FlagFieldType;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class Flags
    extends ValueType
{

    private static final long serialVersionUID = 8496350615107027241L;

    @Override
    public byte[] encode(String value)
        throws IllegalStateException
    {
        throw new IllegalStateException("Method not supported.");
    }

    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
        throws IllegalStateException,
        IllegalArgumentException
    {
        // This check only covers the first six bytes; each field read later checks its own length
        // inside decodeFlagField.
        if ( src.length - offset < 6 ) {
            throw new IllegalArgumentException("Too few bytes left (" + (src.length - offset)
                + ") for flags. Need 6 bytes at least.");
        }

        FlagFieldType[] allFlagTypes = FlagFieldType.values();

        FlagFieldSet flagFields = new FlagFieldSet();

        int totalDecodedLength = 0;
        for (int i = 0; i < allFlagTypes.length; i++) {
            Flag flag = new Flag();
            flag.setFlagType(allFlagTypes[i].name());
            // The offset moves past each earlier field; for example, lengths 2 then 0 put the
            // second header 3 bytes in and the third header 4 bytes in.
            Pair<FlagField, Integer> pair = flag.decodeFlagField(src, offset + totalDecodedLength);
            FlagField field = pair.left;
            totalDecodedLength += pair.right;
            // Fields without flags are left out, so the set can hold fewer entries than there are
            // types; encode writes each missing one back as a zero length byte.
            if ( field.hasFlags() ) {
                flagFields.addFlagField(field);
            }
        }

        if ( name != null ) {
            fields.put(name, flagFields);
        } else {
            fields.put("value", flagFields);
        }

        return totalDecodedLength;
    }

    @Override
    public byte[] encode(Map<String, Object> fields, ParametrizedMessageRepository repo)
        throws IllegalStateException
    {
        if ( name != null ) {
            Object obj = fields.get(name);
            FlagFieldSet fset = null;
            try {
                // Casting null succeeds, so a missing entry gets past this cast and is caught by
                // the null check below.
                fset = (FlagFieldSet) obj;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException(
                    "Parameter named '" + name + "' is illegal type. Must be a FlagFieldSet.");
            }
            if ( obj == null ) {
                throw new IllegalArgumentException("Parameter named '" + name + "' must be defined.");
            }

            return convertFlagFieldsToBytes(fset);

        } else {
            // Without a name there is no field to read from; defaultValue and defaultConstant only
            // change the message.
            if ( defaultValue != null ) {
                throw new IllegalStateException("Cannot use JSON defined parameters with Flags -type.");
            } else if ( defaultConstant != null ) {
                throw new IllegalStateException(
                    "Cannot use JSON defined parameters with Flags -type.");
            } else {
                throw new IllegalStateException("Value for encoding cannot be determined.");
            }
        }
    }

    private byte[] convertFlagFieldsToBytes(FlagFieldSet flags)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            FlagFieldType[] flagTypes = FlagFieldType.values();
            for (FlagFieldType type : flagTypes) {
                FlagField field = flags.getFlagField(type);
                if ( field == null ) {
                    bos.write(0);
                } else {
                    byte[] fieldBytes = field.getFlagBytes();
                    if ( fieldBytes == null ) {
                        bos.write(0);
                    } else {
                        // The length byte keeps the low eight bits, which matches the 0 to 255
                        // range that decode reads with its 0xFF mask.
                        bos.write((byte) (fieldBytes.length & 0xFF));
                        bos.write(fieldBytes);
                    }
                }
            }
            bos.flush();
            bos.close();
        } catch (IOException io) {
            throw new IllegalStateException("Encoding of flags failed.", io);
        }

        return bos.toByteArray();
    }

}
