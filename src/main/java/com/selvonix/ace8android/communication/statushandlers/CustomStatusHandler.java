/*
 * Per-status rule: from the reported plugin, the rack and device plugin lists and settings,
 * returns the warning level to show.
 */
package com.selvonix.ace8android.communication.statushandlers;

import com.selvonix.ace8android.view.WarningLevel;

import java.util.List;
import java.util.Map;

public interface CustomStatusHandler {

  WarningLevel getWarningLevel(String value, String plugin, WarningLevel statusWarningLevel, List<String> pluginsList, List<String> rackPluginsList, List<String> devicePluginsList, Map<String, Object> advancedSettings);
}
