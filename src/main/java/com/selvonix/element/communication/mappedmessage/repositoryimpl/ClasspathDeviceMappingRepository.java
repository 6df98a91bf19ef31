/*
 * Loads a device's mapping from a JSON resource on the classpath and parses it with
 * DeviceMappingParser. The stream is closed once parsing ends.
 */
package com.selvonix.element.communication.mappedmessage.repositoryimpl;

import com.selvonix.element.communication.mappedmessage.DeviceMapping;
import com.selvonix.element.communication.mappedmessage.DeviceMappingParser;
import com.selvonix.element.communication.mappedmessage.DeviceMappingRepository;

import java.io.IOException;
import java.io.InputStream;

public class ClasspathDeviceMappingRepository implements DeviceMappingRepository {
    
    private static final String pathPrefix = "/device_mappings/";
    
    @Override
    public DeviceMapping lookupDeviceMapping(String deviceName) throws IOException {
        // The leading slash makes the path absolute from the classpath root, so a device named "x"
        // resolves to /device_mappings/x.json regardless of this class's package.
        InputStream inputStream = getClass().getResourceAsStream(pathPrefix + deviceName + ".json");
        // getResourceAsStream returns null when no such resource exists, so an unknown device name
        // surfaces as IllegalArgumentException rather than IOException.
        if (inputStream == null) {
            throw new IllegalArgumentException("Mapping for a device named '" + deviceName + "' not found.");
        }
        try {
            return DeviceMappingParser.parseDeviceMapping(inputStream);
        } finally {
            inputStream.close();
        }
    }
    
}
