/*
 * Formats decimal coordinates as text with a fixed N or E prefix, five decimals and a trailing
 * degree sign.
 */
package com.selvonix.tsemp.utils;

public class CoordinateHelper {

    private static final char DEGREE_SIGN = '\u00b0';
    private static final char NORTH_SIGN = 'N';
    private static final char EAST_SIGN = 'E';

    public static String getLatitudeString(Double latitude) {
        // For example, 60.1699 gives "N 60.16990°".
        return String.format("%s %.5f%s", String.valueOf(NORTH_SIGN), latitude, DEGREE_SIGN);
    }

    public static String getLongitudeString(Double longitude) {
        return String.format("%s %.5f%s", String.valueOf(EAST_SIGN), longitude, DEGREE_SIGN);
    }
}
