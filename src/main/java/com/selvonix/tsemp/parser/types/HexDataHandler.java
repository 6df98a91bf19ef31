/*
 * Converts one named parameter between a hex-value string and raw bytes. initialize picks the map
 * key, encode reads that key's string and converts it, and decode writes everything from the
 * offset to the end of the source back under the same key, so initialize has to run before either
 * of them.
 */
package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.utils.StringTools;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles HEX data
 */
public class HexDataHandler implements PayloadType {

	private static final long serialVersionUID = 3659312371866609267L;
	private static final Logger log = LoggerFactory.getLogger(HexDataHandler.class);
	private String name = null;

	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {

		if (log.isTraceEnabled())
			log.trace("encode: name={}, parameters={}", name, parameters);

		String hexValue = (String) parameters.get(name);

		if (hexValue == null) {
			throw new IllegalArgumentException("Parameter named '" + name + "' must be defined.");
		}
		return StringTools.hexValueToBytes(hexValue);
	}

	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {

		// Takes all remaining bytes: a 10-byte src at offset 4 yields 6 copied bytes and a return
		// of 6, so no field can follow this one.
		int length = src.length - offset;
		byte[] copy = new byte[length];
		System.arraycopy(src, offset, copy, 0, length);

		parameters.put(name, StringTools.bytesToHexValue(copy));

		return length;
	}

	@Override
	public void initialize(Map<String, Object> data) {
		this.name = (String) data.get("name");

		if (name == null)
			this.name = DEFAULT_NAME;
	}
}
