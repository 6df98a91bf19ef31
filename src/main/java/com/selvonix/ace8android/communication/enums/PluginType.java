/*
 * Lists plugin models with sequential codes 0 to 9 and a lookup by constant name.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

public enum PluginType implements ValueIndexedEnum {
    Undefined(0),
    None(1),
    Other(2),
    TXS802(3),
    TXS804(4),
    TXS808(5),
    TXE605(6),
    TXE602(7),
    TDA802(8),
    TDA804(9)
    ;

    /**
     * Keyed by toString, which this enum does not override, so each key is the constant name, such
     * as "TXE605".
     */
    static final Map<String, PluginType> mStringPluginMap = new HashMap<>();

    static {
        for (PluginType pluginType : PluginType.values()) {
            mStringPluginMap.put(pluginType.toString(), pluginType);
        }
    }

    /**
     * Matching is exact and case-sensitive, and null is returned for an unknown name; there is no
     * lookup by code.
     */
    public static PluginType getPluginFromString(String stringNameOfPlugin) {
        return mStringPluginMap.get(stringNameOfPlugin);
    }

    private final int mValue;

    PluginType(int value) {
        this.mValue = value;
    }


    @Override
    public int enumerationValue() {
        // The codes follow declaration order here but are stored explicitly, so reordering the
        // constants does not change them.
        return mValue;
    }
}
