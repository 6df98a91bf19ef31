package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selvonix.tsemp.utils.StringTools;

import java.util.Arrays;
import java.util.Map;

/**
 * Basic class for decoding all number types
 */
public abstract class Numeric extends ValueType {

	private static final long serialVersionUID = 6195188799512753063L;

	@JsonIgnore
	protected abstract int valueByteCount();

	@Override
	public Integer fieldWireLength() {
		return valueByteCount();
	}

	/**
	 * Encode value according to type
	 * 
	 * @param value
	 *            value in hex format
	 * @return encoded value in bytes
	 * @throws IllegalStateException
	 */
	@Override
	public byte[] encode(String value) throws IllegalStateException {

		byte[] valueBytes = StringTools.hexValueToBytes(value);
		int size = valueByteCount();

		if (valueBytes.length > size) {
			throw new IllegalArgumentException("Too long value to convert. Cannot fit " + value + " to " + size + " bytes.");
		}

		// Shorter values are left-padded with zeros, big-endian: "1" for a uint16 becomes 00 01.
		if (valueBytes.length < size) {
			byte[] bytes = new byte[size];
			System.arraycopy(valueBytes, 0, bytes, size - valueBytes.length, valueBytes.length);
			valueBytes = bytes;
		}

		return valueBytes;
	}

	/**
	 * Decode value according to type
	 * 
	 * @param parameters
	 *            parameters of message
	 * @param src
	 *            source array
	 * @param offset
	 *            offset from where to start handling
	 * @return number of bytes consumed
	 */
	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) {

		// The check runs before copyOfRange, which would otherwise pad a short source with zeros
		// instead of failing.
		if (src.length < valueByteCount() + offset)
			throw new IllegalArgumentException("Decoding needs " + valueByteCount() + " bytes, " + (src.length - offset) + " bytes left in src array.");

		byte[] valueByte = Arrays.copyOfRange(src, offset, valueByteCount() + offset);
		if (name != null) {
			if (this.format == null)
				parameters.put(name, StringTools.bytesToHexValue(valueByte));
			else
				parameters.put(name, format.format(valueByte));
		} else if (this.format == null)
			parameters.put(DEFAULT_NAME, StringTools.bytesToHexValue(valueByte));
		else
			parameters.put(DEFAULT_NAME, format.format(valueByte));

		return valueByteCount();
	}
}
