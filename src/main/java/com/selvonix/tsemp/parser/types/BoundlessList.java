/*
 * Encodes a named list parameter as a flat byte sequence, giving each element its own width and
 * writing it big-endian. encode looks up the list by name in the parameter map and appends bytes
 * for each Byte, Short or Integer element. It rejects a value that is not a list. decode reads
 * nothing.
 */
package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for a list with no preset boundaries. Only encoding is supported.
 *
 */
public class BoundlessList extends PayloadPartType {

	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException {
		if (name == null) {
			throw new IllegalArgumentException("Parameter named '" + name + "' must be defined.");
		}

		Object param = parameters.get(name);
		if (param instanceof List<?>) {

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			try {
				@SuppressWarnings("unchecked")
				List<Short> list = (List<Short>) param;
				// Elements are read as Object, so widths can be mixed in one list; e.g. [(short)
				// 0x0102, 1] encodes to 01 02 00 00 00 01.
				for (Object shortObject : list) {
					ByteBuffer bb;
					if (shortObject instanceof Byte) {
						bb = ByteBuffer.allocate(1);
						bb.put((Byte) shortObject);
					} else if (shortObject instanceof Short) {
						bb = ByteBuffer.allocate(2);
						bb.putShort((Short) shortObject);
					} else if (shortObject instanceof Integer) {
						bb = ByteBuffer.allocate(4);
						bb.putInt((Integer) shortObject);
					} else {
						// Any other element type, null included, adds no bytes and is skipped
						// without error.
						continue;
					}
					outputStream.write(bb.array());
				}
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				throw new IllegalStateException("Unknown error writing to ByteArrayOutputStream", e);
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("Invalid argument for List. Must be List<Short>.");
			}

			return outputStream.toByteArray();
		} else {
			// A missing parameter reaches this branch with param null, and is reported
			// as null.
			throw new IllegalArgumentException("Invalid parameter for list encoding. Must be a List<?>, was " + (param == null ? "null" : param.getClass().getName()));
		}
	}

	@Override
	public int decode(Map<String, Object> target, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {
		// Returning 0 tells the caller that no bytes of src were consumed.
		return 0;
	}

}
