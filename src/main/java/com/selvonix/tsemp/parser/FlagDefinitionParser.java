/*
 * Turns a flag specification JSON file into a list of FlagDefinition objects. parseFile must run
 * before getDefinitions has a result, and each call replaces the earlier list.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a flag specification file: one {@link FlagDefinition} or an array of them.
 */
public class FlagDefinitionParser {

    private final File mFlagDefinitionFile;
    private ArrayList<FlagDefinition> mDefinitions;

    public FlagDefinitionParser(File flagDefinitionFile) {
        mFlagDefinitionFile = flagDefinitionFile;
    }

    public void parseFile() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // These are the same strict settings as in DeviceDefinitionParser: unknown keys fail,
        // is-getters are ignored and comments are allowed.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        // A file holding a single object is read as a list of one, so both forms give the same
        // result.
        objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
        objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        objectMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        // The anonymous TypeReference keeps the generic element type, so Jackson builds
        // FlagDefinition objects rather than maps.
        mDefinitions = objectMapper.readValue(mFlagDefinitionFile, new TypeReference<ArrayList<FlagDefinition>>() { });
    }

    /**
     * Returns null until parseFile has run.
     */
    public ArrayList<FlagDefinition> getDefinitions() {
        return mDefinitions;
    }
}
