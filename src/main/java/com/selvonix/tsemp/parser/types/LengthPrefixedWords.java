package com.selvonix.tsemp.parser.types;

/**
 * Represents pascal style words, length is defined as a one-byte prefix, but
 * the prefix has to be multiplied by 2
 */
public class LengthPrefixedWords extends LengthPrefixedBytes {

	private static final long serialVersionUID = 6178369624006440763L;

	public LengthPrefixedWords() {
		// Each prefix unit is two bytes, so value lengths must be even.
		super(2);
	}
}
