/*
 * Encodes a functional read as only its two header bytes, module then param, using the bytes
 * resolved when the entry was initialized.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.util.Map;

/**
 * Functional read value type which has only a header and no payload.
 *
 */
public class FuncRead extends FuncValue {

	@Override
	@JsonIgnore
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {
		byte[] bytes = new byte[2];
		// If either byte is 0x00 or 0x7f, the result is empty and the entry adds nothing.
		if (bModule == (byte) 0x00 || bParam == (byte) 0x00 ||
				bModule == (byte) 0x7f || bParam == (byte) 0x7f) {
			bytes = new byte[0];
		} else {
			bytes[0] = bModule;
			bytes[1] = bParam;
		}
		return bytes;
	}

}
