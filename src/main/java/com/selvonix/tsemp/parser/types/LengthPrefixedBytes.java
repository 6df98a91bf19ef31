/*
 * Encodes a hex string as a one-byte count followed by the bytes, where the count is the byte
 * length divided by lengthMultiplier, and decodes by multiplying the prefix back. The public
 * constructor uses a multiplier of 1, and subclasses pass a larger one through the protected
 * constructor.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selvonix.tsemp.utils.StringTools;

import java.util.Arrays;
import java.util.Map;

/**
 * Represents pascal style bytes, length is defined as a one-byte prefix
 *
 */
public class LengthPrefixedBytes extends ValueType {

	public LengthPrefixedBytes() {
		this.lengthMultiplier = 1;
	}

	protected LengthPrefixedBytes(int lengthMultiplier) {
		if (lengthMultiplier <= 0)
			throw new IllegalArgumentException("LengthPrefixedBytes: Invalid lengthMultiplier. Must be > 0.");

		this.lengthMultiplier = lengthMultiplier;
	}

	private static final long serialVersionUID = -6304979976525807536L;

	@JsonIgnore
	private final int lengthMultiplier;

	@Override
	public byte[] encode(String value) throws IllegalStateException {

		byte[] valueBytes = StringTools.hexStringToBytes(value);

		// The 255 limit applies to the raw byte count, before division by lengthMultiplier.
		if (valueBytes.length > 255) {
			throw new IllegalArgumentException("Value too long. Max length: 255, current length: " + valueBytes.length);
		}

		if (valueBytes.length % lengthMultiplier != 0)
			throw new IllegalArgumentException("Value length does not match. Must be dividable by " + lengthMultiplier + ".");

		byte[] dest = new byte[valueBytes.length + 1];
		// With multiplier 2 and 6 value bytes the prefix is 3.
		dest[0] = (byte) (0xff & (valueBytes.length / lengthMultiplier));
		System.arraycopy(valueBytes, 0, dest, 1, valueBytes.length);

		return dest;
	}

	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) {

		// A prefix byte 0x03 with multiplier 2 means 6 data bytes; & 0xFF reads the prefix as
		// 0..255 instead of a signed value.
		int length = ((int) src[offset] & 0xFF) * lengthMultiplier;
		int start = offset + 1;
		if (src.length < start + length)
			throw new IllegalArgumentException("Decoding needs " + length + " bytes, " + (src.length - start) + " bytes left in src array.");
		byte[] valueByte = Arrays.copyOfRange(src, start, start + length);
		if (name != null) {
			if (this.format == null)
				parameters.put(name, StringTools.toHexString(valueByte));
			else
				parameters.put(name, format.format(valueByte));
		} else if (this.format == null)
			parameters.put(DEFAULT_NAME, StringTools.toHexString(valueByte));
		else
			parameters.put(DEFAULT_NAME, format.format(valueByte));

		// Adds the prefix byte to the consumed count, so the example above returns 7.
		return ++length;
	}
}
