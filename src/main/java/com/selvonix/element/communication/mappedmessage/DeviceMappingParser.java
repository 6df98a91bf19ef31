/*
 * Static helper that reads one DeviceMapping from a JSON stream with a freshly configured Jackson
 * ObjectMapper on each call; the private constructor throws, so the class is never instantiated.
 */
package com.selvonix.element.communication.mappedmessage;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

// Utility class for parsing the DeviceMapping JSON files.
public class DeviceMappingParser {

	private DeviceMappingParser() {
		super();
		throw new IllegalStateException("No instances.");
	}

	public static DeviceMapping parseDeviceMapping(final InputStream deviceMappingStream) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		// Unknown top-level keys are absorbed by DeviceMapping's any-setter as message
		// definitions, but an unknown key inside _deviceTypeInfo fails the parse.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
		objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
		objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
		objectMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
		// Lets mapping files contain comments, which standard JSON rejects.
		objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		return objectMapper.readValue(deviceMappingStream, DeviceMapping.class);
	}
}
