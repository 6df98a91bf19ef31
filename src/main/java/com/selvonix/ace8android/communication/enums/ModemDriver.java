/*
 * Pairs modem driver models with a one-byte identifier.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.utils.StringTools;

public enum ModemDriver {
    AC6990(0x24),
    AC6991(0x37),
    AC6980(0x42),
    AC6992(0x4B),
    AC6982(0x50),
    AC6915(0x51),
    AC6918(0x52);

    private byte driverByte;

    ModemDriver(int driverByte) {
        // The identifiers range from 0x24 to 0x52, so each one fits in a signed byte unchanged.
        this.driverByte = (byte)(driverByte & 0xFF);
    }

    public byte getByte() {
        return driverByte;
    }

    @Override
    public String toString() {
        // Shows the identifier as "0x" followed by the hex text StringTools makes from the byte,
        // not the model name.
        return "0x" + StringTools.toHexString(driverByte);
    }
}
