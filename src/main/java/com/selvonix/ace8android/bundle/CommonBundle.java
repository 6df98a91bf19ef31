/*
 * Declares the shared string key constants for power save, routing mode, OLC and RPD offsets, the
 * ALC-only flag, adjustment mode and output settings.
 */
package com.selvonix.ace8android.bundle;

public interface CommonBundle {

    String RET_POWER_SAVE = "retPowerSave";
    String ROUTING_MODE = "routingMode";
    String OLC_OFFSET = "olcOffset";
    String RPD_OFFSET = "rpdOffset";
    String ALC_ONLY = "showOnlyALC";
    String ADJUSTMENT = "adjustmentMode";
    String OUTPUT_34_ENABLING = "output34Enabling";
    String OUTPUT_SETTINGS = "showOutputSettings";
    String CONTROL_OUTPUTS = "controlOutputs";
}
