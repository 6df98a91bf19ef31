/*
 * Status codes carried in element replies. A static map from raw code to constant, filled once at
 * class load, backs the lookup, which yields null for any unlisted code.
 */
package com.selvonix.tsemp.message.messagetypes.elements;

import java.util.HashMap;

public enum ElementStatus {

	CTM_ACX_OK (0),
	CTM_ACX_NOMOD (1),
	CTM_ACX_INVCHK (2),
	CTM_ACX_INVREQ (4);

	private int value;
	private static HashMap<Integer, ElementStatus> codeValueMap = new HashMap<Integer, ElementStatus>(2);
	static {
		for (ElementStatus entry : values()) {
			codeValueMap.put(entry.value, entry);
		};
	}

	ElementStatus(final int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value & 0xFF;		
	}
	
	public static ElementStatus getInstanceFromCodeValue(int value) {
		return codeValueMap.get(value);
	}

}
