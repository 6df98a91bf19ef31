package com.selvonix.tsemp.flags;

/**
 * Flag field types via with a flag field type is found in the application and BIOS.
 */
public enum FlagFieldType {

    /**
     * Origin of the field is BIOS and the field contains alarms.
     */
    BIOS_ALARM, BIOS_WARNING, BIOS_NOTIFICATION,

    /**
     * Origin of the field is application and field contains alarms.
     */
    APPLICATION_ALARM, APPLICATION_WARNING, APPLICATION_NOTIFICATION

}
