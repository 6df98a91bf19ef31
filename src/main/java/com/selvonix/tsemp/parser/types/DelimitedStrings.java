/*
 * Encodes a configured list of string fields as one length-prefixed run of text, with each value
 * followed by a delimiter byte, and decodes such a run back into the field map by position. The
 * first byte holds the count of bytes after it, both when writing and when reading. The delimiter
 * and the field list are set from JSON and must be present before either call.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.element.communication.ElementCharacterSet;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelimitedStrings extends PayloadPartType {

    private static final long serialVersionUID = 8107440774418990995L;
	private static final Logger log = LoggerFactory.getLogger(DelimitedStrings.class);

    @JsonIgnore
    private String delimiter;
    @JsonIgnore
    private String[] fields;

    @Override
    public byte[] encode(Map<String, Object> payload, ParametrizedMessageRepository repo)
        throws IllegalStateException, IllegalArgumentException
    {
        if ( this.delimiter == null ) {
            throw new IllegalStateException("Delimter cannot be null.");
        }
        if ( this.fields == null ) {
            throw new IllegalStateException("Fields cannot be null.");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] delim = this.delimiter.getBytes(ElementCharacterSet.getElementCharset());
        byte delimiter = delim[0]; // only the first byte of the delimiter is written

        Map<String, String> values = null;
        try {
        	for (String fieldName : this.fields) {
                String value = (String)payload.get(fieldName);
                if ( value != null ) {
                    if (values == null) {
                        values = new HashMap<String, String>();
                    }
                    values.put(fieldName, value);
                }
            }
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Invalid argument for DelimtedStrings. Must be String.");
        }
        
        // When none of the fields is present, the output is a single zero length byte; decode
        // turns this into an empty string for the first field.
        if (values == null) {
            return new byte[] { 0 };
        }

        try {
            baos.write(0); // placeholder for the length byte
            for (String field : this.fields) {
                String value = values.get(field);
                // Null or empty values still get a delimiter written, so positions are preserved:
                // with fields a,b where only b is "x", ";x;" follows the length byte.
                if ( value != null && !value.isEmpty() ) {
                    baos.write(value.getBytes(ElementCharacterSet.getElementCharset()));
                }
                baos.write(delimiter);
            }
            
            baos.flush();
            baos.close();
        } catch (IOException e) {
            throw new IllegalStateException("Unknown error writing to ByteArrayOutputStream", e);
        }
        byte[] out = baos.toByteArray();
        // The length byte counts the text and delimiter bytes; with delimiter ";" and fields a,b
        // set to "x" and "yz", the output is 5 then x;yz; when each character is one byte. The
        // cast keeps only the low eight bits.
        out[0] = (byte) (out.length - 1);
        return out;
    }

    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
        throws IllegalStateException,
        IllegalArgumentException
    {
        if ( this.delimiter == null ) {
            throw new IllegalStateException("Delimter cannot be null.");
        }
        if ( this.fields == null ) {
            throw new IllegalStateException("Fields cannot be null.");
        }

        // Masking with 0xFF reads the length as 0 to 255 instead of a signed byte.
        int toRead = src[offset] & 0xFF;
        if ( toRead > src.length - offset - 1 ) {
            throw new IllegalArgumentException(
                "Not enough bytes to decode. Excepting: " + toRead +
                    " bytes but has" + (src.length - offset - 1 + " bytes left."));
        }

        String payload = new String(src, offset + 1, toRead, ElementCharacterSet.getElementCharset());

        // split treats the delimiter as a regular expression and drops trailing empty strings, so
        // the final delimiter written by encode adds no extra value, and empty values at the end
        // leave their fields unset.
        String[] values = payload.split(this.delimiter);

        // skipped starts at the value count and drops once for each stored value, so what is left
        // is the number of values beyond the configured fields; fewer values than fields leave the
        // remaining fields unset.
        int skipped = values.length;
        for (int i = 0; i < values.length && i < this.fields.length; i++) {
            fields.put(this.fields[i], values[i]);
            skipped--;
        }
        if (skipped != 0) {
            log.trace("Skipped {} fields from the end", skipped);
        }

        // Consumed bytes are the length byte plus the text it counts.
        return toRead + 1;
    }

	/**
	 * These accessors are private, so the delimiter and fields are set only through Jackson.
	 */
	@JsonGetter
    private String[] getFields() {
        return this.fields;
    }

    @JsonSetter
    private void setFields(String[] fields) {
        this.fields = fields;
    }

    @JsonGetter
    private String getDelimiter() {
        return this.delimiter;
    }

    @JsonSetter
    private void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
