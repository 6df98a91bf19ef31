/*
 * Gives an extended set of plugin states, codes 0x00 to 0x05, with display labels.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum PluginStatusEx implements ValueIndexedEnum {
    UNDEFINED(0x00,"Undefined"),
    PLUGIN_UNK(0x01,"Unknown"),
    PLUGIN_NOT_AVAIL(0x02,"N/A"),
    /**
     * This set adds unknown and not-available states, so PLUGIN_NOT_INST is 0x03 here but 0x01 in
     * PluginStatus.
     */
    PLUGIN_NOT_INST (0x03,"Not installed"),
    PLUGIN_INST_IN_USE(0x04,"In use"),
    PLUGIN_INST_NOT_USED(0x05,"Not used");

    private final int value;
    private final String strValue;

    PluginStatusEx(int value, String strValue) {
        this.value = value;
        this.strValue =  strValue;
    }

    @Override
    public int enumerationValue() {
        return value;
    }

    @Override
    public String toString() {
        // Returns the label; "N/A" belongs to PLUGIN_NOT_AVAIL here, not to UNDEFINED as in
        // PluginStatus.
        return strValue;
    }

}
