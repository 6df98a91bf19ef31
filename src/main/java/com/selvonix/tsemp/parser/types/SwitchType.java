/*
 * Decodes one payload part by picking its concrete type from the value already decoded into the
 * shared value map under switchKey, so the switch field must be decoded into that same map before
 * this part. Keys in switchResults match the value exactly, or by prefix when they end in '*', and
 * the "DEFAULT" entry is the fallback when nothing matches. The chosen type gets this part's name
 * and decodes at the same offset; encoding always throws.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.util.Map;

/**
 * Selects the payload part type to decode by the value of the field named by the switch key.
 */
public class SwitchType extends PayloadPartType {
	
	private static final long serialVersionUID = -4254369765382158291L;

	private static final String DEFAULT_KEY="DEFAULT";

	@JsonIgnore
	private String switchKey;
	
	@JsonIgnore
	private Map<String, PayloadPartType> switchResults;

	@Override
	public byte[] encode(Map<String, Object> values, ParametrizedMessageRepository parametrizedMessages)
			throws IllegalStateException, IllegalArgumentException {
		throw new IllegalStateException("Method not supported.");
	}

	@Override
	public int decode(Map<String, Object> valueMap, byte[] src, int fromIndex) 
			throws IllegalStateException, IllegalArgumentException {
		// A null or empty result map fails at once, even if a default could apply.
		if (switchResults==null || switchResults.isEmpty())
			throw new IllegalStateException("Must have at least one switch result");
		try {
			// A non-string value throws ClassCastException here, which the catch below turns into
			// an IllegalStateException; a missing value skips matching and goes to the default.
			String value=(String)valueMap.get(switchKey);
			PayloadPartType result=null;
			if (value!=null) {
				// The first match in the map's iteration order wins, so overlapping patterns such
				// as "A*" and "AB" depend on that order.
				for (Map.Entry<String, PayloadPartType> e : switchResults.entrySet()) {
					String key=e.getKey();
					// The "DEFAULT" entry is skipped here and only used as the fallback.
					if (DEFAULT_KEY.equals(key))
						continue;
					PayloadPartType part=e.getValue();
					boolean match=false;
					// a trailing '*' matches by prefix
					if (key.endsWith("*"))
						match=value.startsWith(key.replace("*", ""));
					else
						match=value.equals(key);
					if (match) {
						result=part;
						break;
					}
				}
			}
			if (result==null)
				result=switchResults.get(DEFAULT_KEY);
			if (result==null)
				throw new IllegalStateException("Couldn't find result for '"+switchKey+"' key");
			// This writes into the shared switch-result instance, so its name stays set after this
			// call.
			if (name!=null)
				result.setName(name);
			return result.decode(valueMap,src,fromIndex);
		} catch (ClassCastException e) {
			throw new IllegalStateException("Switched value must be type of string");
		}
	}
	
	@JsonGetter
	public String getSwitchKey() {
		return switchKey;
	}

	@JsonSetter
	public void setSwitchKey(String switchKey) {
		this.switchKey = switchKey;
	}

	@JsonGetter
	public Map<String, PayloadPartType> getSwitchResults() {
		return switchResults;
	}

	@JsonSetter
	public void setSwitchResults(Map<String, PayloadPartType> switchResults) {
		this.switchResults = switchResults;
	}

}
