/*
 * Enumerates three adjustment modes, each with a fixed integer code (1, 2, 3) that
 * enumerationValue returns for value-indexed parsing.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum AdjustmentModeAC3x00 implements ValueIndexedEnum {
	
	MANUAL(1),
	INT_MANUAL(2),
	ALSC(3);
	
	private final int mValue;
	
	private AdjustmentModeAC3x00(int value) {
		mValue = value;
	}

	public int enumerationValue() {
		return mValue;
	}
	
}
