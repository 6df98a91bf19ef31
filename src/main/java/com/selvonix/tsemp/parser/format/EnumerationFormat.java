/*
 * Maps a number of up to four bytes on the wire to an enumeration entry and back. The entry comes
 * from one of three sources: a Java enum named by enumClass, a list of strings whose position
 * gives the number, or an explicit number-to-string map. format and unformat choose the source in
 * the same order: enum class first, then the list, then the map. Only format rejects having both a
 * list and a map set. Numbers the list or map do not cover come back from format as decimal text,
 * while unknown names make unformat throw.
 */
package com.selvonix.tsemp.parser.format;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.utils.BitConverter;
import com.selvonix.tsemp.utils.ByteHelper;

import java.util.List;
import java.util.Map;

/**
 * EnumerationFormat formatter handles the formatting of enumerations. It can handle String and Java JDK 5+ Enums.
 * <p>
 * When the string values are needed an enumerationValues list can be used:
 *
 * <pre>
 * <code>
 * formatter = new EnumerationFormat();
 * List<String> enumValues = Arrays.asList("one","two","three","four","five","six","seven");
 * formatter.setEnumerationValues(enumValues);
 * formatter.setZeroBased(false); //if this is set, then the value 1 maps to the first element in enumValues
 * Object result = formatter.format(hexToByteArray("05"))
 * </code>
 * </pre>
 *
 */
public class EnumerationFormat extends Format {

    private static final long serialVersionUID = 7096392314476714560L;

    /**
     * Values are used for converting the enumeration value to string representation
     */
    @JsonIgnore
    protected List<String> enumerationValues;
    /**
     * Is the enumeration value zero based or 1 based
     */
    @JsonIgnore
    protected Boolean zeroBased = true;
    /**
     * Maps enumeration values to their string representations.
     */
    @JsonIgnore
    protected Map<Integer, String> enumerationMap;
    /**
     * Name of the enumeration class.
     */
    @JsonIgnore
    protected String enumClass = null;

    @Override
    public Object format(byte[] value) throws IllegalArgumentException, IllegalStateException {

        // The limit keeps the read within the 32 bits of the int index.
        if (value.length > 4) {
            throw new IllegalArgumentException("Too long byte array, cannot convert to integer value.");
        }

        /** Extract index from value */
        BitConverter bitConverter = new BitConverter(value);
        // All bits of the value are read as one number, so a two-byte value gives a 16-bit index.
        int index = (int) bitConverter.getNextBits(value.length * 8);

        // enumClass wins even when a list or map is also set; the both-set check below applies
        // only when no enum class is named.
        if (enumClass != null) {
            /** Enum class instances */
            return processEnumClass(index);

        } else if (enumerationValues != null) {
            /** Strings */

            if (enumerationMap != null) {
                throw new IllegalStateException("Either enumeration values or enumeration map must be defined, not both.");
            }

            return processEnumerationValues(index);

        } else if (enumerationMap != null) {
            return processEnumerationMap(index);
        } else {
            throw new IllegalStateException("Either enumeration values or enumeration map must be defined.");
        }

    }

    @Override
    public byte[] unformat(Object value, Integer wireFieldLength) throws IllegalArgumentException, IllegalStateException {

        if (value == null) {
            throw new IllegalArgumentException("Null values not accepted.");
        } else if (wireFieldLength == null || wireFieldLength.intValue() <= 0) {
            throw new IllegalArgumentException("Parameter wireFieldLength must be set and > 0.");
        }

        // An enum constant is encoded from its own value or ordinal, so the configured source is
        // not consulted for it.
        if (value.getClass().isEnum()) {
            return unformatEnum(value, wireFieldLength);
        } else {
            String val = value.toString();

            // Anything else is matched by its toString text, in the same source order as format
            // but without the both-set check.
            if (enumClass != null) {
                /** Enum class instances */
                return unformatEnumClass(val, wireFieldLength);
            } else if (enumerationValues != null) {
                /** Strings */
                return unformatEnumerationValues(val, wireFieldLength);
            } else if (enumerationMap != null) {
                return unformatEnumerationMap(val, wireFieldLength);
            } else {
                throw new IllegalStateException("No enumerationValues, enumerationMap or enumClass defined, and given parameter is not an" +
                        " Enum. Cannot unformat data.");
            }
        }
    }

    /**
     * A ValueIndexedEnum is encoded with enumerationValue(), any other enum with its ordinal, and
     * ByteHelper packs the number into wireFieldLength bytes.
     */
    private byte[] unformatEnum(Object value, int wireFieldLength) throws IllegalArgumentException {
        int index;

        if (ValueIndexedEnum.class.isAssignableFrom(value.getClass())) {
            ValueIndexedEnum valueObject = (ValueIndexedEnum) value;
            index = valueObject.enumerationValue();
        } else {
            Enum<?> valueObject = (Enum<?>) value;
            index = valueObject.ordinal();
        }

        return ByteHelper.packNumberToArray(index, wireFieldLength);
    }

