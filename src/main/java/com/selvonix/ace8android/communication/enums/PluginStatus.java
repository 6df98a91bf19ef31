/*
 * Codes the plugin installation states 0x00 to 0x03, each with a human-readable label.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum PluginStatus implements ValueIndexedEnum {
    /**
     * UNDEFINED is shown as "N/A", not as "Undefined".
     */
    UNDEFINED(0x00,"N/A"),
    PLUGIN_NOT_INST (0x01,"Not installed"),
    PLUGIN_INST_IN_USE(0x02,"In use"),
    PLUGIN_INST_NOT_USED(0x03,"Not used");

    private final int value;
    private final String strValue;

    PluginStatus(int value, String strValue) {
        this.value = value;
        this.strValue =  strValue;
    }

    @Override
    public int enumerationValue() {
        return value;
    }

    @Override
    public String toString() {
        // Returns the label in place of the constant name, so the enum's name() must be used
        // wherever the identifier is needed.
        return strValue;
    }

}
