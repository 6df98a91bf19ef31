/*
 * Maps a numeric status code on the wire to a StatusMessage instance and back. format reads the
 * code from the start of the array with ByteHelper.getWord and looks it up through StatusMessage.
 * unformat packs a StatusMessage's getValue(), or a plain number or string, into wireFieldLength
 * bytes.
 */
package com.selvonix.tsemp.parser.format;

import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.utils.ByteHelper;

/**
 * The format of status values, which are mapped to StatusMessage instances.
 *
 */
public class StatusFormat extends Format {

    static final long serialVersionUID = -8516185853186673973L;

    public StatusFormat() {
        super();
    }

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {
        int index = ByteHelper.getWord(value, 0);
        return StatusMessage.getInstanceFromCodeValue(index);
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {

        if (value == null) {
            throw new IllegalArgumentException("Null data not allowed.");
        }

        // A zero or negative length is refused before any packing.
        if (wireFieldLength == null || wireFieldLength.intValue() <= 0) {
            throw new IllegalArgumentException("Cannot format values without wireFieldLength set.");
        }

        return packValueToArray(value, wireFieldLength);
    }

    private byte[] packValueToArray(Object value, int wireFieldLength){

        // StatusMessage is tested first, so a message object is written by its code value; the
        // other branches accept the same types as NumericFormat.
        if(value instanceof StatusMessage){
            return ByteHelper.packNumberToArray(((StatusMessage)value).getValue(), wireFieldLength);

        } else if(value instanceof String){
            return ByteHelper.packNumberToArray((String) value, wireFieldLength);

        } else if(value instanceof Long){
            return ByteHelper.packNumberToArray ((Long)value, wireFieldLength);

        } else if(value instanceof Byte){
            return ByteHelper.packNumberToArray((Byte)value, wireFieldLength);

        } else if(value instanceof Short){
            return ByteHelper.packNumberToArray((Short) value, wireFieldLength);

        }else if(value instanceof Integer){
            return ByteHelper.packNumberToArray((Integer) value, wireFieldLength);
        }

        // Types such as Double or Boolean end here.
        throw new IllegalArgumentException("Unsupported type. Cannot convert to bytes.");
    }
}
