/*
 * Joins several already-decoded hex-string fields into one byte array and decodes that array with
 * a nested result type, writing the output back into the same field map. Decode reads nothing from
 * src and returns 0, so it only works after the parts that produced the combined fields have been
 * decoded into the map. Encoding is not supported.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.utils.StringTools;

import java.util.List;
import java.util.Map;

public class CombinerType
    extends ValueType
{

    private static final long serialVersionUID = -5704945489989782184L;

    @JsonIgnore
    private List<String> combineFields;
    @JsonIgnore
    private PayloadPartType resultType;
    
    @Override
    public byte[] encode(String value) throws IllegalStateException
    {
        throw new IllegalStateException("Method not supported.");
    }

    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset) throws IllegalStateException,
        IllegalArgumentException
    {
        if ( resultType == null ) {
            throw new IllegalStateException("Result type must be defined for formatting data.");
        }
        if ( combineFields == null || combineFields.isEmpty() ) {
            throw new IllegalStateException("At least one combine field must be defined");
        }
        
        // The first value keeps its "0x" prefix and each later value has its prefix stripped; for
        // example "0x0102" then "0x03" gives "0x010203", the bytes 01 02 03.
        String combined = null;
        for ( String field : combineFields ) {
            try {
                // A non-String value makes this cast throw ClassCastException, which the catch
                // below rethrows as IllegalArgumentException.
                String fieldValue = (String) fields.get(field);
                if ( fieldValue == null ) {
                    throw new IllegalArgumentException("Field '" + field + "' was to be combined but it was null.");
                }
                if ( !fieldValue.startsWith("0x") ) {
                    throw new IllegalArgumentException("Field '" + field + "' must be bytes formatted as hex string.");
                }
                
                if ( combined == null ) {
                    combined = fieldValue;
                } else {
                    combined = combined + fieldValue.substring(2);
                }
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException(
                    "Field '" + field + "' must be bytes formatted as hex string.", cce);
            }
        }
        
        byte[] bytes = StringTools.hexValueToBytes(combined);
        if ( name != null ) {
            // Sets the name on the shared resultType object itself, so its output is stored under
            // this part's key, and the name stays set for later calls.
            resultType.setName(name);
        }
        resultType.decode(fields, bytes, 0);
        
        // Returns 0 because the decoded bytes came from the field map, not from src, so the
        // caller's offset must not move.
        return 0;
    }

    @JsonGetter
    public List<String> getCombineFields()
    {
        return combineFields;
    }

    @JsonSetter
    public void setCombineFields(List<String> fields)
    {
        this.combineFields = fields;
    }

    @JsonGetter
    public PayloadPartType getResultType()
    {
        return resultType;
    }

    @JsonSetter
    public void setResultType(PayloadPartType resultType)
    {
        this.resultType = resultType;
    }
    
    

}
