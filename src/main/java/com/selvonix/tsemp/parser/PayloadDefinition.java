/*
 * Describes a payload as an ordered list of parts and converts between a parameter map and bytes.
 * After initializeParameters binds a repository, one of two paths is used. Either a linked
 * SimplePayloadRoot, taken from the message definition named by messageType, handles encode,
 * decode and message type lookup, or the own parts are processed in list order. Parameter parts
 * never produce or consume bytes; during initialization they are gathered into the parameters map,
 * which encode merges under the caller's data.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.parser.types.Parameter;
import com.selvonix.tsemp.parser.types.PayloadPartType;
import com.selvonix.tsemp.parser.types.ValueType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadDefinition implements Serializable
{
	private static final long serialVersionUID = -4299905067063516753L;
	private static final Logger log = LoggerFactory.getLogger(PayloadDefinition.class);

	@JsonIgnore
	private String messageType;
	
	@JsonIgnore
	private List<PayloadPartType> payload;
	
	@JsonIgnore
	private FragmentationDef fragmentation;
	
	@JsonIgnore
	private ParametrizedMessageRepository repository;

	/**
	 * Filled by initializeParameters from Parameter parts; its values form the base that caller
	 * data overrides in encode.
	 */
	@JsonIgnore
	private Map<String, Object> parameters = new HashMap<>();
	
	/**
	 * Set only when the referenced definition's chosen root is a SimplePayloadRoot; when set, it
	 * takes over encoding, decoding and message type lookup.
	 */
	@JsonIgnore
	private SimplePayloadRoot parametrizedPayload = null;
	
	@JsonGetter
	public String getMessageType()
	{
		return messageType;
	}

	@JsonSetter
	public void setMessageType(String messageType)
	{
		this.messageType = messageType;
	}

	@JsonGetter
	public List<PayloadPartType> getPayload()
	{
		return payload;
	}
	
	@JsonSetter
	public void setPayload(List<PayloadPartType> payload)
	{
		this.payload = payload;
	}

	@JsonGetter
	public FragmentationDef getFragmentation()
	{
		return fragmentation;
	}

	@JsonSetter
	public void setFragmentation(FragmentationDef fragmentation)
	{
		this.fragmentation = fragmentation;
	}

	/**
	 * The repository must be non-null. forEncode picks the definition's request, otherwise its
	 * response. The fragmentation check runs last, so a request with fragmentation throws after
	 * its parameters and linked payload are already recorded.
	 */
	@JsonIgnore
	public void initializeParameters(ParametrizedMessageRepository repository, boolean forEncode)
	{
		this.repository = repository;
		MessageDefinition messageDefinition = repository.lookupMessageDefinition(messageType);
		if (messageDefinition != null)
		{
			PayloadRootType payloadRoot;
			if (forEncode)
			{
				payloadRoot = messageDefinition.getRequest();
			}
			else
			{
				payloadRoot = messageDefinition.getResponse();
			}
			if (payloadRoot instanceof SimplePayloadRoot)
			{
				parametrizedPayload = (SimplePayloadRoot) payloadRoot;
			}
		}
		if (payload != null)
		{
			for (PayloadPartType type: payload)
			{
				if (type instanceof Parameter)
				{
					Parameter parameter = (Parameter)type;
					parameter.addParameterToMap(parameters, repository);
				}
			}
		}
		if (fragmentation != null && forEncode)
		{
			throw new IllegalStateException("Fragmentation support not implemented for request messages.");
		}
	}

	@JsonIgnore
	public byte[] encode(Map<String, Object> data)
	{
		// Entries from data override parameters with the same key: with parameters {a=1, b=2} and
		// data {a=5}, the parts see {a=5, b=2}.
		Map<String, Object> combinedParameters = combineParameterMaps(data); 
		if (parametrizedPayload != null)
		{
			return parametrizedPayload.encode(combinedParameters);
		}
		if (payload == null)
		{
			throw new IllegalStateException("Payload definition is required for this type of message.");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			for (PayloadPartType type: payload)
			{
				if (type instanceof Parameter)
				{
					continue;
				}
				// Each part's bytes are appended in list order; the catch exists because
				// OutputStream.write(byte[]) declares IOException.
				baos.write(type.encode(combinedParameters, repository));
			}
			baos.flush();
			baos.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException("IO Exception writing to ByteArrayOutputStream.", e);
		}
		return baos.toByteArray();
	}

	@JsonIgnore
	private Map<String, Object> combineParameterMaps(Map<String, Object> data)
	{
		Map<String, Object> combinedParameters = new HashMap<>();
		if (parameters != null)
		{
			combinedParameters.putAll(parameters);
		}
		if (data != null)
		{
			combinedParameters.putAll(data);
		}
		return combinedParameters;
	}

	@JsonIgnore
	public Map<String, Object> decode(byte[] bytes)
	{
		Map<String, Object> result = new LinkedHashMap<>();
		if (parametrizedPayload != null)
		{
			return parametrizedPayload.decode(bytes);
		}
		if (payload == null)
		{
			throw new IllegalStateException("Payload definition is required for this type of message.");
		}
		// Tracks the read position, since each part's decode returns how many bytes it consumed:
		// parts taking 2 and 4 bytes leave index at 6 for the third part.
		int index = 0;
		for (PayloadPartType type: payload)
		{
			if (type instanceof Parameter)
			{
				continue;
			}
			try 
			{
				index += type.decode(result, bytes, index);
			}
			catch (IllegalArgumentException ex)
			{
				// are the pieces of the payload missing at the end,
				// which are also optional?
				if (type instanceof ValueType)
				{
					ValueType valueType = (ValueType)type;
					// Only a ValueType whose optional flag is exactly TRUE is skipped, and null
					// counts as not optional. A skipped part leaves index unchanged, so the next
					// part reads from the same position.
					if (Objects.equals(Boolean.TRUE, valueType.getOptional()))
					{
						log.info("Skipping optional response value '{}'", type.getName());
						continue;
					}
				}
				throw ex;
			}
		}
		// we could read all the payload parts, but there are still extra bytes
		if (index < bytes.length)
		{
			log.debug("Got extra bytes.");
		}
		return result;
	}

	@JsonIgnore
	public MessageType getEmsMessageType()
	{
		if (parametrizedPayload != null)
		{
			return parametrizedPayload.getEmsMessageType();
		}
		// The name is built by prefixing the message type, so a messageType of ABC is looked up as
		// MESSAGE_TYPE_ABC.
		MessageType result = MessageType.valueOf("MESSAGE_TYPE_" + messageType);
		if (result == null)
		{
			throw new IllegalStateException("Invalid message type - cannot convert " + messageType + " to a proper MessageType.");
		}
		return result;
	}
}
