/*
 * Loads the mapping file and then the device definition, and hands every message definition a
 * repository built from the two. parseFiles must run before the getters, which return null until
 * then. The static parseDeviceDefinition also works on its own with any stream. Both files are
 * read with the same strict Jackson settings.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a device definition and its mapping (constants) file, and initialises every message
 * definition with the repository they make together.
 */
public class DeviceDefinitionParser {

    private final File mDeviceDefinitionFile;
    private final File mMappingFile;
    private DeviceDefinition mDefinition;
    private MappingDefinition mMapping;

    public DeviceDefinitionParser(File deviceDefinitionFile, File mappingFile) {
        mDeviceDefinitionFile = deviceDefinitionFile;
        mMappingFile = mappingFile;
    }

    public void parseFiles() throws IOException {
        // The mapping is read first because the device parse needs it to build the repository.
        mMapping = createObjectMapper().readValue(mMappingFile, MappingDefinition.class);
        // try-with-resources closes the stream, also when parsing throws.
        try (InputStream inputStream = new FileInputStream(mDeviceDefinitionFile)) {
            mDefinition = parseDeviceDefinition(inputStream, mMapping);
        }
    }

    public DeviceDefinition getDefinition() {
        return mDefinition;
    }

    public MappingDefinition getMapping() {
        return mMapping;
    }

    /**
     * Reads a device definition; with a null mapping no constant can be looked up.
     */
    public static DeviceDefinition parseDeviceDefinition(InputStream inputStream, MappingDefinition mapping) throws IOException {
        DeviceDefinition definition = createObjectMapper().readValue(inputStream, DeviceDefinition.class);
        // With no message definitions, no repository is built. Otherwise all of the device's
        // messages share one repository.
        if (definition.getMessageDefinitions() != null) {
            ParametrizedMessageRepository repository = new ParametrizedMessageRepositoryImpl(mapping, definition);
            for (MessageDefinition messageDefinition : definition.getMessageDefinitions().values()) {
                messageDefinition.initialize(repository);
            }
        }
        return definition;
    }

    private static ObjectMapper createObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown properties make the parse fail, so a misspelt key raises an exception. Boolean
        // is-methods are not auto-detected as properties, and JSON comments are allowed.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
        objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        objectMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
        objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        return objectMapper;
    }
}
