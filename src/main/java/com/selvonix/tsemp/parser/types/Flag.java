package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.flags.FlagField;
import com.selvonix.tsemp.flags.FlagFieldType;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.utils.Pair;

import java.util.Arrays;
import java.util.Map;

public class Flag extends ValueType
{
    private static final long serialVersionUID = -4833621823451363594L;
    protected String flagType;


    public String getFlagType()
    {
        return flagType;
    }

    public void setFlagType(String flagType)
    {
        this.flagType = flagType;
    }


    @Override
    public byte[] encode(String value) throws IllegalStateException
    {
        throw new IllegalStateException("Method not supported.");
    }

    /**
     * A missing field encodes to nothing; a present one is its length byte and then its flag
     * bytes, the layout that decode reads.
     */
    @Override
    public byte[] encode(Map<String, Object> fields, ParametrizedMessageRepository repo)
        throws IllegalStateException
    {
        if ( name == null ) {
            throw new IllegalStateException("Flag parameter must be defined.");
        }
        
        Object flagField = fields.get(name);
        if ( flagField == null ) {
            return new byte[0];
        }
        try {
            byte[] flagBytes = ((FlagField)flagField).getFlagBytes();
            byte[] encoded = new byte[flagBytes.length + 1];
            encoded[0] = (byte) flagBytes.length;
            System.arraycopy(flagBytes, 0, encoded, 1, flagBytes.length);
            return encoded;
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Illegal argument in map. Must be a FlagField.");
        }
    }


    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
        throws IllegalStateException,
        IllegalArgumentException
    {
        Pair<FlagField,Integer> flag = decodeFlagField(src, offset);
        FlagField field = flag.left;
        
        if ( name != null ) {
            fields.put(name, field);
        } else {
            fields.put("value", field);
        }
        
        return flag.right;
    }

    /**
     * @param src array containing the flag header.
     * @param offset offset in the array to start parsing the header.
     * @return a Pair of objects where left object is the FlagField created from the header defined by the array 
     * parameters and right object is the length of the flag in the byte buffer argument
     * @throws IllegalArgumentException if the source array is too small
     */
    public Pair<FlagField, Integer> decodeFlagField(byte[] src, int offset)
        throws IllegalArgumentException
    {
        // The layout is one unsigned length byte followed by that many flag bytes. A length of 0
        // gives an empty field and consumes 1 byte.
        if ( (src.length - offset) < 1 ) {
            throw new IllegalArgumentException(
                "Decoding needs at least one byte, but no bytes left in the src array.");
        }
        
        FlagFieldType type = null;
        // A flag type name that is not in FlagFieldType is rejected. A null flag type leaves the
        // field untyped.
        if ( flagType != null ) {
            try {
                type = FlagFieldType.valueOf(flagType);
            } catch (IllegalArgumentException iarg) {
                throw new IllegalArgumentException(
                    "Invalid flag type.", iarg);
            }
        }
        int flagLength = src[offset] & 0xff;
        
        if ( src.length < flagLength + 1 + offset ) {
            throw new IllegalArgumentException(
                "Decoding needs " + flagLength + " bytes, " + (src.length - offset - 1) + " bytes left in src array.");
        }
        byte[] flagFieldBytes = Arrays.copyOfRange(src, 1 + offset, flagLength + 1 + offset);
        FlagField field = new FlagField(flagFieldBytes);
        field.setFlagFieldType(type);
        
        // The consumed byte count includes the length byte, for example a length of 3 consumes 4
        // bytes.
        return new Pair<FlagField, Integer>(field, flagLength + 1);
    }


}
