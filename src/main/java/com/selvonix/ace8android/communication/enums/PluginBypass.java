/*
 * Codes the plugin bypass setting: 0 undefined, 1 no force and 2 force.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum PluginBypass  implements ValueIndexedEnum {
    UNDEFINED(0x00),
    PLUGIN_NO_FORCE (0x01),
    PLUGIN_FORCE(0x02);

    private final int value;

    PluginBypass(int value) {
        this.value = value;
    }

    @Override
    public int enumerationValue() {
        // Returns the declared code as is, with no masking or lookup table.
        return value;
    }

}
