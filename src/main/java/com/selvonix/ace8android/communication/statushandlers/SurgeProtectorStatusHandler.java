/*
 * Maps the reported plugin straight to a level: null or "N/A" in any case gives NO_WARNING_LEVEL,
 * "Unknown" keeps statusWarningLevel, and anything else is OK.
 */
package com.selvonix.ace8android.communication.statushandlers;

import com.selvonix.ace8android.view.WarningLevel;

import java.util.List;
import java.util.Map;

public class SurgeProtectorStatusHandler implements CustomStatusHandler {

  private static final String NA = "N/A";
  private static final String UNKNOWN = "Unknown";

  @Override
  public WarningLevel getWarningLevel(String value, String plugin, WarningLevel statusWarningLevel, List<String> pluginsList, List<String> rackPluginsList, List<String> devicePluginsList, Map<String, Object> advancedSettings) {
    if (plugin == null || NA.equalsIgnoreCase(plugin)) {
      return WarningLevel.NO_WARNING_LEVEL;
    }
    if (UNKNOWN.equalsIgnoreCase(plugin)) {
      return statusWarningLevel;
    }
    // An empty string also lands here and counts as OK.
    return WarningLevel.OK;
  }
}
