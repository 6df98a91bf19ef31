/*
 * Hook for deriving a WarningLevel from a parsed status message, its flags, a threshold prefix and
 * driver details. One method rates the indices passed as handled, and the other gives the level
 * for the incorrect-driver case.
 */
package com.selvonix.ace8android.view;

import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.util.Map;

public interface CustomDriverStatusHandler {

    WarningLevel getWarningLevel(DriverHelper driverHelper,
                                        byte[] thresholdPrefix,
                                        int[][] handledIndices,
                                        Map<String, Object> parsedMessage,
                                        FlagParser.FlagMap flags);

    WarningLevel getIncorrectDriverWarningLevel(DriverHelper driverHelper,
                                         byte[] thresholdPrefix,
                                         Map<String, Object> parsedMessage,
                                         FlagParser.FlagMap flags);
}
