/*
 * Defines the alignment outcomes a device reports as integer indexes, each with the text shown in
 * the toast and a warning level for its color. getAlignmentStatusFromIndex turns a reported index
 * into a constant, and isOk separates specific results from summary or in-progress states.
 * getWarningLevel picks the color, using the return-path level for Return path alignments and
 * letting driver-specific rules downgrade some range failures to WARNING.
 */
package com.selvonix.ace8android.view.statusViews.helpers;

import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.view.WarningLevel;

import static com.selvonix.ace8android.view.statusViews.helpers.Alignment.*;

enum AlignmentStatus {
    /**
     * Ordinals are the reported indexes, so constants must not be reordered or inserted; UNDEFINED
     * at 0 is never returned by getAlignmentStatusFromIndex.
     */
    UNDEFINED("Undefined", WarningLevel.NO_WARNING_LEVEL),
    NEVER_RUN("Not set to run", WarningLevel.WARNING),
    RUNNING("Adjusting...", WarningLevel.WARNING),
    OK("Adjustment OK", WarningLevel.OK),
    NO_TUNER_MODULE("No tuner module", WarningLevel.ERROR),
    PILOTS_RANGE("Pilot target out of range", WarningLevel.ERROR),
    INTERSTAGE_RANGE("Interstage slope out of range", WarningLevel.ERROR),
    PILOTS_NOT_FOUND("Pilot not found", WarningLevel.ERROR),
    INPUT_SLOPE_RANGE("Input slope out of range", WarningLevel.ERROR),
    GAIN_RANGE("Gain out of range", WarningLevel.ERROR, WarningLevel.WARNING),
    CABLE("Cable simulator may be needed", WarningLevel.WARNING),
    GAIN_SLOPE_SATURATED("Gain / slope saturated,", WarningLevel.WARNING),
    UNKNOWN("Unknown plug-in", WarningLevel.ERROR),
    GAIN_2_RANGE("Gain 2 out of range", WarningLevel.ERROR, WarningLevel.WARNING),
    INTERSTAGE_2_RANGE("Interstage slope 2 out of range", WarningLevel.ERROR),
    OPTICAL_INPUT_RANGE("Optical input power out of range",WarningLevel.ERROR),
    WAITING_RUNNINNG("Waiting for running",WarningLevel.ERROR),
    CANCELLED("Cancelled", WarningLevel.NOTIFICATION),

    WARNING("Warning", WarningLevel.WARNING),
    ERROR("Error",WarningLevel.ERROR),

    UNKNOWN_MODULE("Unknown module",WarningLevel.ERROR),

    SLOPE_TOO_LOW("Slope too low", WarningLevel.ERROR),
    SLOPE_TOO_HIGH("Slope too high", WarningLevel.ERROR),
    SLOPE_TOO_LOW2("Slope too low", WarningLevel.WARNING),
    SLOPE_TOO_HIGH2("Slope too high", WarningLevel.WARNING),
    ;

    private final String description;
    private final WarningLevel warningLevel;
    /**
     * Level used for alignments whose source is Return path; it equals warningLevel except for
     * GAIN_RANGE and GAIN_2_RANGE, which are ERROR forward and WARNING on the return path.
     */
    private final WarningLevel retWarningLevel;
    AlignmentStatus(final String description, final WarningLevel warningLevel) {
        this.description = description;
        this.warningLevel = warningLevel;
        this.retWarningLevel = warningLevel;
    }

