/*
 * Enumerates the fixed-point scalings used for numeric input. Each constant pairs a TSEMP string
 * formatting with a DecimalFormat pattern and a multiplier. getScaledValue parses the text, rounds
 * it to the pattern's decimals, and multiplies it into a short raw value.
 */
package com.selvonix.ace8android.utilities;

import com.selvonix.tsemp.utils.StringTools;

import java.text.DecimalFormat;

public enum  Format {
  TENTH_ZERO(StringTools.StringFormatting.TENTH_ZERO, "#", 10.0),
  TENTH_TWO(StringTools.StringFormatting.TENTH_TWO, "#.##", 100.0),
  QUARTER_TWO(StringTools.StringFormatting.QUARTER_TWO, "#.##", 4.0),

  HUNDRETH_ZERO(StringTools.StringFormatting.HUNDRETH_ZERO, "#", 100.0),
  HUNDRETH_ONE(StringTools.StringFormatting.HUNDRETH_ONE, "#.#", 100.0),
  HUNDRETH_TWO(StringTools.StringFormatting.HUNDRETH_TWO, "#.##", 100.0),

  MILLIONTH_ONE(StringTools.StringFormatting.MILLIONTH_ONE, "#.#", 1000000.0);

  private StringTools.StringFormatting formatting;
  private String pattern;
  private double multiply;

  Format(StringTools.StringFormatting formatting, String pattern, double multiply){
    this.formatting = formatting;
    this.pattern = pattern;
    this.multiply = multiply;
  }

  /**
   * Parsing uses the default locale's separators, and DecimalFormat.parse stops at the first
   * character it cannot use, so "3abc" reads as 3. Parsing the formatted text again rounds the
   * value to the pattern's decimals before scaling. For example, HUNDRETH_ONE turns "2.47" into
   * 2.5 and then into 250. Text that does not start with a number returns null.
   */
  public Short getScaledValue(String valueAsString) {
    DecimalFormat formatter = new DecimalFormat(pattern);
    try {
      double unformattedValue = formatter.parse(valueAsString).doubleValue();
      double formattedValue = formatter.parse(formatter.format(unformattedValue)).doubleValue();
      // The narrowing to short drops the fraction; a product outside the short range returns null,
      // for example MILLIONTH_ONE with 1.0 gives 1000000, which does not fit in a short.
      double scaledValue = formattedValue * multiply;
      if (scaledValue >= Short.MAX_VALUE + 1.0 || scaledValue <= Short.MIN_VALUE - 1.0) {
        return null;
      }
      return  ((Double)scaledValue).shortValue();
    } catch (Exception ex) {
      return null;
    }
  }


}
