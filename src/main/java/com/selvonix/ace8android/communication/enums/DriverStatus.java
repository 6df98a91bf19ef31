/*
 * Defines driver status flags as single bits within one byte.
 */
package com.selvonix.ace8android.communication.enums;

public enum DriverStatus {
    TEST_MODE(0x01),
    COMM_ONLY(0x02),
    USB_POWERED(0x04)
    ;

    byte statusByte;

    DriverStatus(int statusByte) {
        // Stored as a byte; each value fits, so no sign change occurs.
        this.statusByte = (byte)(statusByte & 0xFF);
    }

    public byte getByte() {
        return statusByte;
    }
}
