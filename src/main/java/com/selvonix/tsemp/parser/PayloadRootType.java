/*
 * Shared base for JSON-bound payload roots, chosen by the type property as default, func or
 * masked, with SimplePayloadRoot used when the property is absent. A root may link to another root
 * named by its messageType. combineParameterMaps and combinePayloads walk that link recursively,
 * putting the linked root's parameters and parts ahead of its own. Subclasses build encode and
 * decode on these merged views once initializeParameters has bound the repository.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.parser.types.Parameter;
import com.selvonix.tsemp.parser.types.PayloadPartType;
import com.selvonix.tsemp.parser.types.PayloadType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonTypeInfo(use=Id.NAME, include=As.PROPERTY, property="type", defaultImpl=SimplePayloadRoot.class)
@JsonSubTypes({
	@Type(value=SimplePayloadRoot.class, name="default"),
	@Type(value=FunctionalPayloadRoot.class, name="func"), 
	@Type(value=MaskedPayloadRoot.class, name="masked")
})
public abstract class PayloadRootType implements PayloadRoot
{
	private static final long serialVersionUID = 1044194145820863270L;
	
	@JsonIgnore
	protected String type;
	
	@JsonIgnore
	protected String messageType;
	
	protected List<PayloadPartType> payload;
	
	@JsonIgnore
	private FragmentationDef fragmentation;
	
	@JsonIgnore
	protected ParametrizedMessageRepository repository;

	// Filled from Parameter parts by internalInitParameters; the map persists, so repeated
	// initialization writes into the same map.
	@JsonIgnore
	protected Map<String, Object> parameters = new HashMap<>();
	
	// The root this one builds on, set from the referenced message definition during
	// initializeParameters.
	@JsonIgnore
	protected PayloadRootType parametrizedPayload = null;
	
	@JsonGetter
	public String getType()
	{
		return type;
	}

	@JsonSetter
	public void setType(String type)
	{
		this.type = type;
	}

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
	
	@JsonGetter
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
	
	// The repository must be non-null. forEncode picks the definition's request, otherwise its
	// response, and the fragmentation check runs only after parameters are collected.
	@Override
	@JsonIgnore
	public void initializeParameters(ParametrizedMessageRepository repository, boolean forEncode)
	{
		this.repository = repository;
		MessageDefinition messageDefinition = repository.lookupMessageDefinition(messageType);
		if (messageDefinition != null)
		{
			parametrizedPayload = forEncode ? messageDefinition.getRequest() : messageDefinition.getResponse();
		}
		internalInitParameters(repository);
		if (fragmentation != null && forEncode)
		{
			throw new IllegalStateException("Fragmentation support not implemented for request messages.");
		}
	}

	// Walks only this root's own payload list, not the linked one's, so subclasses can reuse it
	// after choosing their own link.
	protected void internalInitParameters(ParametrizedMessageRepository repository)
	{
		if (getPayload() != null)
		{
			for (PayloadType type: getPayload())
			{
				if (type instanceof Parameter)
				{
					Parameter parameter = (Parameter)type;
					parameter.addParameterToMap(parameters, repository);
				}
			}
		}
	}

	// Later putAll calls win, so precedence rises from the linked chain, to own parameters, to
	// data: if the link has x=1, this root x=2 and data x=3, the result holds x=3. The recursive
	// call passes null so that only stored parameters come back from the link.
	@JsonIgnore
	protected Map<String, Object> combineParameterMaps(Map<String, Object> data)
	{
		Map<String, Object> combinedParameters = new HashMap<>();
		if (parametrizedPayload != null)
		{
			combinedParameters.putAll(parametrizedPayload.combineParameterMaps(null));
		}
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

	// Linked parts come first, recursively, then own parts: a link with [A, B] and own parts [C]
	// give [A, B, C]. It throws only when there is neither a link nor an own payload.
	@JsonIgnore
	protected List<PayloadPartType> combinePayloads()
	{
		List<PayloadPartType> result = new ArrayList<>();
		if (parametrizedPayload != null)
		{
			result.addAll(parametrizedPayload.combinePayloads());
		}
		else if (payload == null)
		{
			throw new IllegalStateException("Payload definition is required for this type of message.");
		}
		if (payload != null)
		{
			result.addAll(payload);
		}
		return result;
	}

	@Override
	@JsonIgnore
	public MessageType getEmsMessageType()
	{
		if (parametrizedPayload != null)
		{
			return parametrizedPayload.getEmsMessageType();
		}
		// Used only when no link exists; a messageType of ABC is looked up as MESSAGE_TYPE_ABC.
		MessageType result = MessageType.valueOf("MESSAGE_TYPE_" + messageType);
		if (result == null)
		{
			throw new IllegalStateException("Invalid message type - cannot convert " + messageType + " to a proper MessageType.");
		}
		return result;
	}

	@Override
	@JsonIgnore
	public abstract Map<String, Object> decode(byte[] bytes);

	@Override
	@JsonIgnore
	public abstract byte[] encode(Map<String, Object> data);
}
