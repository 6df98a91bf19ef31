package com.selvonix.ace8android.utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * String helpers of the app, beside the null-safe ones of commons-lang3 that it inherits
 * (equals, equalsIgnoreCase ...).
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * The value as the number type: a Number is converted, a String is parsed as decimal or as
	 * "0x" hex. Null for null, for anything else, for unparseable text, and for a fraction asked for
	 * as an integer type.
	 */
	public static <T extends Number> T numberValueOf(Object value, Class<T> type) {
		BigDecimal number;
		if (value instanceof Number) {
			number = new BigDecimal(value.toString());
		} else if (value instanceof String) {
			String text = ((String) value).trim();
			boolean negative = text.startsWith("-");
			String digits = negative ? text.substring(1) : text;
			try {
				if (digits.startsWith("0x") || digits.startsWith("0X")) {
					number = new BigDecimal(new BigInteger(digits.substring(2), 16));
					number = negative ? number.negate() : number;
				} else {
					number = new BigDecimal(text);
				}
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return null;
		}

		if (type == Double.class) {
			return type.cast(number.doubleValue());
		}
		if (number.signum() != 0 && number.stripTrailingZeros().scale() > 0) {
			return null;
		}
		if (type == Integer.class) {
			return type.cast(number.intValue());
		} else if (type == Short.class) {
			return type.cast(number.shortValue());
		}
		return null;
	}

	/**
	 * The items as text, e.g. "2, 3 and 4".
	 */
	public static String toHumanReadableList(List<?> items) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				text.append(i == items.size() - 1 ? " and " : ", ");
			}
			text.append(items.get(i));
		}
		return text.toString();
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
