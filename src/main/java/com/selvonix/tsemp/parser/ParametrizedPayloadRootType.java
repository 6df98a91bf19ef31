/*
 * Base for parametrized payload roots, which JSON restricts to the func and masked subtypes and
 * which carry a write flag. Initialization links a root to the parametrized request of the message
 * definition named by its message type and collects its Parameter parts. initConstants then fills
 * each value part's module and parameter from named constants.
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
import com.selvonix.tsemp.parser.types.PayloadPartType;
import com.selvonix.tsemp.parser.types.ValueType;

@JsonTypeInfo(use=Id.NAME, include=As.PROPERTY, property="type")
@JsonSubTypes({@Type(value=FunctionalPayloadRoot.class, name="func"), @Type(value=MaskedPayloadRoot.class, name="masked")})
public abstract class ParametrizedPayloadRootType extends PayloadRootType
{

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -5800228333924464946L;

	@JsonIgnore
	protected boolean write = false;
	
	@JsonGetter
	public boolean isWrite()
	{
		return write;
	}
	
	@JsonSetter
	public void setWrite(boolean write)
	{
		this.write = write;
	}

	// forEncode is not consulted here: the linked payload is always the referenced definition's
	// parametrized request, and no fragmentation check runs. If no definition matches,
	// parametrizedPayload keeps its previous value.
	@Override
	@JsonIgnore
	public void initializeParameters(ParametrizedMessageRepository repository, boolean forEncode)
	{
		this.repository = repository;
		MessageDefinition messageDefinition = repository.lookupMessageDefinition(messageType);
		if (messageDefinition != null)
		{
			parametrizedPayload = messageDefinition.getParametrizedRequest();
		}
		internalInitParameters(repository);
	}
	
	// Fills a module or parameter only when it is still null and has a constant name; a lookup
	// miss stores null. The payload list must be set, because it is iterated without a check.
	@JsonIgnore
	public void initConstants(ParametrizedMessageRepository repository)
	{
		for (PayloadPartType partType : payload)
		{
			if (partType instanceof ValueType)
			{
				ValueType valueType = (ValueType)partType;
				if (valueType.getModuleConstant() != null && valueType.getModule() == null)
				{
					valueType.setModule(repository.lookupConstant(valueType.getModuleConstant()));
				}
				if (valueType.getParameterConstant() != null && valueType.getParameter() == null)
				{
					valueType.setParameter(repository.lookupConstant(valueType.getParameterConstant()));
				}
			}
		}
	}
}