    private byte[] unformatEnumClass(String value, int wireFieldLength) throws IllegalArgumentException, IllegalStateException {

        try {
            // The class is looked up by name through this class's class loader on every call.
            Class<?> eClass = getClass().getClassLoader().loadClass(enumClass);

            if (!eClass.isEnum()) {
                throw new IllegalStateException("The enumClass is not an Enum.");
            }
            // The text must equal a constant name exactly, and Enum.valueOf throws
            // IllegalArgumentException for an unknown name. The constant then goes through
            // unformatEnum, so a value-indexed enum is written with its own number rather than its
            // ordinal.
            Enum<?> enumVal = Enum.valueOf((Class<Enum>) eClass, value);
            if (enumVal == null) {
                throw new IllegalArgumentException("Enum value '" + value + "' not found in enumeration: '" + eClass.getName() + "'.");
            }
            return unformatEnum(enumVal, wireFieldLength);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Enum class '" + enumClass + "' not found.", e);
        }
    }

    private byte[] unformatEnumerationValues(String value, int wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        // Numbering starts at 0 or 1 as zeroBased says, and the first equal entry wins. With
        // zeroBased false and the list "one","two","three", "two" is written as 2.
        int val = zeroBased.booleanValue() ? 0 : 1;
        for (String str : enumerationValues) {
            if (value.equals(str)) {
                return ByteHelper.packNumberToArray(val, wireFieldLength);
            }
            val++;
        }

        throw new IllegalArgumentException("Enum value '" + value + "' not found in the enumeration.");
    }

    private byte[] unformatEnumerationMap(String value, int wireFieldLength) throws IllegalArgumentException, IllegalStateException {
        // Reverse lookup by scanning entries; if two keys share a text, the key returned depends
        // on the map's iteration order.
        for (Map.Entry<Integer, String> entry : enumerationMap.entrySet()) {
            if (value.equals(entry.getValue())) {
                return ByteHelper.packNumberToArray(entry.getKey().intValue(), wireFieldLength);
            }
        }

        throw new IllegalArgumentException("Enum value '" + value + "' not found in the enumeration.");
    }

    private Object processEnumerationValues(int index) {
        /** Handle indexing */
        if (!zeroBased.booleanValue()) {
            // A one-based wire value is shifted to a list position, so wire 0 becomes -1 and is
            // rejected below.
            --index;
        }
        if (index < 0) {
            throw new IllegalArgumentException("Index out of bounds: " + index + ".");
        }

        // Positions past the list end return the position as text. For example, one-based with
        // seven entries and wire value 9 gives index 8 and the result "8".
        if (enumerationValues.size() <= index) {
            return String.valueOf(index);
        }

        return enumerationValues.get(index);
    }

    private Object processEnumClass(int index) {
        try {
            Class<?> eClass = getClass().getClassLoader().loadClass(enumClass);

            if (!eClass.isEnum()) {
                throw new IllegalStateException("The enumClass is not an Enum.");
            }

            Object[] enums = eClass.getEnumConstants();
            if (ValueIndexedEnum.class.isAssignableFrom(eClass)) {

                // For value-indexed enums the wire number is compared with each constant's
                // enumerationValue() and the first match is returned. No match is an error, unlike
                // the list and map cases.
                for (Object e : enums) {
                    ValueIndexedEnum v = (ValueIndexedEnum) e;
                    if (v.enumerationValue() == index) {
                        return v;
                    }
                }
                throw new IllegalArgumentException("Invalid value indexed enum index.");
            } else {
                // Plain enums are indexed by ordinal in declaration order, so index 2 is the third
                // declared constant.
                if (enums.length <= index) {
                    throw new IllegalArgumentException("Invalid enum index.");
                }

                return enums[index];
            }

        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class '" + enumClass + "' cannot be loaded.", e);
        }
    }

    private Object processEnumerationMap(int index) {
        // The int index is boxed to Integer for the lookup, so it matches only Integer keys.
        Object res = enumerationMap.get(index);

        // Unmapped numbers come back as their decimal text instead of an error.
        if (res == null) {
            return String.valueOf(index);
        }

        return res;
    }

    @JsonGetter
    public List<String> getEnumerationValues() {
        return enumerationValues;
    }

    @JsonSetter
    public void setEnumerationValues(List<String> enumerationValues) {
        this.enumerationValues = enumerationValues;
    }

    @JsonGetter
    public Boolean getZeroBased() {
        return zeroBased;
    }

    @JsonSetter
    public void setZeroBased(Boolean zeroBased) {
        this.zeroBased = zeroBased;
    }

    @JsonGetter
    public Map<Integer, String> getEnumerationMap() {
        return enumerationMap;
    }

    @JsonSetter
    public void setEnumerationMap(Map<Integer, String> enumerationMap) {
        this.enumerationMap = enumerationMap;
    }

    @JsonGetter
    public String getEnumClass() {
        return enumClass;
    }

    @JsonSetter
    public void setEnumClass(String enumClass) {
        this.enumClass = enumClass;
    }

}
