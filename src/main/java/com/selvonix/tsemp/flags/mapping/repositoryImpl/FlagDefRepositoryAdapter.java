/*
 * Resolves flag definitions for a device type by asking a subclass for a JSON stream, parsing it
 * with Jackson into FlagSetDefinitions, and then extracting one definition by field type and
 * index. lookupFlagDefinition calls lookupFlagDefinitions, which calls openInputStreamForType.
 * Nothing is cached, so every lookup reopens and reparses the stream.
 */
package com.selvonix.tsemp.flags.mapping.repositoryImpl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.tsemp.flags.FlagFieldType;
import com.selvonix.tsemp.flags.mapping.FlagDef;
import com.selvonix.tsemp.flags.mapping.FlagDefExtractor;
import com.selvonix.tsemp.flags.mapping.FlagDefinitionRepository;
import com.selvonix.tsemp.flags.mapping.FlagSetDefinitions;
import com.selvonix.tsemp.flags.mapping.UnknownFlagDef;

import java.io.IOException;
import java.io.InputStream;

/**
 * Basic helper class which implements integration given input stream repositories.
 */
public abstract class FlagDefRepositoryAdapter implements FlagDefinitionRepository {

    @Override
    public FlagDef lookupFlagDefinition(FlagFieldType flagType, int flagIndex, String deviceType)
            throws IllegalArgumentException, IllegalStateException {

        final FlagSetDefinitions flagSetDefinitions = lookupFlagDefinitions(deviceType);

        if (flagSetDefinitions == null) {
            // A missing or empty definitions stream gives a placeholder definition, not null.
            return new UnknownFlagDef(flagType, flagIndex);
        }

        FlagDef fd = FlagDefExtractor.extractFlagDef(flagType, flagIndex, flagSetDefinitions);

        // The extractor's null result, meaning no entry for this type and index, is also mapped to
        // UnknownFlagDef.
        return (fd == null ? new UnknownFlagDef(flagType, flagIndex) : fd);
    }

    @Override
    public FlagSetDefinitions lookupFlagDefinitions(String deviceType) throws IllegalStateException {

        InputStream inputStream = null;
        try {
            inputStream = openInputStreamForType(deviceType);

            // A null stream or one reporting no available bytes is treated as no definitions for
            // the device.
            if (inputStream == null || inputStream.available() <= 0) {
                return null;
            }

            ObjectMapper objectMapper = new ObjectMapper();

            // Unknown JSON properties make parsing fail; Jackson's exceptions are IOExceptions, so
            // they surface as the IllegalStateException below.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
            objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
            objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
            objectMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
            //This allows the definitions files to use // as comments.
            objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

            return objectMapper.readValue(inputStream, FlagSetDefinitions.class);

        } catch (IOException ioe) {
            throw new IllegalStateException("Cannot read JSON definitions for device '" + deviceType + "'.", ioe);
        } finally {
            // The stream is closed on success, on the early null return and on failure; a close
            // error is dropped so it cannot replace the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    /* Ignore Exception */
                }
            }
        }
    }

    /**
     * Returning null means the device type has no definitions.
     */
    protected abstract InputStream openInputStreamForType(String deviceType) throws IOException;

}