    AlignmentStatus(final String description, final WarningLevel warningLevel, final WarningLevel retWarningLevel) {
        this.description = description;
        this.warningLevel = warningLevel;
        this.retWarningLevel = retWarningLevel;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Accepts 1 up to values().length - 1, which is 1 to 24 with the 25 constants here; 0,
     * negatives and larger indexes give null. Example: 9 gives GAIN_RANGE.
     */
    public static AlignmentStatus getAlignmentStatusFromIndex(final int index) {
        AlignmentStatus status = null;
        if (index > 0 && index < AlignmentStatus.values().length) {
            status = AlignmentStatus.values()[index];
        }
        return status;
    }

    /**
     * AlignButton reports only statuses that return true; summary and in-progress states return
     * false, and every specific result, including OK and failures, returns true.
     */
    public boolean isOk() {
        switch (this) {
            case UNDEFINED:
            case NEVER_RUN:
            case RUNNING:
            case WAITING_RUNNINNG:
            case CANCELLED:
            case WARNING:
            case ERROR:
                return false;
            default:
                return true;
        }
    }

    /**
     * Starts from the path-dependent level, then asks the helper for the driver's group; a null
     * from the helper, or a driver in no group, keeps that level. Example: GAIN_RANGE on
     * AA_RUN_FWD_PILOT is ERROR by default but WARNING for any listed driver, provided the version
     * check passes in the two helpers that have one.
     */
    public WarningLevel getWarningLevel(final Driver driver, final Alignment alignment) {
        WarningLevel levelToReturn = ("Return path".equals(alignment.getSource())) ? retWarningLevel : warningLevel;
        WarningLevel temp;
        if (ACDriver.ICON7900.equals(driver) ){
            temp = getICON9000StatusColor(this, alignment);
        } else if (ACDriver.AC8810.equals(driver) || ACDriver.AC8710.equals(driver) ||
                ACDriver.AC8710_2ndGen.equals(driver) ||ACDriver.AC8810_2ndGen.equals(driver)) {
            temp = getAC8x10StatusColor(this, alignment);
        } else if (ACDriver.AC9100_NEO.equals(driver) ){
            temp = getAC9100NeoStatusColor(this, alignment);
        } else if (ACDriver.AC9400.equals(driver) ){
            temp = getAC9400StatusColor(this, alignment);
        } else {
            return levelToReturn;
        }
        return temp == null? levelToReturn: temp;
    }

    /**
     * Downgrades gain-range failures on AA_RUN_FWD_PILOT or AA_RUN_RET_OMI, and interstage
     * failures on AA_RUN_FWD_PILOT, to WARNING; other cases return null.
     */
    private static WarningLevel getICON9000StatusColor(final AlignmentStatus status, final Alignment alignment) {
        if (status == GAIN_RANGE || status == GAIN_2_RANGE) {
            if (AA_RUN_FWD_PILOT.equals(alignment) || AA_RUN_RET_OMI.equals(alignment))
                return WarningLevel.WARNING;
        } else if (status == INTERSTAGE_RANGE || status == INTERSTAGE_2_RANGE) {
            if (AA_RUN_FWD_PILOT.equals(alignment))
                return WarningLevel.WARNING;
        }
        return null;
    }

    private static WarningLevel getAC8x10StatusColor(final AlignmentStatus status, final Alignment alignment) {
        // The downgrade applies only when SessionInfo.compareSw against this version string
        // returns zero or less; otherwise the default level stands.
        if(SessionInfo.getInstance().compareSw("4.11.1", "\\.") <= 0) {
            if (status == GAIN_RANGE || status == GAIN_2_RANGE) {
                if (AA_RUN_FWD_PILOT.equals(alignment))
                    return WarningLevel.WARNING;
            } else if (status == INTERSTAGE_RANGE || status == INTERSTAGE_2_RANGE) {
                if (AA_RUN_FWD_PILOT.equals(alignment))
                    return WarningLevel.WARNING;
            }
        }
        return null;
    }

    private static WarningLevel getAC9100NeoStatusColor(final AlignmentStatus status, final Alignment alignment) {
        if(SessionInfo.getInstance().compareSw("4.10.24", "\\.") <= 0) {
            if (status == GAIN_RANGE || status == GAIN_2_RANGE) {
                if (AA_RUN_FWD_PILOT.equals(alignment))
                    return WarningLevel.WARNING;
            } else if (status == INTERSTAGE_RANGE || status == INTERSTAGE_2_RANGE) {
                if (AA_RUN_FWD_PILOT.equals(alignment))
                    return WarningLevel.WARNING;
            }
        }
        return null;
    }

    /**
     * Same rules as the version-checked helpers, but applied without any version check.
     */
    private static WarningLevel getAC9400StatusColor(final AlignmentStatus status, final Alignment alignment) {
        if (status == GAIN_RANGE || status == GAIN_2_RANGE) {
            if (AA_RUN_FWD_PILOT.equals(alignment))
                return WarningLevel.WARNING;
        } else if (status == INTERSTAGE_RANGE || status == INTERSTAGE_2_RANGE) {
            if (AA_RUN_FWD_PILOT.equals(alignment))
                return WarningLevel.WARNING;
        }
        return null;
    }
}
