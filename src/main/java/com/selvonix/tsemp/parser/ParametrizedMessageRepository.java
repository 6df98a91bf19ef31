/*
 * Looks up named constants and message definitions by string key.
 */
package com.selvonix.tsemp.parser;

public interface ParametrizedMessageRepository
{
	public String lookupConstant(String key);

    public MessageDefinition lookupMessageDefinition(String key);

}
