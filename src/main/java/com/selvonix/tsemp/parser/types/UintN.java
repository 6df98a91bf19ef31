/*
 * Numeric type whose byte width comes from the byteCount property in the JSON definition rather
 * than a fixed constant. Until that property is set, valueByteCount throws IllegalStateException,
 * so the failure appears at use, not when the definition is loaded.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * UintN(<i>length</i>): n-byte unsigned integer
 */
public class UintN extends Numeric {
	
	private static final long serialVersionUID = -1397042077114564966L;
	
	@JsonIgnore
	protected Integer byteCount=null;
	
	@Override
	protected int valueByteCount() throws IllegalStateException {
		if (byteCount==null)
			throw new IllegalStateException("UintN length not set in JSON definition.");
		// Any set value is returned as is; no range is enforced here.
		return byteCount;
	}

	@JsonGetter
	public Integer getByteCount() {
		return byteCount;
	}

	@JsonSetter
	public void setByteCount(Integer u) {
		this.byteCount = u;
	}

}
