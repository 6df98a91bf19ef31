/*
 * Hex conversion helpers, plus formatting of raw integer readings into display strings.
 * getFormattedString scales a value by the factor its StringFormatting constant selects and prints
 * it with grouping and fixed decimals. For versions and durations it unpacks bit fields instead.
 * Number output uses a locale held in a static field shared by all callers. cleanString strips a C
 * terminator and any non-ASCII characters.
 */
package com.selvonix.tsemp.utils;

import java.util.Locale;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class StringTools
{
    /**
     * Each constant selects either a scale factor with a decimal count or a bit-field layout in
     * getFormattedString.
     */
    public enum StringFormatting {
        HUNDRETH_ZERO,
        HUNDRETH_ONE,
        HUNDRETH_TWO,
        QUARTER_TWO,
        TENTH_ZERO,
        TENTH_TWO,
        HUNDRETH_THOUSAND_FIVE,
        MILLIONTH_ONE,
        DBMV2DBUV,
        VERSION_XY,
        VERSION_XYZ,
        SECONDS_AS_MILLIS,
        DAYS_AND_2SECS_AS_MILLIS
    };

    /**
     * This field is static and shared, so setLocale changes separators for every later call in the
     * process.
     */
    private static Locale sLocale = Locale.US;

    public static void setLocale(Locale locale)
    {
        sLocale = locale;
    }

    public static String toHexString(byte[] in)
    {
        // Gives two lowercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff".
        return String.valueOf(Hex.encodeHex(in));
    }

    public static String toHexString(byte in)
    {
        return toHexString(new byte[] {in});
    }

    public static byte[] hexStringToBytes(String hexString)
    {
        byte[] bytes = null;
        try {
            // An odd length or a non-hex character raises DecoderException, which becomes a null
            // return.
            bytes = Hex.decodeHex(hexString.toCharArray());
        } catch (DecoderException e) {
            bytes = null;
        }
        return bytes;
    }

    public static byte[] hexValueToBytes(String hex) {
        // The prefix must be a lowercase "0x"; "0x0aff" yields {0x0A, 0xFF}. Non-hex digits still
        // give null through hexStringToBytes.
        if (!hex.startsWith("0x")) {
            throw new IllegalArgumentException("Argument not a valid Hex value.");
        }
        String hexString = hex.substring(2);
        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("Argument not a valid Hex value.");
        }
        return StringTools.hexStringToBytes(hexString);
    }

    public static String bytesToHexValue(byte[] bytes) {
        return "0x" + StringTools.toHexString(bytes);
    }


    public static String getFormattedString(Integer value, StringFormatting format) {
        // A null value throws NullPointerException on unboxing.
        return getFormattedString(value.longValue(), format);
    }

    public static String getFormattedString(Long value, StringFormatting format) {
        Double formattedValue;
        Double dVal = value.doubleValue();
        String outString;
        switch (format) {
            case HUNDRETH_ZERO:
                formattedValue = dVal * 0.01;
                outString = String.format(sLocale, "%1$,.0f", formattedValue);
                break;
            case HUNDRETH_ONE:
                formattedValue = dVal * 0.01;
                outString = String.format(sLocale, "%1$,.1f", formattedValue);
                break;
            case HUNDRETH_TWO:
                formattedValue = dVal * 0.01;
                // The comma flag adds locale grouping: 123456 becomes 1234.56 and prints
                // "1,234.56" under Locale.US.
                outString = String.format(sLocale, "%1$,.2f", formattedValue);
                break;
            case QUARTER_TWO:
                formattedValue = dVal * 0.25;
                outString = String.format(sLocale, "%1$,.2f", formattedValue);
                break;
            case TENTH_ZERO:
                formattedValue = dVal * 0.1;
                outString = String.format(sLocale, "%1$,.0f", formattedValue);
                break;
            case TENTH_TWO:
                formattedValue = dVal * 0.1;
                outString = String.format(sLocale, "%1$,.2f", formattedValue);
                break;
            case HUNDRETH_THOUSAND_FIVE:
                formattedValue = dVal * 0.00001;
                outString = String.format(sLocale, "%1$,.5f", formattedValue);
                break;
            case MILLIONTH_ONE:
                formattedValue = dVal * 0.000001;
                outString = String.format(sLocale, "%1$,.1f", formattedValue);
                break;
            case DBMV2DBUV:
                // Takes tenths and adds 60, so 100 gives 10 + 60 and prints "70".
                formattedValue = 0.1 * dVal + 60;
                outString = String.format(sLocale, "%1$,.0f", formattedValue);
                break;
            case VERSION_XY:
                // The low byte is printed before the high byte, so 0x0102 gives "2.1".
                long bugBits_Y = value & 0x00FF;
                long majVers_X = (value & 0xFF00) >> 8;
                outString = bugBits_Y + "." + majVers_X;
                break;
            case VERSION_XYZ:
                // Uses a 4-bit major, a 4-bit minor and an 8-bit bug field, so 0x1203 gives
                // "1.2.3".
                bugBits_Y = value & 0x00FF;
                long minVers_Y = (value & 0x0F00) >> 8;
                majVers_X = (value & 0xF000) >> 12;
                outString = majVers_X + "." + minVers_Y + "." + bugBits_Y;
                break;
            case SECONDS_AS_MILLIS:
                outString = String.valueOf(value * 1000);
                break;
            case DAYS_AND_2SECS_AS_MILLIS:
                // The low 16 bits count 2-second units, and the bits from 16 up count days; the
                // int mask 0xFFFF0000 is sign-extended to long. For 0x00010005, the seconds part
                // is 5*2*1000 = 10000, plus 86400000 for one day, giving "86410000".
                long seconds = (value & 0x00FFFF);
                long maskDays = (value & 0xFFFF0000) >> 16;
                seconds *= 2;
                seconds *= 1000;
                long days = maskDays * 24*60*60*1000;
                long totalUp = seconds + days;
                outString = String.valueOf(totalUp);
                break;
            // Every current constant has its own case, so this branch is reached only if a
            // constant is added without one.
            default:
                outString = dVal.toString();
                break;
        }
        return outString;
    }

    /**
     * Helper that will prepare the String to what element will expect it to be. More specifically it will:
     * Remove NULL(C) termination if that's the case.
     * Remove characters outside the ASCII range.
     *
     * @param str to to clean.
     * @return clean string
     */
    public static String cleanString(String str) {
        // indexOf(0) finds the first U+0000 character and everything from there is dropped.
        // Characters above 127 are then removed, so "Ab", e-acute, NUL, "x" becomes "Ab".
        int pos = str.indexOf(0);
        if (pos > -1) {
            str = str.substring(0, pos);
        }
        return str.replaceAll("[^\\p{ASCII}]", "");
    }
}
