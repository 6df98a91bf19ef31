/*
 * Unchecked error the parsers throw when a payload or value cannot be converted.
 */
package com.selvonix.tsemp.message.parser;

public class ParserException extends RuntimeException {

	private static final long serialVersionUID = -5273996001386710976L;
	
	public ParserException(String message) {
		super(message);
	}
}
