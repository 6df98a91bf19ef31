/*
 * A Jackson deserializer that turns a JSON array of hex strings into one byte array. It converts
 * each string with StringTools.hexValueToBytes and appends the results in array order.
 */
package com.selvonix.ace8android.preference;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.selvonix.tsemp.utils.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteArrayDeserializer extends JsonDeserializer<byte[]> {

    private static final Logger logger = LoggerFactory.getLogger(ByteArrayDeserializer.class);

    @Override
    public byte[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        ByteArrayOutputStream outputStream = null;

        byte[] bytes = new byte[] {};

        outputStream = new ByteArrayOutputStream();

        // Only the first value read as a string array is used; any further values the iterator
        // could yield are ignored.
        Iterator<String[]> iterator =  p.readValuesAs(String[].class);

        if(iterator.hasNext()){
            String[] hexStrings = iterator.next();
            for(String hex : hexStrings){
                outputStream.write(StringTools.hexValueToBytes(hex));
            }
        }

        // When there are no strings, or they convert to no bytes, the preset empty array is
        // returned instead of null.
        if(outputStream.size() > 0){
            bytes = outputStream.toByteArray();
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            logger.debug("Exception when trying to close stream.", e);
        }

        return bytes;
    }
}
