package com.selvonix.tsemp.flags.mapping.repositoryImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Flag definition repository implementation which uses the class loader resource streams to lookup definition files.
 */
public class ClassLoaderFlagDefRepository extends FlagDefRepositoryAdapter {

    private static final String pathPrefix = "/flag_definitions/";

    /**
     * Retrieves the input stream for the given device type by
     * looking up the stream from the class loader resources.
     *
     * @param deviceType device type for which to lookup flag definitions
     * @return input stream for the device type, or null if no such resource exists
     */
    @Override
    protected InputStream openInputStreamForType(String deviceType) throws IOException {
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to this class's package, so "ABC" resolves to /flag_definitions/ABC.json.
        final String loc = pathPrefix + deviceType + ".json";
        return getClass().getResourceAsStream(loc);
    }

}
