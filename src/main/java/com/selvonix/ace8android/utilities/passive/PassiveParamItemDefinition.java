/*
 * Describes one displayed parameter: which key to read from a parameter map, and how to turn that
 * value into text through an optional enum map and default value. It also derives a warning level
 * from a status parameter or a flag, optionally refined by a custom handler loaded by class name.
 * setEnumMap keeps a reverse map in step and setStatusHandler instantiates the handler, so both
 * side effects run while Jackson deserializes the item.
 */
package com.selvonix.ace8android.utilities.passive;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.ace8android.communication.statushandlers.CustomStatusHandler;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.parser.FlagParser;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

public class PassiveParamItemDefinition extends PassiveItemDefinition {

	@JsonIgnore
	private String param = null;

	@JsonIgnore
	private String statusParam = null;

	/**
	 * Maps a numeric value to its display string; reverseEnumMap holds the inverse for
	 * getEnumValue.
	 */
	@JsonIgnore
	private Map<Integer, String> enumMap = null;

	@JsonIgnore
	private Map<String, Integer> reverseEnumMap = null;

	@JsonIgnore
	private String statusHandler = null;

	@JsonIgnore
	private CustomStatusHandler customStatusHandler = null;

	@JsonIgnore
	private String compareValue = null;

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
		// Rebuilds the inverse on every set, e.g. {0:"Off",1:"On"} gives {"Off":0,"On":1}. If two
		// keys share a string, the key iterated last wins.
		this.reverseEnumMap = new HashMap<>(enumMap.size());
		for (Map.Entry<Integer, String> entry : enumMap.entrySet()) {
			this.reverseEnumMap.put(entry.getValue(), entry.getKey());
		}
	}

	@JsonIgnore
	@Override
	public String[] getOptionArray() {
		// The strings come out in the map's iteration order.
		return (enumMap == null) ? null : enumMap.values().toArray(new String[enumMap.values().size()]);
	}

	@JsonGetter
	public String getStatusHandler() {
		return statusHandler;
	}

	@JsonSetter
	public void setStatusHandler(String statusHandler) {
		this.statusHandler = statusHandler;
		processStatusHandler();
	}

	@JsonGetter
	public String getCompareValue() {
		return compareValue;
	}

	@JsonSetter
	public void setCompareValue(String compareValue) {
		this.compareValue = compareValue;
	}

	@JsonGetter
	public String getStatusParam() {
		return statusParam;
	}

	@JsonSetter
	public void setStatusParam(String statusParam) {
		this.statusParam = statusParam;
	}

	@JsonIgnore
	public Integer getEnumValue(String aEnumString) {
		return (reverseEnumMap == null) ? null : reverseEnumMap.get(aEnumString);
	}

	@JsonIgnore
	public String getEnumString(Integer aEnumValue) {
		// Returns null for a null value or for a value absent from the map.
		return (aEnumValue == null) ? null : enumMap.get(aEnumValue);
	}

	@JsonIgnore
	public WarningLevel getWarningLevel(Map<String, Object> paramMap, FlagParser.FlagMap flagMap) {
		WarningLevel warnLevel = null;
		// With no statusParam the result is null; otherwise the level starts at NO_WARNING_LEVEL.
		if (statusParam != null) {
			warnLevel = WarningLevel.NO_WARNING_LEVEL;
			if (statusParam.contains("FLAG_")) {
				// For example, "FLAG_12" becomes "12" and flag 12 is checked in flagMap. A
				// non-numeric remainder throws NumberFormatException out of this method.
				String subString = statusParam.replace("FLAG_", "");
				Integer flag = Integer.parseInt(subString);
				warnLevel = FlagHelper.getWarningLevel(flagMap, new int[] { flag });

			} else if (paramMap != null) {
				// Otherwise statusParam names a map entry, which is used only when it already
				// holds a WarningLevel.
				Object paramValue = paramMap.get(statusParam);
				if (paramValue != null && paramValue instanceof WarningLevel)
					warnLevel = (WarningLevel) paramValue;
			}

			if (customStatusHandler != null && paramMap != null) {
				try {

					// The handler receives the display string, the level found so far and the map
					// entry named by compareValue, cast to String. A null result or any exception
					// keeps the level found so far.
					WarningLevel customWarnLevel = customStatusHandler.getWarningLevel(getValueString(paramMap),
							warnLevel, (compareValue == null) ? null : (String) paramMap.get(compareValue));
					if (customWarnLevel != null)
						warnLevel = customWarnLevel;

				} catch (Exception e) {}
			}
		}

		return warnLevel;
	}

	@JsonIgnore
	public String getEnumStringFromMap(Map<String, Object> paramMap) {
		String retVal = null;
		if (param == null) {
			return null;
		}

		// Integer values are looked up directly and strings are parsed first, e.g. "3" looks up
		// key 3. Other types and non-numeric strings give null.
		Object paramValue = paramMap.get(param);
		if (paramValue instanceof Integer) {
			retVal = enumMap.get((Integer) paramValue);
		} else if (paramValue instanceof String) {
			try {
				int intVal = Integer.parseInt((String) paramValue);
				retVal = enumMap.get(intVal);
			} catch (NumberFormatException e) {
			}
		}

		return retVal;
	}

	@JsonIgnore
	public String getValueString(Map<String, Object> paramMap) {
		String retVal = "";

		// With an enum map the mapped string is used. Otherwise strings pass through unchanged,
		// ValueIndexedEnum names have underscores turned into spaces (A_B shows as "A B"), and any
		// other value uses toString.
		if (enumMap != null) {
			retVal = getEnumStringFromMap(paramMap);
		} else {
			Object paramValue = paramMap.get(this.param);
				
			if(paramValue != null ) {
				if(paramValue instanceof String) {
					retVal = (String) paramMap.get(this.param);
				} else if (paramValue instanceof ValueIndexedEnum) {
					retVal = paramValue.toString().replace("_", " ");
				} else {
					retVal = paramValue.toString();
				}
			}

		}
		// A null or empty result falls back to the default value. With no default, a missing value
		// yields "" without an enum map and null with one.
		if ((retVal == null || retVal.isEmpty()) && getDefaultValue() != null) {
			retVal = getDefaultValue();
		}
		return retVal;
	}

	@JsonIgnore
	private void processStatusHandler() {
		if (statusHandler != null) {
			try {
				Class<CustomStatusHandler> customHandler = CustomStatusHandler.class;
				ClassLoader classLoader = this.getClass().getClassLoader();
				// The class is loaded by this class's loader and created through its no-argument
				// constructor. A class that does not implement CustomStatusHandler is skipped
				// without a message.
				Class<?> myLoaded = classLoader.loadClass(statusHandler);

				if (customHandler.isAssignableFrom(myLoaded)) {
					customStatusHandler = (CustomStatusHandler) myLoaded.newInstance();
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				// On failure only a warning is logged, and any handler set earlier is kept.
				Log.w("PassiveParamItemDefinition", "Unable to create status handler " + statusHandler, e);
			}
		}
	}

}
