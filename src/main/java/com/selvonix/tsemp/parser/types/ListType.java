/*
 * Encodes and decodes a list of entry maps that runs to the end of the source with no length
 * prefix. Encoding takes the named parameter, or defaultValue when it is absent or no name is set,
 * runs each content part over each entry and concatenates the output. Decoding builds a new map
 * per entry by running all content parts from the current position until src is exhausted, then
 * stores the list under the name or DEFAULT_NAME.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles lists that extend to the end of the source data
 */
public class ListType extends PayloadPartType {

	private static final long serialVersionUID = 569580857638021002L;
	private static final Logger log = LoggerFactory.getLogger(ListType.class);

	@JsonIgnore
	protected List<PayloadPartType> content = new ArrayList<PayloadPartType>();
	@JsonIgnore
	protected List<Map<String, Object>> defaultValue;
	@JsonIgnore
	protected Boolean optional;

	@SuppressWarnings("unchecked")
	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {

		List<Map<String, Object>> list = null;

		if (name != null) {

			Object value = parameters.get(name);

			if (value == null) {
				if (defaultValue == null) {
					// A missing value with no default is an error unless optional is TRUE, in
					// which case nothing is written.
					if (optional == null || !optional)
						throw new IllegalArgumentException("Parameter named '" + name + "' must be defined.");
					else
						return new byte[] {};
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

		return buffer.toByteArray();
	}

	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {

		if (content.size() == 0) {
			throw new IllegalStateException("Invalid List specification. Size: 0.");
		}

		int bytesHandled = 0;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// Runs until the position reaches the end of src; 6 bytes read from offset 2 with 2-byte
		// entries give two passes and a return of 4.
		while ((bytesHandled + offset) < src.length) {

			int startHandled = bytesHandled;
			Map<String, Object> parameter = new LinkedHashMap<String, Object>();

			for (PayloadPartType partType : content) {
				try {
					bytesHandled += partType.decode(parameter, src, offset + bytesHandled);
				} catch (IllegalArgumentException e) {
					if (partType instanceof ValueType) {
						ValueType valueType = (ValueType) partType;
						// A failing optional ValueType is logged and skipped, leaving its key out
						// of this entry while the following parts decode from the same position.
						if (Objects.equals(Boolean.TRUE, valueType.getOptional())) {
							log.info("Skipping optional list value '{}' from response", partType.getName());
						} else {
							throw e;
						}
					} else {
						throw e;
					}					
				}
			}

			// nothing could be decoded from the remaining bytes
			if (bytesHandled == startHandled)
				break;

			// Reached only when the entry consumed at least one byte; an entry that consumed
			// nothing ends the loop without being added, which keeps the loop from running
			// forever.
			list.add(parameter);
		}

		if (getName() != null)
			parameters.put(getName(), list);
		else
			parameters.put(DEFAULT_NAME, list);

		return bytesHandled;
	}

	@JsonGetter
	public List<PayloadPartType> getContent() {
		return content;
	}

	@JsonSetter
	public void setContent(List<PayloadPartType> content) {
		this.content = content;
	}

	@JsonGetter
	public List<Map<String, Object>> getDefaultValue() {
		return defaultValue;
	}

	@JsonSetter
	public void setDefaultValue(List<Map<String, Object>> defaultValue) {
		this.defaultValue = defaultValue;
	}

	@JsonGetter
	public Boolean getOptional() {
		return optional;
	}

	@JsonSetter
	public void setOptional(Boolean optional) {
		this.optional = optional;
	}
}
