/*
 * Rates a status by pairing the first pluginsList entry with the reported plugin: a true result
 * from DiplexMatcher.checkIfDiplexAndPluginMatches(slope, plugin) gives OK; the argument order is
 * the reverse of DiplexGainSlopeStatusHandler.
 */
package com.selvonix.ace8android.communication.statushandlers;

import com.selvonix.ace8android.communication.DiplexMatcher;
import com.selvonix.ace8android.view.WarningLevel;

import java.util.List;
import java.util.Map;

public class GainSlopeStatusHandler implements CustomStatusHandler {

  private static final String NA_VALUE = "N/A";

  @Override
  public WarningLevel getWarningLevel(String value, String plugin, WarningLevel statusWarningLevel, List<String> pluginsList, List<String> rackPluginsList, List<String> devicePluginsList, Map<String, Object> advancedSettings) {
    boolean printSlopeAndDiplexNotMatching = false;
    boolean printSlopeButNotDiplex = false;

    String slopeFromPluginsList = null;

    WarningLevel warningLevel;

    // An empty pluginsList gives a null slope, so with no plugin the result stays
    // statusWarningLevel.
    if (pluginsList.size() > 0) {
      slopeFromPluginsList = pluginsList.get(0);
    }

    if (plugin == null || plugin.isEmpty()) {
      printSlopeButNotDiplex = true;
    } else {
      printSlopeAndDiplexNotMatching = DiplexMatcher.checkIfDiplexAndPluginMatches(slopeFromPluginsList, plugin);
    }

    warningLevel = statusWarningLevel;
    if (printSlopeAndDiplexNotMatching) {
      warningLevel = WarningLevel.OK;
    } else if (printSlopeButNotDiplex && (!printSlopeButNotDiplex || (slopeFromPluginsList != null && slopeFromPluginsList.contains(NA_VALUE)))) {
      warningLevel = WarningLevel.NO_WARNING_LEVEL;
    }
    return warningLevel;
  }
}
