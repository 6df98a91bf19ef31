/*
 * A part that only writes bytes: encode turns a hex string into bytes, and decode reads nothing
 * and returns 0. The hex string comes from the field map entry named by name when that entry is
 * present, otherwise from the configured value, and otherwise from the repository constant named
 * by constant.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.utils.StringTools;

import java.util.Map;

public class EncodeOnlyType
    extends PayloadPartType
    implements ConstantType
{

    @JsonIgnore
    private String value;
    @JsonIgnore
    private String constant;

    @JsonGetter
    public String getValue()
    {
        return value;
    }

    @JsonSetter
    public void setValue(String value)
    {
        this.value = value;
    }

    @SuppressWarnings("javadoc")
    @Override
    @JsonGetter
    public String getConstant()
    {
        return constant;
    }

    @SuppressWarnings("javadoc")
    @Override
    @JsonSetter
    public void setConstant(String constant)
    {
        this.constant = constant;
    }


    @Override
    public byte[] encode(Map<String, Object> fields, ParametrizedMessageRepository repo)
        throws IllegalStateException,
        IllegalArgumentException
    {
        String strValue = null;
        // A present map entry overrides both value and constant; a non-String entry makes the cast
        // throw ClassCastException.
        if ( name != null && fields != null && fields.get(name) != null ) {
            strValue = (String) fields.get(name);
        } else if ( value != null ) {
            strValue = value;
        } else if ( constant != null ) {
            strValue = repo.lookupConstant(constant);
        }

        // Reached when no source is configured, or when lookupConstant yields null for the
        // constant.
        if ( strValue == null ) {
            throw new IllegalArgumentException("Command value cannot be null");
        }

        return StringTools.hexValueToBytes(strValue);
    }


    /**
     * Do nothing, we do not need to decode anything here.
     */
    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
        throws IllegalStateException,
        IllegalArgumentException
    {
        return 0;
    }
}
