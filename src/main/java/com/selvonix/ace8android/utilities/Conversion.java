/*
 * Names each supported unit conversion and pairs it with the DecimalFormat used to show its
 * result. Pattern 0.0 keeps one decimal and 0 shows a whole number, so 12.34 prints as 12.3 or 12.
 * Each constant holds its own format instance.
 */
package com.selvonix.ace8android.utilities;

import java.text.DecimalFormat;

public enum Conversion
{
	DBUV_TO_DBMV(new DecimalFormat("0.0")),
	CELSIUS_TO_FAHRENHEIT(new DecimalFormat("0")),
	DBMV_TO_DBUV(new DecimalFormat("0.0")),
	FAHRENHEIT_TO_CELSIUS(new DecimalFormat("0.0")),
	KM_TO_MILES(new DecimalFormat("0")),
	MILES_TO_KM(new DecimalFormat("0"));
	private DecimalFormat format;

	Conversion(DecimalFormat format)
	{
		this.format = format;
	}

	public DecimalFormat getFormat()
	{
		return format;
	}
}
