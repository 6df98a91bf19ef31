/*
 * Encodes a list of entry maps by running every content part over each entry in turn and prefixing
 * the concatenated bytes with their total length in one byte. Decoding reads that prefix, then
 * repeatedly decodes a fresh map through all content parts until the prefixed byte count is
 * consumed, and stores the list under the name or DEFAULT_NAME. The value comes from the named
 * parameter, else from defaultValue, using the content, defaultValue and optional fields inherited
 * from ListType.
 */
package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This type represents a list of nodes that contain variable sized data,
 * prefixed with a one-byte length
 */
public class LengthPrefixedList extends ListType {

	private static final long serialVersionUID = 4962960953496818795L;

	@SuppressWarnings("unchecked")
	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {

		List<Map<String, Object>> list = null;

		if (name != null) {

			Object value = parameters.get(name);

			if (value == null) {

				if (defaultValue == null) {

					// A missing value with no default gives no bytes when optional, otherwise a
					// single zero prefix, which decodes as an empty list.
					if (optional != null && optional) {
						return new byte[0];
					} else {
						return new byte[] { (byte) 0 };
					}
				}

				list = new ArrayList<Map<String, Object>>();
				list.addAll(defaultValue);

			} else if (value instanceof List) {

				list = (List<Map<String, Object>>) value;

				List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
				temp.addAll(list);
				list = temp;
			} else {
				throw new IllegalArgumentException("Invalid parameter for list encoding. Must be a List<?>, was " + value.getClass().getName());
			}

		} else if (defaultValue != null) {

			list = new ArrayList<Map<String, Object>>();
			list.addAll(defaultValue);

		} else {
			throw new IllegalStateException("Value for encoding a List parameter cannot be determined.");
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			for (Map<String, Object> entry : list) {
				for (PayloadPartType type : content) {
					// Each element is used as a Map here; an element of another type causes a
					// ClassCastException, which the catch below turns into an
					// IllegalArgumentException.
					buffer.write(type.encode(entry, repository));
				}
			}

			buffer.flush();
			buffer.close();

		} catch (IOException e) {
			throw new IllegalStateException("Unknown error writing to ByteArrayOutputStream", e);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Invalid argument for List. Must be List<Map<String, Object>>.");
		}

		byte[] bytes = buffer.toByteArray();

		if (bytes.length > 0xFF) {
			throw new IllegalArgumentException("Encoded list too long for a one-byte length prefix. Max: 255 bytes, was " + bytes.length + " bytes.");
		}

		byte[] lengthInfo = new byte[bytes.length + 1];
		// The prefix counts encoded bytes, not entries; more than 255 bytes are rejected above.
		lengthInfo[0] = (byte) (bytes.length & 0xFF);

		System.arraycopy(bytes, 0, lengthInfo, 1, bytes.length);

		return lengthInfo;
	}

	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {

		if (content.size() == 0) {
			throw new IllegalStateException("Invalid List specification. Size: 0.");
		}

		int listSize = (((int) src[offset]) & 0xFF);

		// Compares the prefix with the bytes after it: prefix 5 at offset 0 needs a src length of
		// at least 6. An optional list that does not fit consumes nothing and adds no key.
		if (listSize > (src.length - offset - 1)) {
			if (optional != null && optional)
				return 0;
			throw new IllegalArgumentException("Not enough bytes to decode. Expecting: " + listSize + " bytes but has " + (src.length - offset - 1) + " bytes left.");
		}

		int bytesHandled = 1;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// bytesHandled starts at 1 for the prefix; each pass decodes one whole entry, so with
		// prefix 4 and 2-byte entries the loop runs twice and returns 5.
		while (bytesHandled < (listSize + 1)) {

			Map<String, Object> parameter = new LinkedHashMap<String, Object>();

			for (PayloadPartType partType : content) {
				try {
					bytesHandled += partType.decode(parameter, src, offset + bytesHandled);
				} catch (IllegalArgumentException e) {
					// A failing optional part becomes an IllegalStateException instead of being
					// skipped as in ListType, while a required part's error is rethrown unchanged.
					if (partType instanceof ValueType) {
						ValueType valueType = (ValueType) partType;
						if (!Objects.equals(Boolean.TRUE, valueType.getOptional()))
							throw e;
						else
							throw new IllegalStateException("Optional values are not allowed within LengthPrefixedList");
					} else {
						throw e;
					}
				}

			}

			list.add(parameter);
		}

		if (getName() != null)
			parameters.put(getName(), list);
		else
			parameters.put(DEFAULT_NAME, list);

		return bytesHandled;
	}

}
