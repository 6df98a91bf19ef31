/*
 * Decides the warning level for a diplex status: no plugin gives NO_WARNING_LEVEL, a supported and
 * valid plugin that every pluginsList entry equals gives OK, and anything else keeps the caller's
 * statusWarningLevel.
 */
package com.selvonix.ace8android.communication.statushandlers;

import com.selvonix.ace8android.communication.DiplexMatcher;
import com.selvonix.ace8android.view.WarningLevel;

import java.util.List;
import java.util.Map;

public class CombinedDiplexStatusHandler implements CustomStatusHandler {

  @Override
  public WarningLevel getWarningLevel(String value, String plugin, WarningLevel statusWarningLevel, List<String> pluginsList, List<String> rackPluginsList, List<String> devicePluginsList, Map<String, Object> advancedSettings) {
    WarningLevel warningLevel = statusWarningLevel;
    if (plugin != null && !plugin.isEmpty()) {
      // An empty devicePluginsList restricts nothing, so any plugin counts as supported.
      boolean isDiplexSupported = (devicePluginsList.size() == 0 || devicePluginsList.contains(plugin));
      boolean isValueOk = isValueOk(plugin);
      boolean isAllowed = false;
      if (isDiplexSupported && isValueOk) {
        isAllowed = true;
        // Every plugin in the list has to be the same as this one
        for (String pluginFromRack : pluginsList) {
          if (!plugin.equals(pluginFromRack)) {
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
   * Starts the tally for type at 1 when absent, else adds one.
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
