/*
 * Lists test points, each with display text used both for lookup by text and, through ordinal(),
 * for its enumeration value.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;

public enum TestPoint implements ValueIndexedEnum {
    UNDEFINED ("Undefined"),
    AUTOMATIC ("Automatic"),
    OUT_1 ("Out 1"),
    OUT_2 ("Out 2"),
    OUT_3 ("Out 3"),
    OUT_4 ("Out 4");

    private static final HashMap<String, TestPoint> displayTestPointMap = new HashMap<String, TestPoint>();
    static {
        for (TestPoint testPoint : values()) {
            displayTestPointMap.put(testPoint.display, testPoint);
        }
    }

    private String display;

    TestPoint (String display) {
        this.display = display;
    }

    /**
     * Matches exact display text, e.g. "Out 1" gives OUT_1; null input and unknown text both
     * return null.
     */
    public static TestPoint displayToEnum(String returnPath) {
        if (returnPath == null) {
            return null;
        }

        return displayTestPointMap.get(returnPath);
    }

    /**
     * Get the item's enumeration value.
     *
     * @return Enumeration number
     */
    @Override
    public int enumerationValue() {
        // Ordinals give UNDEFINED 0, AUTOMATIC 1 and OUT_1 to OUT_4 as 2 to 5, so reordering the
        // constants changes these values.
        return this.ordinal();
    }
}
