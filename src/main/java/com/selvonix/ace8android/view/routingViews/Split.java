/*
 * Maps split bit flags to constants; the combined constant is the OR of the other two (16 | 16384
 * = 16400).
 */
package com.selvonix.ace8android.view.routingViews;

import java.util.HashMap;
import java.util.Map;

public enum Split
{
	Split2to1(16),
	Split4to3(16384),
	Split2to1And4to3(16400);

	private static final Map<Integer,Split> codeValueMap	= new HashMap<>();
	private final static int SUPPORTED_SPLITS_MASK = Split2to1.getCode() | Split4to3.getCode();
	static
	{
		for ( Split split : Split.values() )
		{
			codeValueMap.put(split.value, split);
		}
	}

	private final int value;

	private Split(int value)
	{
		this.value = value;
	}

	public static Split getSplit(Integer code)
	{
		// Bits outside the two flags are masked off, so 16401 gives Split2to1And4to3. A masked
		// result of 0 has no entry, so it gives null.
		return code == null ? null : codeValueMap.get(SUPPORTED_SPLITS_MASK & code);
	}
	
	public int getCode()
	{
		return value;
	}
}
