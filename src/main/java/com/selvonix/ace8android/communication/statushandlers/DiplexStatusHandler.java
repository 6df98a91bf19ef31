/*
 * Gives OK to a supported, valid plugin only when its type outnumbers every other valid type in
 * pluginsList, with the reported plugin itself counted once; no plugin gives NO_WARNING_LEVEL, and
 * other cases keep statusWarningLevel.
 */
package com.selvonix.ace8android.communication.statushandlers;

import com.selvonix.ace8android.communication.DiplexMatcher;
import com.selvonix.ace8android.view.WarningLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiplexStatusHandler implements CustomStatusHandler {

  @Override
  public WarningLevel getWarningLevel(String value, String plugin, WarningLevel statusWarningLevel, List<String> pluginsList, List<String> rackPluginsList, List<String> devicePluginsList, Map<String, Object> advancedSettings) {
    WarningLevel warningLevel = statusWarningLevel;
    if (plugin != null && !plugin.isEmpty()) {
      // An empty devicePluginsList places no restriction on the plugin.
      boolean isDiplexSupported = (devicePluginsList.size() == 0 || devicePluginsList.contains(plugin));
      boolean isValueOk = isValueOk(plugin);
      Map<String, Integer> counterMap = null;
      boolean isAllowed = false;
      if (isDiplexSupported && isValueOk) {
        counterMap = new HashMap<>();
        // Entries that DiplexMatcher rejects are left out of the tally, so they cannot outvote the
        // plugin.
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
        // After removing the plugin's own count, only rival counts remain to compare. Example:
        // pluginsList [A, A, B] with plugin A counts A=3 and B=1, so OK; [B] with plugin A ties 1
        // to 1 and is refused.
        Integer currentCountValue = 0;
        if (currentCount != null) currentCountValue = currentCount;
        for (Integer integer : counterMap.values()) {
          if (currentCountValue <= integer) {
            isAllowed = false;
            break;
          }
        }
      }
      if (isAllowed) warningLevel = WarningLevel.OK;
    } else {
      warningLevel = WarningLevel.NO_WARNING_LEVEL;
    }
    return warningLevel;
  }

  private boolean isValueOk(String value) {
    return DiplexMatcher.checkIfDiplexIsValidType(value);
  }

  /**
   * Starts a type at 1, else adds one.
   */
  private void addCount(Map<String, Integer> counterMap, String type) {
    Integer count = counterMap.get(type);
    if (count == null) {
      counterMap.put(type, 1);
    } else {
      counterMap.put(type, count + 1);
    }
  }
}
