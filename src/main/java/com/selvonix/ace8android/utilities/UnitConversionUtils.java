/*
 * Converts between dBmV and dBµV and between Fahrenheit and Celsius. Values can be doubles, or
 * strings that are parsed, converted and formatted with the conversion's own format.
 */
package com.selvonix.ace8android.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitConversionUtils {
	public final static Logger logger = LoggerFactory.getLogger(UnitConversionUtils.class);
	
	public static String convert(String value, Conversion conv) {
		if (value == null) {
			return null;
		}
		
		String result = null;
		try {
			Double doubleValue = Double.parseDouble(value);
			Double convertedValue = convert(doubleValue, conv);
			if (convertedValue == null) {
				return null;
			}
            result = conv.getFormat().format(convertedValue);
        } catch (NumberFormatException e) {
        	logger.error("Exception occurred while doing conversion: {}, for value {}", conv, value, e);
        }
        return result;
	}
	
	public static Double convert(Double value, Conversion conv) {
		if (value == null) {
			return null;
		}
		
		Double result = null;
		switch (conv) {
		// E.g. 0 dBmV gives 60 dBµV, and 212 °F gives (212-32)*5/9 = 100 °C.
		case DBMV_TO_DBUV:
			result = value + 60.0;
			break;
		case DBUV_TO_DBMV:
			result = value - 60.0;
			break;
		case FAHRENHEIT_TO_CELSIUS:
			result = (value - 32.0)*(5.0/9.0);
			break;
		case CELSIUS_TO_FAHRENHEIT:
			result = value * (9.0/5.0) + 32.0;
			break;
    // Other conversions, such as KM_TO_MILES, log a warning and return null.
    default:
      logger.warn("Unsupported conversion requested: {}", conv);
		}
		return result;
	}

}
