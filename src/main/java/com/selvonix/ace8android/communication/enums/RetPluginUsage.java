/*
 * Lists how a return plugin is used, each with an explicit protocol value and a display string.
 * The display string is both what toString returns and the key for lookups by text.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

public enum RetPluginUsage implements ValueIndexedEnum {
    UNDEFINED(0, "Undefined"),
    PLUGIN_IF_INSTALLED(1, "Use if installed"),
    PLUGIN_NEVER(2, "Never use"),
    PLUGIN_DURING_INGRESS_ALARM(3, "Use during ingress alarm");

    /**
     * Filled by the static block from toString(), so it is keyed by display text:
     * getFromString("Never use") gives PLUGIN_NEVER, while "PLUGIN_NEVER" or any unknown text
     * gives null.
     */
    static final Map<String, RetPluginUsage> namePluginMap = new HashMap<String, RetPluginUsage>();

    public static RetPluginUsage getFromString(String str) {
        return namePluginMap.get(str);
    }
    private final int value;
    private final String strValue;

    static {
        for (RetPluginUsage pluginUsage : values()) {
            namePluginMap.put(pluginUsage.toString(), pluginUsage);
        }
    }
    RetPluginUsage(int value, String str) {
        this.value = value;
        this.strValue = str;
    }

    /**
     * Returns the explicit value, 0 to 3, rather than relying on declaration order.
     */
    @Override
    public int enumerationValue() {
        return value;
    }

    @Override
    public String toString() {
        return strValue;
    }

}
