package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

/**
 * A ReversibleValueIndexEnum is a ValueIndexedEnum which has a helper method for getting its values based on its String value.
 * The enum's name - Not necessarily the same as the display string.
 */
public interface ReversibleValueIndexEnum extends ValueIndexedEnum {

    /**
     * Gets the enum string value of the object
     * @param value Int value of the enum
     * @return The enum's name
     */
    String getEnumString(Integer value);

    /**
     * Gets the enum integer value from a String
     * @param value a String for the enum, probably the name
     * @return Unique int id of this enum's value
     */
    Integer getEnumInteger(String value);
}
