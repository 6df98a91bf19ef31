/*
 * Ties each plugin constant to the DiplexFilterPrefix it fits, and looks plugins up by constant
 * name.
 */
package com.selvonix.ace8android.communication.enums;

import java.util.HashMap;
import java.util.Map;

public enum ReturnPathPlugin {
    AC6254 (DiplexFilterPrefix.CXF06),
    AC6255 (DiplexFilterPrefix.CXF08),
    AC6256 (DiplexFilterPrefix.CXF20),
    AC6257 (DiplexFilterPrefix.CXF20);

    private DiplexFilterPrefix matchingDiplexFilter;
    private static final Map<String, ReturnPathPlugin> conversionMap = new HashMap<String, ReturnPathPlugin>();

    static {
        for (final ReturnPathPlugin value : values()) {
            // Keyed by name(), so getValue("AC6255") returns AC6255 and any other text returns
            // null.
            conversionMap.put(value.name(), value);
        }
    }

    public static ReturnPathPlugin getValue(String name) {
        return conversionMap.get(name);
    }

    ReturnPathPlugin(DiplexFilterPrefix matchingDiplexFilter) {
        this.matchingDiplexFilter = matchingDiplexFilter;
    }

    /**
     * AC6256 and AC6257 both match CXF20, so one filter can match more than one plugin;
     * matches(null) is false.
     */
    public boolean matches(DiplexFilterPrefix diplexFilter) {
        return matchingDiplexFilter.equals(diplexFilter);
    }

}
