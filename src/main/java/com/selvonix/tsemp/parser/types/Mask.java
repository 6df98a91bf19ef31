/*
 * Handles a bitmap of small numbers. generateMask packs unsigned byte values into a min byte, a
 * length byte and a bitmap where bit i, most significant first, marks value min+i; decodeMask
 * turns that layout back into a list. decode stores the decoded list under the name or
 * DEFAULT_NAME, while encode only emits a hex string taken from the named parameter when present,
 * otherwise from the configured value.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.utils.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This type represents a bitmap that consists of bytes
 */
public class Mask extends PayloadPartType {

	private static final long serialVersionUID = -6937598077844483326L;

	@JsonIgnore
	public static final String MASK_DEFAULT_NAME = "mask";

	@JsonIgnore
	private String value;

	@JsonGetter
	public String getValue() {
		return value;
	}

	@JsonSetter
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {

		String val = value;

		if (parameters != null && name != null && parameters.get(name) != null) {
			val = (String) parameters.get(name);
		}

		if (val == null)
			throw new IllegalStateException("Mask value must be set");

		return StringTools.hexValueToBytes(val);
	}

	public static byte[] generateMask(List<Byte> numbers) {

		if (numbers.size() == 0)
			throw new IllegalArgumentException("Parameter bytes length cannot be zero");

		int min = (((int) numbers.get(0)) & 0xFF);
		int max = (((int) numbers.get(0)) & 0xFF);

		for (Byte number : numbers) {

			int in = (((int) number) & 0xFF);

			if (in < min) {
				min = in;
			}

			if (in > max) {
				max = in;
			}
		}

		// For values 3, 5 and 12, min is 3 and length is 10, so maskLength is 2 bytes.
		int length = (max - min) + 1;
		if (length > 255)
			throw new IllegalStateException("Parameter count must not exceed 255");
		int maskLength = (((length + 7) / 8));

		byte[] mask = new byte[maskLength];

		for (Byte number : numbers) {

			int offset = (((int) number) & 0xFF) - min;

			// Value 12 gives offset 9, block 1 and bit 0x40; values 3 and 5 set 0x80 and 0x20 in
			// block 0, so the output is 03 0A A0 40.
			byte m = (byte) (0x80 >> offset % 8);
			int block = offset / 8;

			byte old = mask[block];
			old = (byte) (old | m);
			mask[block] = old;
		}

		byte[] target = new byte[maskLength + 2];
		target[0] = (byte) (min & 0xFF);
		target[1] = (byte) (length & 0xFF);
		System.arraycopy(mask, 0, target, 2, maskLength);

		return target;
	}

	public static int decodeMask(List<Byte> to, byte[] src, int offset) {

		if ((src.length - offset) < 2)
			throw new IllegalArgumentException("Not enough bytes for decoding");

		int min = (((int) src[offset++]) & 0xFF);
		int length = (((int) src[offset++]) & 0xFF);
		int maskSize = (length + 7) / 8;

		// Checks the bitmap size after offset has moved past the two header bytes.
		if ((src.length - offset) < maskSize)
			throw new IllegalArgumentException("Not enough bytes for decoding");

		for (int i = 0; i < length; i++) {

			byte m = (byte) ((0x80 >> (i % 8)) & 0xFF);

			byte b = src[(i / 8) + offset];

			if ((b & m) != 0) {
				to.add((byte) (min + i));
			}
		}

		// Returns the consumed count with the header included; the example above consumes 4 bytes.
		return maskSize + 2;
	}

	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {

		List<Byte> list = new ArrayList<Byte>();

		int newOffset = decodeMask(list, src, offset);

		if (name != null) {
			parameters.put(name, list);
		} else {
			parameters.put(DEFAULT_NAME, list);
		}

		return newOffset;
	}
}
