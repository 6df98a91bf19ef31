/*
 * Describes one parameter item: the key of its value in a value map, an optional number-to-text
 * enum map, and optional handler classes named in JSON. Setting a handler name loads and
 * instantiates that class at once, so getValueString and getWarningLevel can pass the value text,
 * the base warning level and the collected compare values through the custom handler. Value text
 * comes from getValueStringInternal, which maps enums, formats other objects and falls back to the
 * default value.
 */
package com.selvonix.ace8android.definitions.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.ace8android.communication.statushandlers.CustomStatusHandler;
import com.selvonix.ace8android.communication.valuehandlers.CompareValueHandler;
import com.selvonix.ace8android.communication.valuehandlers.CustomValueHandler;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.parser.FlagParser;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassiveParamItemDefinition extends PassiveItemDefinition {

    @JsonIgnore
    private String param = null;
    @JsonIgnore
    private Map<Integer, String> enumMap = null;
    /**
     * Built by setEnumMap from enumMap so that getEnumValue can look up text to get a number.
     */
    @JsonIgnore
    private Map<String, Integer> reverseEnumMap = null;
    @JsonIgnore
    private String statusHandler = null;
    /**
     * Set only when statusHandler names a loadable class that implements CustomStatusHandler.
     */
    @JsonIgnore
    private CustomStatusHandler customStatusHandler = null;
    @JsonIgnore
    private String valueHandler = null;
    @JsonIgnore
    private CustomValueHandler customValueHandler = null;
    /**
     * Lists keys into the value map; collectValues turns them into the values handed to the
     * handlers.
     */
    @JsonIgnore
    private List<String> compareValues = null;
    @JsonIgnore
    private List<String> allCompareValues = null;
    @JsonIgnore
    private List<String> allowedValues = null;

    @JsonGetter
    public String getParam() {
        return param;
    }

    @JsonSetter
    public void setParam(String param) {
        this.param = param;
    }

    @JsonGetter
    public Map<Integer, String> getEnumMap() {
        return enumMap;
    }

    @JsonSetter
    public void setEnumMap(Map<Integer, String> enumMap) {
        this.enumMap = enumMap;

        // Rebuilt on every call; a null map throws NullPointerException here. When two numbers
        // share the same text, the reverse map keeps whichever key is iterated last.
        reverseEnumMap = new HashMap<>(enumMap.size());
        for (Map.Entry<Integer, String> entry : enumMap.entrySet())
        {
            reverseEnumMap.put(entry.getValue(), entry.getKey());
        }
    }

    @Override
    @JsonIgnore
    public String[] getOptionArray() {
        if (enumMap == null)
            return null;

        // Order follows the enum map's iteration order, not the numeric order of its keys.
        return enumMap.values().toArray(new String[enumMap.values().size()]);
    }

    @JsonGetter
    public String getStatusHandler() {
        return statusHandler;
    }

    @JsonSetter
    public void setStatusHandler(String statusHandler) {
        this.statusHandler = statusHandler;
        // The handler class is loaded during deserialization, right after its name is stored.
        processStatusHandler();
    }

    /**
     * Serves as the getter for the valueHandler property; the explicit name is needed because the
     * method lacks the get prefix.
     */
    @JsonGetter("valueHandler")
    public String setValueHandler() {
        return valueHandler;
    }

    @JsonSetter
    public void setValueHandler(String mValueHandler) {
        this.valueHandler = mValueHandler;
        processValueHandler();
    }

    @JsonGetter
    public List<String> getCompareValues() {
        // Returns an empty list instead of null, so collectValues can call isEmpty on the result.
        return compareValues!=null?compareValues:Collections.emptyList();
    }

    @JsonSetter
    public void setCompareValues(List<String> compareValues) {
        this.compareValues = compareValues;
    }

    @JsonGetter
    public List<String> getAllCompareValues() {
        return allCompareValues!=null?allCompareValues:Collections.emptyList();
    }

    @JsonSetter
    public void setAllCompareValues(List<String> allCompareValues) {
        this.allCompareValues = allCompareValues;
    }

    @JsonGetter
    public List<String> getAllowedValues() {
        return allowedValues!=null?allowedValues:Collections.emptyList();
    }

    @JsonSetter
    public void setAllowedValues(List<String> allowedValues) {
        this.allowedValues = allowedValues;
    }

    @JsonIgnore
    public Integer getEnumValue(String enummap) {
        if (reverseEnumMap == null)
            return null;

        return reverseEnumMap.get(enummap);
    }

    @JsonIgnore
    public String getEnumString(Integer enummap) {
        // A null number returns null without any lookup.
        if (enummap == null)
            return null;

        return enumMap.get(enummap);
    }

    @Override
    @JsonIgnore
    public WarningLevel getWarningLevel(Map<String, Object> valueMap, FlagParser.FlagMap flagMap) {
        WarningLevel warningLevel = super.getWarningLevel(valueMap, flagMap);

        // The custom handler runs only when the base level is non-null, a handler was loaded and a
        // value map is given. Any exception from it is swallowed and the base level is kept, as it
        // is when the handler returns null.
        if (warningLevel != null && customStatusHandler != null && valueMap != null){
            try {
                List<String> cv = collectValues(getCompareValues(), valueMap);
                List<String> acv = collectValues(getAllCompareValues(), valueMap);
                WarningLevel customWl = customStatusHandler.getWarningLevel(getDisplayName(), getValueStringInternal(valueMap), warningLevel, cv, acv, getAllowedValues(), valueMap);
                if (customWl != null)
                    warningLevel = customWl;
            }catch (Exception e){}
        }

        return warningLevel;
    }

    @JsonIgnore
    public WarningLevel getRawWarningLevel(Map<String, Object> valueMap, FlagParser.FlagMap flagMap) {
        // Returns the base level without consulting the custom status handler.
        return super.getWarningLevel(valueMap, flagMap);
    }

    @JsonIgnore
    public String getEnumStringFromMap(Map<String, Object> valueMap) {
        if (param == null)
            return null;

        // An Integer is looked up directly, and a String is parsed first, so "3" reads
        // enumMap.get(3). Unparsable text or any other type gives null.
        Object value = valueMap.get(param);
        if (value instanceof Integer) {
            Integer enummap = (Integer) value;
            return enumMap.get(enummap);
        } else if (value instanceof String) {
            Integer enummap;
            String stringValue = (String) value;
            try {
                enummap = Integer.parseInt(stringValue);
                return enumMap.get(enummap);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }

    @JsonIgnore
    public String getValueStringInternal(Map<String, Object> valueMap) {
        String stringValue = null;

        // With an enum map, the text is the mapped name. Otherwise a String is used as is, a
        // ValueIndexedEnum has its underscores turned into spaces (LOW_LIMIT becomes "LOW LIMIT"),
        // and other objects use toString. A missing or null value yields "".
        if (enumMap != null)
            stringValue = getEnumStringFromMap(valueMap);
        else {
            Object value = valueMap.get(param);
            if (value != null) {
                if (value instanceof String)
                    stringValue = (String) value;
                else if (value instanceof ValueIndexedEnum)
                    stringValue = value.toString().replace("_", " ");
                else
                    stringValue = value.toString();
            } else {
                stringValue = "";
            }

        }

        // Both null and empty text fall back to defaultValue when one is set; for example, a
        // missing value with default "0" shows "0".
        if ((stringValue == null || stringValue.isEmpty()) && getDefaultValue() != null) {
            stringValue = getDefaultValue();
        }

        return stringValue;
    }


    @JsonIgnore
    public boolean valueAvailable(Map<String, Object> valueMap) {
        // True even when the key maps to null.
        return valueMap.containsKey(param);
    }

    @JsonIgnore
    public String getValueString(Map<String, Object> valueMap) {
        // Custom Value Handler override.
        String stringValue = getValueStringInternal(valueMap);
        if (this.customValueHandler != null) {

            // Compare handlers also receive the values named by compareValues and
            // allCompareValues; other handlers get only the text.
            if (customValueHandler instanceof CompareValueHandler){
                List<String> cv = collectValues(getCompareValues(), valueMap);
                List<String> acv = collectValues(getAllCompareValues(), valueMap);
                stringValue =  ((CompareValueHandler)customValueHandler).getValue(stringValue, cv, acv);
            }else{
                stringValue = customValueHandler.getValue(stringValue);
            }
        }
        return stringValue;
    }

    private List<String> collectValues(List<String> compareValues, Map<String, Object> valueMap) {
        if (compareValues.isEmpty())
            return Collections.emptyList();

        List<String> values = new ArrayList<>();
        for (String name: compareValues) {
            // Each name must map to a String or null; any other type throws ClassCastException,
            // and a name that is absent adds null.
            values.add((String)valueMap.get(name));
        }
        return values;
    }


    @JsonIgnore
    private void processStatusHandler() {
        if (statusHandler == null)
            return;

        try {
            Class<CustomStatusHandler> baseCls = CustomStatusHandler.class;
            // Loads the class with this class's own loader. A class that is not a
            // CustomStatusHandler is ignored, and load or instantiation failures only print a
            // stack trace, leaving customStatusHandler as it was.
            Class<?> implementationCls = getClass().getClassLoader().loadClass(statusHandler);
            if (baseCls.isAssignableFrom(implementationCls)) {
                customStatusHandler = (CustomStatusHandler) implementationCls.newInstance();
            }
        } catch ( ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @JsonIgnore
    private void processValueHandler() {
        // Follows the same steps as processStatusHandler, for a CustomValueHandler.
        if (valueHandler == null)
            return;

        try {
            Class<CustomValueHandler> baseCls = CustomValueHandler.class;
            Class<?> implementationCls = getClass().getClassLoader().loadClass(valueHandler);
            if (baseCls.isAssignableFrom(implementationCls)) {
                customValueHandler = (CustomValueHandler) implementationCls.newInstance();
            }
        } catch ( ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
