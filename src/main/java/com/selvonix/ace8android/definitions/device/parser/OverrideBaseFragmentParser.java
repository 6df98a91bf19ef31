/*
 * Deserializes a JSON object into a BaseFragmentInfo whose info map holds each string-valued field
 * of that object, keyed by the lowercased field name. When the current token does not start a
 * structure, the map is empty.
 */
package com.selvonix.ace8android.definitions.device.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.selvonix.ace8android.definitions.device.BaseFragmentInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OverrideBaseFragmentParser extends JsonDeserializer<BaseFragmentInfo> {

    @Override
    public BaseFragmentInfo deserialize(JsonParser jp, DeserializationContext deserContext) throws IOException{
        String name = null;
        String value = null;
        Map<String, String> info = new HashMap<>();

        if (jp.getCurrentToken().isStructStart()) {
            while (true) {
                JsonToken t = jp.nextToken();
                // Any token other than a field name or string value is skipped along with its
                // children, so nested or non-string values are not stored.
                if (t == null || t.isStructEnd()) break;
                if (t == JsonToken.FIELD_NAME)
                    name = jp.getCurrentName();
                else if (t == JsonToken.VALUE_STRING)
                    value = jp.getValueAsString();
                else {
                    // skipChildren consumes a nested object or array whole, so its inner fields
                    // are not read as fields of this object. Clearing name stops a later string
                    // value from pairing with the skipped field.
                    jp.skipChildren();
                    name = null;
                    continue;
                }

                if (name != null && value != null) {
                    // Because keys are lowercased, fields differing only in case collide and the
                    // later one wins: {"A":"x","a":"y"} stores a→y.
                    info.put(name.toLowerCase(), value);
                    name = null;
                    value = null;
                }
            }
        }

        BaseFragmentInfo bfi = new BaseFragmentInfo();
        bfi.setInfo(info);
        return bfi;
    }
}
