/*
 * Reports whether a one-based output number has its bit set, e.g. output 3 checks bit 2 (value 4).
 */
package com.selvonix.ace8android.utilities;

public class OutputHelper {

	public static boolean isOutputEnabled(int bitSet, int outputIndex) {
	    return isBitUp(bitSet, outputIndex-1);
	}

    private static boolean isBitUp(int bitSet, int bitIndex) {
        return (bitSet & 1 << bitIndex) > 0;
    }
}
