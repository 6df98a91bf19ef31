/*
 * Holds one message's description and its request, response and parametrized request payload
 * roots. The roots are bound from JSON through the annotated getters and setters, then linked to
 * shared definitions and constants in a single initialize pass.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

public class MessageDefinition implements Serializable
{
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 8288905249340625471L;
	
	@JsonIgnore
	private String description;
	
	@JsonIgnore
	private PayloadRootType request;
	
	@JsonIgnore
	private PayloadRootType response;
	
	@JsonIgnore
	private ParametrizedPayloadRootType parametrizedRequest;
	
	@JsonGetter
	public String getDescription()
	{
		return description;
	}

	@JsonSetter
	public void setDescription(String description)
	{
		this.description = description;
	}

	@JsonGetter
	public PayloadRootType getRequest()
	{
		return request;
	}

	@JsonSetter
	public void setRequest(PayloadRootType request)
	{
		this.request = request;
	}
	
	@JsonGetter
	public PayloadRootType getResponse()
	{
		return response;
	}

	@JsonSetter
	public void setResponse(PayloadRootType response)
	{
		this.response = response;
	}
	
	@JsonGetter
	public ParametrizedPayloadRootType getParametrizedRequest()
	{
		return this.parametrizedRequest;
	}

	@JsonSetter
	public void setParametrizedRequest(ParametrizedPayloadRootType parametrizedRequest)
	{
		this.parametrizedRequest = parametrizedRequest;
	}

	/**
	 * Sets up each root that is present against the repository; absent roots are skipped. The
	 * parametrized request is set up for encoding and then has its constants resolved, the request
	 * is set up for encoding and the response for decoding. This must run before any root encodes
	 * or decodes, because it fills their parameter maps and linked payloads.
	 */
	@JsonIgnore
	public void initialize(ParametrizedMessageRepository repository)
	{
		if (getParametrizedRequest() != null)
		{
			getParametrizedRequest().initializeParameters(repository, true);
			getParametrizedRequest().initConstants(repository);
		}
		if (getRequest() != null)
		{
			getRequest().initializeParameters(repository, true);
		}
		if (getResponse() != null)
		{
			getResponse().initializeParameters(repository, false);
		}
	}
}
