/*
 * Links diplex filter name prefixes to the return-path plugins they accept, and looks up a prefix
 * by its exact constant name.
 */
package com.selvonix.ace8android.communication.enums;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public enum DiplexFilterPrefix {
    CXF06 (new ReturnPathPlugin[]{ReturnPathPlugin.AC6254}),
    CXF08 (new ReturnPathPlugin[]{ReturnPathPlugin.AC6255}),
    CXF20 (new ReturnPathPlugin[]{ReturnPathPlugin.AC6256, ReturnPathPlugin.AC6257}),
    CXF04 (new ReturnPathPlugin[]{}),
    ICON6243 (new ReturnPathPlugin[]{}),
    ICON6245 (new ReturnPathPlugin[]{}),
    ICON6249 (new ReturnPathPlugin[]{}),
    ICON6241 (new ReturnPathPlugin[]{});

    /**
     * An empty array means the prefix accepts no plugin; only CXF20 lists two.
     */
    private ReturnPathPlugin[] matchingPlugins;

    private DiplexFilterPrefix(ReturnPathPlugin[] matchingPlugins) {
        this.matchingPlugins = matchingPlugins;
    }

    /**
     * ArrayUtils.contains compares with equals, so CXF20 matches AC6256 and AC6257, while CXF04
     * and the ICON prefixes return false for every plugin.
     */
    public boolean matches(ReturnPathPlugin plugin) {
        return ArrayUtils.contains(matchingPlugins, plugin);
    }

    /**
     * Filled in the static block after the constants exist, keyed by name().
     */
    private final static Map<String, DiplexFilterPrefix> conversionMap = new HashMap<>();

    static {
        for(DiplexFilterPrefix value : DiplexFilterPrefix.values()) {
            conversionMap.put(value.name(), value);
        }
    }

    /**
     * Works like valueOf but returns null instead of throwing for an unknown or differently cased
     * string, such as "cxf06".
     */
    public static DiplexFilterPrefix getValue(String str) {
        return conversionMap.get(str);
    }
}
