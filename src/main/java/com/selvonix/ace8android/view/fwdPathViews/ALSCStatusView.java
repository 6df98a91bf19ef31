/*
 * Shows the forward-path automatic level control state as a flag view. Calling sendMessage
 * requests the adjustment mode from the device, and the reply is handled in messageReceived. That
 * method combines the mode with the device flag map, a modem driver check and settings fixed at
 * construction. When the flags report no warning, or report ALC or ALSC as off, one of three
 * checker methods picks the text and color from the adjustment mode. Otherwise the flag
 * description and its warning level are shown as they are. Each checker writes the inherited
 * stringValue and warningLevel fields, which messageReceived then applies to the view.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.statusViews.FlagView;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.util.Map;

public class ALSCStatusView extends FlagView {
    /**
     * Flag bit whose own warning level is stored in alscWarningLevel; only the VAR_4 branch of
     * checkALCOnOff displays it.
     */
    private static final int ALSC_FLAG_BIT = 32;
    /**
     * Last adjustment mode decoded from a reply; the checkers dereference it and rely on
     * messageReceived having returned early when it was null.
     */
    private AdjustmentMode adjustmentMode = null;
    private WarningLevel alscWarningLevel = WarningLevel.OK;

    /**
     * Read once in each constructor from UISettings; a missing forward-path layout gives the
     * legacy variation and treatOLCasManual false.
     */
    private final DeviceConfigurationDefinition.ALSCStatusVariation statusVariation;
    private final boolean treatOLCasManual;
    /**
     * Optical devices label the control ALC and can be in OLC mode; non-optical devices use the
     * ALSC label.
     */
    private final boolean isOptical;

    /**
     * Display texts for the mode states; the checkers use only the descriptions.
     */
    private enum ALSCStatus {
        ALC_OLC_MODE("ALC + OLC mode"),
        ALC_MODE("ALC mode"),
        TUNER_ERROR("Tuner module error"),
        ALSC_SATURATED("ALC saturated"),
        ALL_PILOTS_MISSING("ALC all pilots missing"),
        MAIN_PILOT_MISSING("ALC main pilot(s) missing"),
        OLC_MODE("OLC mode"),
        MANUAL_MODE("Manual mode"),
        NO_TRANSPONDER("No transponder"),
        ALSC("ALSC mode"),
        INT_MANUAL("Intelligent manual mode");

        private final String description;

        ALSCStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public ALSCStatusView(Context context) {
        super(context);

        // All three constructors set the same three final fields in the same way, so a change here
        // must be made in each of them.
        DeviceConfigurationDefinition.ForwardPathLayoutEx uis = UISettings.getSettings().getForwardPathLayoutEx();
        treatOLCasManual = uis != null && uis.isTreatOLCasManual();
        statusVariation = uis != null ? uis.getAlscStatusVariation() : DeviceConfigurationDefinition.ALSCStatusVariation.VAR_1_LEGACY;
        isOptical = UISettings.getSettings().getSetButtonSettings().getOptical();
    }

    public ALSCStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DeviceConfigurationDefinition.ForwardPathLayoutEx uis = UISettings.getSettings().getForwardPathLayoutEx();
        treatOLCasManual = uis != null && uis.isTreatOLCasManual();
        statusVariation = uis != null ? uis.getAlscStatusVariation() : DeviceConfigurationDefinition.ALSCStatusVariation.VAR_1_LEGACY;
        isOptical = UISettings.getSettings().getSetButtonSettings().getOptical();
    }

    public ALSCStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DeviceConfigurationDefinition.ForwardPathLayoutEx uis = UISettings.getSettings().getForwardPathLayoutEx();
        treatOLCasManual = uis != null && uis.isTreatOLCasManual();
        statusVariation = uis != null ? uis.getAlscStatusVariation() : DeviceConfigurationDefinition.ALSCStatusVariation.VAR_1_LEGACY;
        isOptical = UISettings.getSettings().getSetButtonSettings().getOptical();
    }

    private void getALSCMode() {
        // Passes this view along with the request; the reply is handled in messageReceived.
        EMSMessage message = mainActivity.createMessage("fp_adjustment_mode");
        mainActivity.sendMessage(message, this);
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Each early return below leaves the displayed text and color as they were.
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        Map<String, Object> data = mainActivity.parseMessage(message);
        if (data == null) {
            return;
        }

        // Stored before the flag map check, so a later early return still leaves the new mode in
        // the field.
        adjustmentMode = ObjectConvertUtils.convertInstanceOfObject(data.get("value"), AdjustmentMode.class);
        if (adjustmentMode == null) {
            return;
        }

        Map<String, Object> sysConfig = mainActivity.getSysConfig();
        // Defaults to true, so without a system configuration the No transponder state is never
        // chosen.
        boolean driversOk = true;
        if (sysConfig != null) {
            driversOk = DriverHelper.MODEM.checkDriver(sysConfig, UISettings.getSettings().getSupportedTransponders());
        }

        FlagParser.FlagMap flagMap = mainActivity.getFlagMap();
        if (flagMap == null || flagsToCheck == null) {
            return;
        }

        Pair<WarningLevel, String> status = FlagHelper.getWarningLevelAndFlagDecscription(flagMap, flagsToCheck, mainActivity.getDeviceIdentifier());
        alscWarningLevel = FlagHelper.getWarningLevel(flagMap, ALSC_FLAG_BIT);

        // Example: a flag description of ALC off with any warning level still goes to the mode
        // checkers, while any other description that has a warning level is shown directly.
        boolean needsCheckFlags = status.first == WarningLevel.NO_WARNING_LEVEL || (status.second.equals("ALC off") || status.second.equals("ALSC off"));

        if (needsCheckFlags) {
            // treatOLCasManual overrides the configured variation and always uses the on/off
            // display.
            if (treatOLCasManual) {
                checkALCOnOff(driversOk);
            } else {
                switch (statusVariation) {
                    case VAR_1_LEGACY:
                        checkLegacy(driversOk);
                        break;
                    case VAR_2_OLD:
                        checkNew(driversOk);
                        break;
                    case VAR_3_ALSC_ON_OFF:
                    case VAR_4_ALSC_ON_OFF_WITH_STATUS_COLOR:
                        checkALCOnOff(driversOk);
                        break;
                    default:
                        checkLegacy(driversOk);
                        break;
                }
            }
        } else {
            warningLevel = status.first;
            stringValue = status.second;
        }

        setText(stringValue);
        setWarningLevel(warningLevel);
    }

    private void checkALCOnOff(boolean driversOk) {
        // Starts from the on state and lets at most one branch below override it; the branches are
        // tried in order, so manual mode wins over a failed driver check.
        String abbreviation = isOptical ? "ALC" : "ALSC";
        stringValue = String.format("%s on", abbreviation);
        warningLevel = WarningLevel.OK;
        // Example: an optical device in OLC mode shows ALC off, colored by the bit-32 level under
        // VAR_4 and OK under VAR_3; a non-optical device in OLC mode falls through to the later
        // checks.
        if (isOptical && adjustmentMode.equals(AdjustmentMode.OLC)) {
            stringValue = String.format("%s off", abbreviation);
            if (DeviceConfigurationDefinition.ALSCStatusVariation.VAR_4_ALSC_ON_OFF_WITH_STATUS_COLOR.equals(statusVariation)) {
                warningLevel = alscWarningLevel;
            } else {
                warningLevel = WarningLevel.OK;
            }
        } else if(adjustmentMode.equals(AdjustmentMode.MANUAL)) {
            stringValue = ALSCStatus.MANUAL_MODE.getDescription();
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        } else if (!driversOk) {
            stringValue = ALSCStatus.NO_TRANSPONDER.getDescription();
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        }
    }

    private void checkNew(boolean driversOk) {
        // Reads the optical setting again from UISettings rather than using the field, which comes
        // from the same source.
        boolean isOptical = UISettings.getSettings().getSetButtonSettings().getOptical();
        stringValue = isOptical?ALSCStatus.ALC_OLC_MODE.getDescription():ALSCStatus.ALSC.getDescription();
        warningLevel = WarningLevel.OK;
        // Unlike checkLegacy, OLC and manual mode are both shown with OK level here, and
        // intelligent manual mode has no text of its own.
        if (isOptical && adjustmentMode.equals(AdjustmentMode.OLC)) {
            stringValue = ALSCStatus.OLC_MODE.getDescription();
            warningLevel = WarningLevel.OK;
        } else if(adjustmentMode.equals(AdjustmentMode.MANUAL)) {
            stringValue = ALSCStatus.MANUAL_MODE.getDescription();
            warningLevel = WarningLevel.OK;
        } else if (!driversOk) {
            stringValue = ALSCStatus.NO_TRANSPONDER.getDescription();
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        }
    }

    private void checkLegacy(boolean driversOk) {
        boolean isOptical = UISettings.getSettings().getSetButtonSettings().getOptical();
        stringValue = isOptical?ALSCStatus.ALC_OLC_MODE.getDescription():ALSCStatus.ALSC.getDescription();
        warningLevel = WarningLevel.OK;
        if (isOptical && adjustmentMode.equals(AdjustmentMode.OLC)) {
            stringValue = ALSCStatus.OLC_MODE.getDescription();
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        } else if (!isOptical && adjustmentMode.equals(AdjustmentMode.INT_MANUAL)) {
            stringValue = ALSCStatus.INT_MANUAL.getDescription();
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        }
        else if(adjustmentMode.equals(AdjustmentMode.MANUAL)) {
            stringValue = ALSCStatus.MANUAL_MODE.getDescription();
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        } else if (!driversOk) {
            stringValue = ALSCStatus.NO_TRANSPONDER.getDescription();
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        }
    }

    @Override
    public void sendMessage() {
        // Only issues the request; the display changes when the reply reaches messageReceived.
        getALSCMode();
    }
}
