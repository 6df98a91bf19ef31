package com.selvonix.element.communication.mappedmessage;

import java.io.IOException;

// Interface that provides device mapping definitions.
public interface DeviceMappingRepository {

	DeviceMapping lookupDeviceMapping(String deviceName) throws IOException;
}
