/*
 * Reads typed values from a loosely typed configuration map. Falls back to the given default when
 * the map or the key's value is null.
 */
package com.selvonix.ace8android.utilities;

import java.util.Map;

public class SystemConfigurationHelper {
    public static final String ENABLED_VALUE = "Enabled";

    public static Object getConfigValue(Map<String, Object> configuration, String configKey) {
        return configuration != null ? configuration.get(configKey) : null;
    }

    public static boolean getBooleanConfig(Map<String, Object> configuration, String configKey, boolean defaultValue) {
        Object configValue = getConfigValue(configuration, configKey);
        if (configValue == null) {
            return defaultValue;
        }

        // Only a String is read: "Enabled" in any case gives true, and any other text gives false
        // rather than the default. A non-string value gives the default.
        if (configValue instanceof String) {
            return StringUtils.equalsIgnoreCase(ENABLED_VALUE, (String)configValue);
        }

        return defaultValue;
    }

    public static Integer getIntegerConfig(Map<String, Object> configuration, String configKey, Integer defaultValue) {
        Object configValue = getConfigValue(configuration, configKey);
        if (configValue == null) {
            return defaultValue;
        }

        // defaultValue covers only a missing value; conversion is left to
        // StringUtils.numberValueOf.
        return StringUtils.numberValueOf(configValue, Integer.class);
    }
}
