package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.parser.format.MaskedBytesFormat;
import com.selvonix.tsemp.utils.ByteHelper;

import java.util.Map;

/**
 * Class for masked array of uint16 value objects.
 * Only decoding is supported.
 * 
 */
public class MaskedBytes extends ValueType {
	
	/**
	 * Encoding is unsupported; both encode variants return an empty array.
	 */
	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {
		return new byte[0];
	}
	
	@Override
	public byte[] encode(String value) throws IllegalStateException {
		return new byte[0];
	}
	
	@Override
	public int decode(Map<String, Object> target, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {

		if (offset < 0 || offset >= src.length) {
			throw new IllegalArgumentException("Invalid offset " + offset + " for src array of length " + src.length + ".");
		}

		int bufferIndex = offset;

		// The first byte m is the element count; the mask then needs ceil(m/8) bytes, e.g. m = 10
		// gives 2.
		int m = src[bufferIndex++] & 0xFF;
		int flags = 0;

		int b = (m + 7) / 8;          // Count the number of octets needed to store the N elements
		int bufferIndexEnd = b + bufferIndex;
		if (src.length < bufferIndexEnd) {
			throw new IllegalArgumentException("Decoding needs " + b + " mask bytes, " + (src.length - bufferIndex) + " bytes left in src array.");
		}
		byte[] mask = new byte[b];
		int index = 0;

		while (index < mask.length) {
			mask[index++] = src[bufferIndex++];
		}

		for (int i = 0; i < mask.length; i++) // Count the set bits in the mask
		{
			if (i == mask.length - 1) {
				// For the last mask byte only the bits of the remaining elements are counted, e.g.
				// m = 10 counts the top 2 bits.
				flags = flags + Integer.bitCount(ByteHelper.includeNLeftmostBits(mask[i], m - (mask.length - 1) * 8) & 0xFF);
			} else {
				flags = flags + Integer.bitCount(mask[i] & 0xFF);
			}
		}

		if (src.length < flags * 2 + bufferIndex) {
			throw new IllegalArgumentException("Decoding needs " + flags + " bytes, " + (src.length - bufferIndex) + " bytes left in src array.");
		}

		// Without a MaskedBytesFormat nothing is written to target, but the same byte count is
		// returned so callers can skip the field.
		if (format != null && format instanceof MaskedBytesFormat) {
			MaskedBytesFormat maskedBytes = (MaskedBytesFormat)format;
			int valueIndex = 0;
			for (int j1 = 0; j1 < m; j1++) {
				// Bits are read most significant first, so element 0 is 0x80 of the first mask
				// byte.
				if ((mask[j1 / 8] & 0x80 >> (j1 % 8)) > 0) {
					// Words are packed in order of the set bits, so each set element is read from
					// the next word; the length check above covers all of them.
					int wordIndex = 2 * valueIndex + bufferIndexEnd;
					String paramName = maskedBytes.getParameterNameAtIndex(j1);
					target.put(paramName, ByteHelper.getWord(src, wordIndex));
					valueIndex++;
				}
			}

			return bufferIndexEnd + flags * 2 - offset;
		} else {
			return bufferIndexEnd + flags * 2 - offset;
		}

	}

}
