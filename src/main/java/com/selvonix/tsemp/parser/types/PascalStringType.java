/*
 * Encodes a string through PascalString.generatePascalString and decodes through
 * PascalString.getPascalString, whose Pair gives the text, stored under the name or DEFAULT_NAME,
 * and the count returned as bytes consumed.
 */
package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.utils.Pair;
import com.selvonix.tsemp.utils.PascalString;

import java.util.Map;

/**
 * This class handles pascal strings
 */
public class PascalStringType extends ValueType {

	private static final long serialVersionUID = -8738736294092976654L;

	@Override
	public byte[] encode(String value) throws IllegalStateException {
		return PascalString.generatePascalString(value);
	}

	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) {

		Pair<String, Integer> result = PascalString.getPascalString(src, offset);

		if (name == null)
			parameters.put(DEFAULT_NAME, result.left);
		else
			parameters.put(name, result.left);

		return result.right;
	}
}
