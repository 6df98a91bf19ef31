/*
 * Uses the same majority rule as DiplexStatusHandler, but a lost vote or a missing plugin gives
 * NO_WARNING_LEVEL. An unsupported or invalid plugin keeps statusWarningLevel unless the plugin
 * and every pluginsList entry are "Unknown" and value does not match the DIPLEX_SELECTION setting.
 */
package com.selvonix.ace8android.communication.statushandlers;

import com.selvonix.ace8android.communication.DiplexMatcher;
import com.selvonix.ace8android.utilities.TypeHelper;
import com.selvonix.ace8android.view.WarningLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiplexInputOutputStatusHandler implements CustomStatusHandler {

  private static final String UNKNOWN = "Unknown";

  @Override
  public WarningLevel getWarningLevel(String value, String plugin, WarningLevel statusWarningLevel, List<String> pluginsList, List<String> rackPluginsList, List<String> devicePluginsList, Map<String, Object> advancedSettings) {
    WarningLevel warningLevel = WarningLevel.NO_WARNING_LEVEL;
    if (plugin != null && !plugin.isEmpty()) {
      // value is parsed only for the DIPLEX_SELECTION comparison in the unsupported branch.
      Integer intValue = TypeHelper.convertStringToInt(value);
      boolean isDiplexSupported = (devicePluginsList.size() == 0 || devicePluginsList.contains(plugin));
      boolean isValueOk = isValueOk(plugin);
      Map<String, Integer> counterMap = null;
      boolean isAllowed = false;
      if (isDiplexSupported && isValueOk) {
        counterMap = new HashMap<>();
        for (String pluginFromRack : pluginsList) {
          if (isValueOk(pluginFromRack)) {
            addCount(counterMap, pluginFromRack);
          }
        }
        isAllowed = true;
        if (isValueOk(plugin)) {
          addCount(counterMap, plugin);
        }
        // Allowed only when this type is more common than any other type
        Integer currentCount = counterMap.remove(plugin);
        Integer currentCountValue = 0;
        if (currentCount != null) currentCountValue = currentCount;
        for (Integer integer : counterMap.values()) {
          if (currentCountValue <= integer) {
            isAllowed = false;
            break;
          }
        }
      } else {
        // The setting is cast to String, so it must be stored as a String.
        Integer diplexStatus = TypeHelper.convertStringToInt((String) advancedSettings.get("DIPLEX_SELECTION"));
        // Collections.frequency compares with equals, so entries must be exactly "Unknown" while
        // the plugin may differ in case; an empty pluginsList also counts as holding no diplex.
        boolean noDiplexInRack = UNKNOWN.equalsIgnoreCase(plugin) && Collections.frequency(pluginsList, UNKNOWN) == pluginsList.size();
        boolean isSameDiplexValue = intValue != null && intValue.equals(diplexStatus);
        // When value parses to the same integer as the setting, or the rack holds some other
        // entry, the caller's level is returned; otherwise the method falls through to
        // NO_WARNING_LEVEL.
        if (isSameDiplexValue || !noDiplexInRack) return statusWarningLevel;
      }
      if (isAllowed) warningLevel = WarningLevel.OK;
    }
    return warningLevel;
  }

  private boolean isValueOk(String value) {
    return DiplexMatcher.checkIfDiplexIsValidType(value);
  }

  private void addCount(Map<String, Integer> counterMap, String type) {
    Integer count = counterMap.get(type);
    if (count == null) {
      counterMap.put(type, 1);
    } else {
      counterMap.put(type, count + 1);
    }
  }
}
