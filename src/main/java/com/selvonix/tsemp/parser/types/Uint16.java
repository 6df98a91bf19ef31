/*
 * Numeric type whose value width is fixed at two bytes.
 */
package com.selvonix.tsemp.parser.types;

public class Uint16 extends Numeric {
	
	private static final long serialVersionUID = 3771567789749128027L;

	@Override
	protected int valueByteCount() {
		return 2;
	}

}
