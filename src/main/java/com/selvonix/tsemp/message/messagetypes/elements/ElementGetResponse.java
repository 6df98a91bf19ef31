/*
 * Reads a get-parameter reply in place by fixed offsets: status code at byte 0, element count at
 * byte 1 and a word value from byte 2. Each getter returns null when the reply is too short for
 * its field.
 */
package com.selvonix.tsemp.message.messagetypes.elements;

import com.selvonix.tsemp.utils.ByteHelper;

public class ElementGetResponse {

	private byte [] mBytes;

	public ElementGetResponse(byte [] bytes) {
		mBytes = bytes;
	}

	public ElementStatus getStatus() {
		if (mBytes.length < 1) {
			return null;
		}
		return ElementStatus.getInstanceFromCodeValue(mBytes[0]);
	}

	public Integer getElementCount() {
		if (mBytes.length < 2) {
			return null;
		}
		return (int) mBytes[1];
	}
	
	public Integer getValue() {
		if (mBytes.length < 4) {
			return null;
		}
		return ByteHelper.getWord(mBytes, 2);
	}
}
