package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.utils.StringTools;

import java.util.Map;

/**
 * Mainly targeted for construction of Payload parts with types set as this and
 * use of attribute name. The name of the attribute could be e.g. handler or
 * property name that could be used with the decoded payload content.
 */
public class DecodeOnlyType
    extends PayloadPartType
{

    /**
     * Required for decoding. A null length makes decode throw.
     */
    @JsonIgnore
    private Integer length;


    @JsonGetter
    public Integer getLength()
    {
        return length;
    }

    @JsonSetter
    public void setLength(Integer length)
    {
        this.length = length;
    }

    /**
     * Encode not supported. Always return empty array.
     */
    @Override
    public byte[] encode(Map<String, Object> fields, ParametrizedMessageRepository repo)
        throws IllegalStateException,
        IllegalArgumentException
    {
        return new byte[0];
    }

    /**
     * Method returns as many bytes as defined with the length parameter. If data
     * array contains fewer bytes than given length, result will end in exception.
     */
    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
        throws IllegalStateException,
        IllegalArgumentException
    {
        if ( length == null ) {
            throw new IllegalStateException("DecodeOnlyType length not set");
        }
        // The bounds check comes before the copy, so too short input gives IllegalStateException
        // rather than an index error.
        if ( src.length - offset < length ) {
            throw new IllegalStateException("Not enough bytes");
        }
        byte[] bytes = new byte[length];

        System.arraycopy(src, offset, bytes, 0, length);

        // Stores the raw bytes as a hex string under the name, or under "value" when no name is
        // set.
        if ( name != null ) {
            fields.put(name, StringTools.bytesToHexValue(bytes));
        } else {
            fields.put("value", StringTools.bytesToHexValue(bytes));
        }

        // A length of 0 is allowed: it stores an empty hex value and consumes nothing.
        return length;
    }

}
