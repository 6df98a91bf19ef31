/*
 * Turns each byte of a field into its own reading multiplied by scaleFactor, returning a double
 * array the same length as the input. Bytes are read as signed or unsigned as the unsigned flag
 * says. unformat checks that the value is not null and the wire length is positive, and returns an
 * array of that length.
 */
package com.selvonix.tsemp.parser.format;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Can be used with any numeric values. Scales each value received by given scale factor.
 *
 */
public class NumberScale extends Format {

    private static final long serialVersionUID = 6644143673325452439L;

    /**
     * The default of 1.0 leaves readings unchanged.
     */
    @JsonIgnore
    protected double scaleFactor = 1.0;
    @JsonIgnore
    protected boolean unsigned = false;

    public NumberScale() {
    }

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("Null- or zero-length argument not allowed.");
        }
        double[] res = new double[value.length];

        try {
            for (int i = 0; i < value.length; i++) {
                // The check compares the raw byte, so it applies in signed and unsigned mode alike
                // and yields 0 rather than a scaled value.
                if (value[i] == (byte) 0xFF) {
                    /** 0xff signifies that the value reading is not available */
                    res[i] = 0;
                } else {
                    // With scaleFactor 0.5, byte 0xC8 gives 100.0 when unsigned and -28.0 when
                    // signed. 0xFF never gets here, so unsigned readings stop at 254.
                    int val = unsigned ? 0xff & value[i] : value[i];
                    res[i] = (short) val * scaleFactor;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return res;
    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        if (value == null) {
            throw new IllegalArgumentException("Null data not allowed.");
        }

        if (wireFieldLength == null || wireFieldLength.intValue() <= 0) {
            throw new IllegalArgumentException("Cannot format values without wireFieldLength set.");
        }

        // Value encoding is not implemented; a zero-filled array is returned.
        return new byte[wireFieldLength.intValue()];
    }

    @JsonGetter
    public double getScaleFactor() {
        return this.scaleFactor;
    }

    @JsonSetter
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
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
