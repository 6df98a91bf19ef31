/*
 * Describes each pilot type by a numeric code, a display label, an optional alternate label and an
 * int bit value (-1, -2 or 2).
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum PilotType implements ValueIndexedEnum {
    Analog          (0x00, "A: Analog",     -1),
    /**
     * Digital, AnnexB and OFDM use the four-argument constructor to set an alternate label; the
     * others have none.
     */
    Digital         (0x01, "D: Digital",     "D: EU QAM", -1),
    WideBand        (0x02, "W: WideBand",   -2),
    AnnexB          (0x03, "B: Annex B",    "U: US QAM", 2),
    OFDM            (0x04, "C: OFDM",       "O: OFDM", 2),
    MinHold         (0x05, "I: MinHold",    -2),
    MaxHold         (0x06, "A: MaxHold",    -2),
    /**
     * The code 0x0F breaks the 0x00 to 0x06 sequence of the types above.
     */
    NOT_SET         (0x0F, "Not set",       -2);

    private final int value;
    private final String displayValue;
    private final String altDisplayValue;
    private final int bit;

    PilotType(int value, String displayValue, int bit) {
        this.value = value;
        this.displayValue = displayValue;
        // A null here makes getDisplayValue fall back to the main label.
        this.altDisplayValue = null;
        this.bit = bit;
    }

    PilotType(int value, String displayValue, String altDisplayValue, int bit) {
        this.value = value;
        this.displayValue = displayValue;
        this.altDisplayValue = altDisplayValue;
        this.bit = bit;
    }

    @Override
    public int enumerationValue() {
        return value;
    }

    @Override
    public String toString() {
        // Always returns the main label, so Digital prints "D: Digital" even though
        // getDisplayValue gives "D: EU QAM".
        return displayValue;
    }

    public String getDisplayValue() {
        // The alternate label wins when one is present: AnnexB gives "U: US QAM", while Analog,
        // which has none, gives "A: Analog".
        if (altDisplayValue != null) {
            return altDisplayValue;
        }

        return displayValue;
    }

    public int getBit() {
        return bit;
    }
}
