/*
 * Contract for a payload root: decode bytes to named values, encode values to bytes, report its
 * message type and bind to a repository.
 */
package com.selvonix.tsemp.parser;

import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.io.Serializable;
import java.util.Map;

public interface PayloadRoot extends Serializable
{
	public abstract Map<String, Object> decode(byte[] bytes);

	public abstract byte[] encode(Map<String, Object> data);
	
	public abstract MessageType getEmsMessageType();

	public abstract void initializeParameters(ParametrizedMessageRepository repository, boolean forEncode);
}
