/*
 * Maps a string to and from a field of exactly length bytes in the element character set. Encode
 * copies the string's bytes to the start of a zeroed array of that size, so shorter strings are
 * padded with zero bytes. Decode reads the same number of bytes, strips null characters by
 * default, and can cut the text to trimLength characters.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.element.communication.ElementCharacterSet;

import java.util.Arrays;
import java.util.Map;

public class FixedLengthStringType
    extends ValueType
{

    private static final long serialVersionUID = -5377828831738213822L;
    
    @JsonIgnore
    protected Integer length;
    @JsonIgnore
    protected Boolean removeNullCharacters = true;
    /**
     * Null or negative means no trimming.
     */
    @JsonIgnore
    protected Integer trimLength = null;

    /**
     * Unboxes length, so calling it before a length is set throws NullPointerException.
     */
    @JsonGetter
    public int getLength()
    {
        return length;
    }

    @JsonSetter
    public void setLength(int length)
    {
        this.length = length;
    }
    
    @JsonGetter
    public Boolean getRemoveNullCharacters()
    {
        return removeNullCharacters;
    }

    @JsonSetter
    public void setRemoveNullCharacters(Boolean removeNullCharacters)
    {
        this.removeNullCharacters = removeNullCharacters;
    }

    @JsonGetter
    public Integer getTrimLength()
    {
        return trimLength;
    }

    @JsonSetter
    public void setTrimLength(Integer trimLength)
    {
        this.trimLength = trimLength;
    }


    @Override
    public byte[] encode(String value)
        throws IllegalStateException
    {
        byte[] val = null;
        
        if ( length == null || length < 0 ) {
            throw new IllegalStateException("Invalid length specified.");
        }
        if ( value == null ) {
            throw new IllegalArgumentException("Null value not allowed.");
        }
        
        val = new byte[length];
        
        byte[] temp = value.getBytes(ElementCharacterSet.getElementCharset());
        if ( temp.length > length ) {
            throw new IllegalArgumentException("Too long string, does not fit the field length.");
        }
        // Example: length 4 and "ab" give the bytes a b 0 0 when each character is one byte;
        // longer text was rejected above.
        System.arraycopy(temp, 0, val, 0, temp.length);
        
        return val;
    }


    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
    {
        byte[] dst = null;
        
        if ( length == null || length < 0 ) {
            throw new IllegalStateException("Invalid length specified.");
        }
        if ( src.length - offset < length ) {
            throw new IllegalArgumentException("Not enough data.");
        }

        dst = Arrays.copyOfRange(src, offset, length + offset);
        
        String trimmed = new String(dst, ElementCharacterSet.getElementCharset());

        // The removal runs over the whole string, so null characters in the middle are dropped as
        // well as the padding.
        if ( removeNullCharacters != null && removeNullCharacters.booleanValue() ) {
            trimmed = trimmed.replace("\0", "");
        }
        if ( (trimLength != null) && (trimLength.intValue() >= 0) ) {
            // The substring is applied after null removal. If trimLength exceeds the remaining
            // string length, the string is kept whole.
            trimmed = trimmed.substring(0, Math.min(trimLength.intValue(), trimmed.length()));
        }

        if ( name == null ) {
            fields.put("value", trimmed);
        } else {
            fields.put(name, trimmed);
        }

        // Always consumes length bytes, whatever the length of the trimmed text.
        return length;
    }

}
