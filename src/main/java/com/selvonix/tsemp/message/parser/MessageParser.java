/*
 * Contract for two-way message codecs: each is identified by type and subtype, parse fills its
 * values, and getData encodes them.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;

import java.util.Map;

public interface MessageParser {

	int getType();
	int getSubType();
	void parse(EMSMessage msg);
	byte [] getData();
	
	void setValues(Map<String,Object> values);
	Map<String,Object> getValues();
	
}
