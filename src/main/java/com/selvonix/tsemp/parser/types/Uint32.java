/*
 * Numeric type whose value width is fixed at four bytes.
 */
package com.selvonix.tsemp.parser.types;

public class Uint32 extends Numeric {

	private static final long serialVersionUID = -4033554486924642018L;

	@Override
	protected int valueByteCount() {
		return 4;
	}

}
