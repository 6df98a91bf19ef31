/*
 * Resolves a document name to the classpath resource /tsemp_messages/<name>.json and parses it
 * into a DeviceDefinition with DeviceDefinitionParser.
 */
package com.selvonix.tsemp.mappedmessage.repositoryimpl;

import com.selvonix.tsemp.mappedmessage.TsempMessageRepository;
import com.selvonix.tsemp.parser.DeviceDefinition;
import com.selvonix.tsemp.parser.DeviceDefinitionParser;

import java.io.IOException;
import java.io.InputStream;

public class ClasspathTsempMessageRepository implements TsempMessageRepository {
    private static final String pathPrefix = "/tsemp_messages/";

    @Override
    public DeviceDefinition lookupTsempMessage(String messageDocumentName)
            throws IOException {
        InputStream inputStream = getClass().getResourceAsStream(pathPrefix + messageDocumentName + ".json");
        // A missing resource gives null and is reported as IllegalArgumentException, not
        // IOException.
        if (inputStream == null) {
            throw new IllegalArgumentException("Mapping for a document named '" + messageDocumentName + "' not found.");
        }
        try {
            return DeviceDefinitionParser.parseDeviceDefinition(inputStream, null);
        } finally {
            // Closes the stream whether parsing returns or throws.
            inputStream.close();
        }
    }
}
