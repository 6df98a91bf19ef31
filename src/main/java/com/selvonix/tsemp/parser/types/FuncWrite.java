package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.util.Map;

/**
 * Functional write value type which has a header and payload.
 * 
 */
public class FuncWrite extends FuncValue {

	/**
	 * A failure encoding the value is passed on to the caller, as is a missing value, so no entry
	 * is left out of the message unnoticed.
	 */
	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {
		byte[] bytes = new byte[0];
		if (value != null) {
			try {
				byte[] valueBytes = value.encode(parameters, repository);
				bytes = new byte[valueBytes.length + 2];
				bytes[0] = bModule;
				bytes[1] = bParam;
				// The result is the module byte, then the param byte, then the encoded value
				// bytes.
				System.arraycopy(valueBytes, 0, bytes, 2, bytes.length - 2);
			} catch (Exception e) {
				throw e;
			}
		} else {
			throw new IllegalArgumentException("Value not defined");
		}
		return bytes;
	}

}
