/*
 * Reads a big-endian integer of one to eight bytes into a long. It then renders the number as
 * decimal text or through a named StringTools formatting, optionally followed by a space and a
 * unit postfix. Signed reading sign-extends the 1, 2 and 4 byte widths, while other widths and
 * unsigned mode are zero-padded on the left. unformat goes the other way, handing the value to
 * ByteHelper by its Java type to pack into the wire length.
 */
package com.selvonix.tsemp.parser.format;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.utils.ByteHelper;
import com.selvonix.tsemp.utils.StringTools;

import java.nio.ByteBuffer;

/**
 * Can be used with all numeric types. Supports signed/unsigned parsing.
 *
 */
public class NumericFormat extends Format {

    private static final long serialVersionUID = -4810061566997319093L;

    /**
     * Unit text appended after a space, so value 12 with postfix "V" formats as "12 V".
     */
    @JsonIgnore
    protected String contentPostfix;
    /**
     * Name of a StringTools.StringFormatting constant; an unknown name makes format throw
     * IllegalStateException.
     */
    @JsonIgnore
    protected String valueStringFormatting;
    @JsonIgnore
    protected boolean unsigned = false;

    public NumericFormat() {

    }

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {
        String formattedValue;

        // Null, empty or over-8-byte input throws from byteArrayToLong.
        Long resVal = byteArrayToLong(value);
        formattedValue = resVal.toString();

        if (valueStringFormatting != null) {
            StringTools.StringFormatting format;
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which becomes null
                // here and then the state error below.
                format = StringTools.StringFormatting.valueOf(valueStringFormatting);
            } catch (IllegalArgumentException e) {
                format = null;
            }
            if (format != null) {
                formattedValue = StringTools.getFormattedString(resVal, format);
            } else {
                throw new IllegalStateException("Invalid formatting constant: '" + valueStringFormatting + "'.");
            }
        }

        return contentPostfix != null ? formattedValue + " " + contentPostfix : formattedValue;
    }

    public Long byteArrayToLong(byte[] value) {
        long resVal;

        // ByteBuffer reads big-endian by default.
        ByteBuffer buf = ByteBuffer.wrap(value);

        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("Null- or zero-length argument not allowed.");
        }
        if (value.length > 8) {
            throw new IllegalArgumentException("Invalid buffer. Expected no more than 8 bytes but got " + value.length + " bytes.");
        }

        // Signed reads of these widths keep the sign: {0xFF} gives -1 and {0xFF, 0xFE} gives -2.
        if (!unsigned && value.length == 1) {
            resVal = buf.get();
        } else if (!unsigned && value.length == 2) {
            resVal = buf.getShort();
        } else if (!unsigned && value.length == 4) {
            resVal = buf.getInt();
        } else if (value.length == 8) {
            resVal = buf.getLong();
        } else {
            /** Need to wrap to long if unusual lengths or when unsigned types */
            byte[] buffer = new byte[8];
            // Copying into the low end of a zeroed 8-byte buffer never sign-extends. Unsigned
            // {0xFF} gives 255, and signed 3-byte {0xFF, 0xFF, 0xFF} gives 16777215.
            System.arraycopy(value, 0, buffer, 8 - value.length, value.length);
            buf = ByteBuffer.wrap(buffer);
            resVal = buf.getLong();
        }

        return resVal;
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        if (value == null) {
            throw new IllegalArgumentException("Null data not allowed.");
        }

        if (wireFieldLength == null || wireFieldLength.intValue() <= 0) {
            throw new IllegalArgumentException("Cannot format values without wireFieldLength set.");
        }

        return packValueToArray(value, wireFieldLength);
    }

    private byte[] packValueToArray(Object value, int wireFieldLength) {
        // Only String, Long, Byte, Short and Integer are packed; a Double or other type is
        // rejected.
        if (value instanceof String) {
            return ByteHelper.packNumberToArray((String) value, wireFieldLength);
        } else if (value instanceof Long) {
            return ByteHelper.packNumberToArray(((Long) value).longValue(), wireFieldLength);
        } else if (value instanceof Byte) {
            return ByteHelper.packNumberToArray(((Byte) value).byteValue(), wireFieldLength);
        } else if (value instanceof Short) {
            return ByteHelper.packNumberToArray(((Short) value).shortValue(), wireFieldLength);
        } else if (value instanceof Integer) {
            return ByteHelper.packNumberToArray(((Integer) value).intValue(), wireFieldLength);
        }

        throw new IllegalArgumentException("Unsupported type. Cannot convert to bytes.");
    }

    @JsonGetter
    public String getContentPostfix() {
        return this.contentPostfix;
    }

    @JsonSetter
    public void setContentPostfix(String contentPostfix) {
        this.contentPostfix = contentPostfix;
    }

    @JsonGetter
    public String getValueStringFormatting() {
        return this.valueStringFormatting;
    }

    @JsonSetter
    public void setValueStringFormatting(String valueStringFormatting) {
        this.valueStringFormatting = valueStringFormatting;
    }

    @JsonGetter
    public boolean getUnsigned() {
        return this.unsigned;
    }

    @JsonSetter
    public void setUnsigned(boolean unsigned) {
        this.unsigned = unsigned;
    }
}
