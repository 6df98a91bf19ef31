/*
 * Numeric type whose value width is fixed at one byte.
 */
package com.selvonix.tsemp.parser.types;

public class Uint8  extends Numeric {

	private static final long serialVersionUID = -3254585594076399252L;

	@Override
	protected int valueByteCount() {
		return 1;
	}

}
