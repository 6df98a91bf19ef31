package com.selvonix.ace8android.utilities;

import com.selvonix.ace8android.preference.Preferences;

/**
 * An enum for handling conversion between different units via application preferences.
 */
public enum UnitLocalization {
    /**
     * Arguments: forward conversion, inverse conversion, preference key, base unit suffix,
     * converted unit suffix.
     */
    DBUV(Conversion.DBUV_TO_DBMV, Conversion.DBMV_TO_DBUV, "show_dbuv_as_dbmv_preference", "dB\u03bcV", "dBmV"),
    CELSIUS(Conversion.CELSIUS_TO_FAHRENHEIT, Conversion.FAHRENHEIT_TO_CELSIUS, "show_celsius_as_fahrenheit_preference", "\u00b0C", "\u00baF"),
    /**
     * KM's conversions have no case in UnitConversionUtils, so enabling it would give null.
     */
    KM(Conversion.KM_TO_MILES, Conversion.MILES_TO_KM, "", "km", "miles");

    private final Conversion convertTo;
    private final Conversion convertBack;
    private final String enablePrefKey;
    private final String postFix;
    private final String convertedPostFix;

    UnitLocalization(Conversion convertTo, Conversion convertBack, String enablePrefKey, String postFix, String convertedPostFix) {
        this.convertTo = convertTo;
        this.convertBack = convertBack;
        this.enablePrefKey = enablePrefKey;
        this.postFix = postFix;
        this.convertedPostFix = convertedPostFix;
    }

    /**
     * Converts given {@code value} to different unit from original unit if enabled in application preferences.
     * @param value a Double presentation of a value
     * @return converted value or unchanged if this unit is not enabled
     * @see UnitConversionUtils#convert(Double, Conversion)
     */
    public Double localize(Double value) {
        // With the preference off, the value is returned unchanged.
        if(!Preferences.getBooleanPref(enablePrefKey, false)) return value;
        return UnitConversionUtils.convert(value, convertTo);
    }

    /**
     * Converts given {@code value} with (if required) postfix to different unit from original unit if enabled in application preferences.
     * @param value a Double presentation of a value with possible postfix
     * @param includePostFix defines if postfix should be handled in conversion
     * @return converted value or unchanged if this unit is not enabled
     * @see UnitConversionUtils#convert(String, Conversion)
     */
    public String localize(String value, boolean includePostFix) {
        if(value == null) return null;
        if(!Preferences.getBooleanPref(enablePrefKey, false)) return value;
        // A suffix is stripped only when the value ends with it and includePostFix is set;
        // otherwise the whole string is parsed.
        boolean hasPostFix = value.endsWith(postFix);
        String result = UnitConversionUtils.convert(hasPostFix && includePostFix ? value.replace(postFix, "").trim() : value, convertTo);
        // result can be null after a failed conversion, and is then returned as is.
        return hasPostFix && includePostFix && result != null ? result.concat(" " + convertedPostFix) : result;
    }

    /**
     * Performs an inverse conversion of given {@code value} if localization has been enabled.
     * @param value a Double presentation of a value
     * @return eg. converts back to Celsius if Fahrenheit has been enabled
     * @see UnitConversionUtils#convert(Double, Conversion)
     */
    public Double delocalize(Double value) {
        if(!Preferences.getBooleanPref(enablePrefKey, false)) return value;
        return UnitConversionUtils.convert(value, convertBack);
    }

    /**
     * Performs an inverse conversion of given {@code value} with (if required) postfix if localization has been enabled.
     * @param value a Double presentation of a value with possible postfix
     * @return eg. converts back to Celsius if Fahrenheit has been enabled
     * @see UnitConversionUtils#convert(String, Conversion)
     */
    public String delocalize(String value, boolean includePostFix) {
        // Unlike localize, there is no null check on value here.
        if(!Preferences.getBooleanPref(enablePrefKey, false)) return value;
        // Looks for the converted suffix, since input is expected in the localized unit.
        boolean hasPostFix = value.endsWith(convertedPostFix);
        String result = UnitConversionUtils.convert(hasPostFix && includePostFix ? value.replace(convertedPostFix, "").trim() : value, convertBack);
        return hasPostFix && includePostFix && result != null ? result.concat(" " + postFix) : result;
    }

    /**
     * Gets a localized postfix string of convert to unit if localization has been enabled.
     * @return a localized postfix string, eg. "miles", "°F", "dBmV" os simple no localization if unit is not enabled
     */
    public String getLocalizedPostFix(){
        if(!Preferences.getBooleanPref(enablePrefKey, false)) return postFix;
        return convertedPostFix;
    }

    /**
     * Gets a default postfix string
     * @return a default postfix string, eg. "km", "°C", "dBuV"
     */
    public String getNormalPostFix(){
        return postFix;
    }

}
