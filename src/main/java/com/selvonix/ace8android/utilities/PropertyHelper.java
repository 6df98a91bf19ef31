/*
 * Maps analog and discrete alarm properties to warning levels through two static lookup maps built
 * on first use. A property that is not in the maps yields null, so callers must handle a missing
 * level. Both getters share the same init, which fills both maps at once.
 */
package com.selvonix.ace8android.utilities;

import com.selvonix.ace8android.communication.enums.AnalogProperty;
import com.selvonix.ace8android.communication.enums.DiscreteProperty;
import com.selvonix.ace8android.view.WarningLevel;

import java.util.HashMap;

public class PropertyHelper {
    private static HashMap<AnalogProperty, WarningLevel> analogProperties = null;
    private static HashMap<DiscreteProperty, WarningLevel> discreteProperties = null;

    public static WarningLevel analogPropertyToWarningLevel(AnalogProperty property) {
        if(analogProperties == null) {
            // init fills both maps, so the first call to either getter also prepares the other.
            init();
        }
        return analogProperties.get(property);
    }

    public static WarningLevel discretePropertyToWarningLevel(DiscreteProperty property) {
        if (discreteProperties == null) {
            init();
        }
        return discreteProperties.get(property);
    }

    /**
     * Replaces both maps on every call. Any property not put here gets null from the getters.
     */
    static void init() {
        analogProperties = new HashMap<>();
        analogProperties.put(AnalogProperty.LOLO, WarningLevel.ERROR);
        analogProperties.put(AnalogProperty.HIHI, WarningLevel.ERROR);
        analogProperties.put(AnalogProperty.LO, WarningLevel.WARNING);
        analogProperties.put(AnalogProperty.HI, WarningLevel.WARNING);
        analogProperties.put(AnalogProperty.NOMINAL, WarningLevel.OK);

        discreteProperties = new HashMap<>();
        discreteProperties.put(DiscreteProperty.MAJOR, WarningLevel.ERROR);
        discreteProperties.put(DiscreteProperty.MINOR, WarningLevel.WARNING);
        discreteProperties.put(DiscreteProperty.NOTIFICATION, WarningLevel.NOTIFICATION);
        discreteProperties.put(DiscreteProperty.NOMINAL, WarningLevel.OK);
    }
}
