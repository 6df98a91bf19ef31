package com.selvonix.tsemp.parser.format;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import java.io.Serializable;

/**
 * Definition of data type. Implementations for this abstract class are used for creating type specific data format for parsing EMP messages.
 *
 */
@JsonSubTypes({ @Type(name = "numeric", value = NumericFormat.class), @Type(name = "bitpattern", value = BitPatternFormat.class),
        @Type(name = "enum", value = EnumerationFormat.class), @Type(name = "status", value = StatusFormat.class), @Type(name = "scale",
        value = NumberScale.class), @Type(name = "ipv6", value = Ipv6AddressFormat.class), @Type(name = "mac", value = MacFormat.class), @Type(
        name = "string", value = StringFormat.class) })
@JsonTypeInfo(use = Id.NAME, include = As.PROPERTY, property = "type")
public abstract class Format implements Serializable {

    // Subtypes are chosen by the "type" property when read from JSON, as listed in the annotations
    // above.
    private static final long serialVersionUID = -9144582074529926580L;

    /**
     * Formats the given bytes of an EMP message.
     * @param value the raw bytes to format
     * @return Formatted data.
     * @throws IllegalStateException if this format object has not been configured properly
     * @throws IllegalArgumentException if the given bytes are not valid for this format
     */
    public abstract Object format(byte[] value) throws IllegalArgumentException, IllegalStateException;

    /**
     * Unformat this data back to the corresponding byte sequence.
     * @param value the formatted value to unformat
     * @param wireFieldLength Length of the resulting byte array
     * @return corresponding byte sequence from the given formatted value
     * @throws IllegalArgumentException if given formatted value is not a valid value
     * @throws IllegalStateException if this format object has not been configured properly
     */
    public abstract byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException;
}
