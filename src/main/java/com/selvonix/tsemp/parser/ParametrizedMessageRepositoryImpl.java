/*
 * Answers repository lookups from a mapping definition's constants and a device definition's
 * message definitions, returning null whenever a source, its map or the key is missing.
 */
package com.selvonix.tsemp.parser;

import java.io.Serializable;
import java.util.Map;

public class ParametrizedMessageRepositoryImpl implements ParametrizedMessageRepository, Serializable
{
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -7314112878820408048L;
	
	/**
	 * This field is transient, so after Java deserialization it is null and every constant lookup
	 * returns null.
	 */
	private transient MappingDefinition mappingDefinition;
	
	private DeviceDefinition deviceDefinition;

	public ParametrizedMessageRepositoryImpl(MappingDefinition mappingDefinition, DeviceDefinition deviceDefinition)
	{
		this.mappingDefinition = mappingDefinition;
		this.deviceDefinition = deviceDefinition;
	}

	@Override
	public String lookupConstant(String key)
	{
		if (mappingDefinition != null)
		{
			Map<String, String> mappings = mappingDefinition.getMappings();
			if (mappings != null)
			{
				return mappings.get(key);
			}
		}
		return null;
	}

	/**
	 * Uses the same null cascade as lookupConstant: no device definition or no map gives null.
	 */
	@Override
	public MessageDefinition lookupMessageDefinition(String key)
	{
		if (deviceDefinition != null)
		{
			Map<String, MessageDefinition> messageDefinitions = deviceDefinition.getMessageDefinitions();
			if (messageDefinitions != null)
			{
				return messageDefinitions.get(key);
			}
		}
		return null;
	}

}
