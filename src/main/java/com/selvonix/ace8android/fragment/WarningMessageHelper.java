/*
 * Supplies the notification id and the text of the warning about remote RIS control that can be
 * shown before saving.
 */
package com.selvonix.ace8android.fragment;

import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.DriverHelper;

import java.util.Map;

public class WarningMessageHelper {
    public static final String NOTIFICATION_REMOTE_RIS_CONTROL = "NOTIFICATION_REMOTE_RIS_CONTROL";

    public static String getRemoteRisControlNotification(Map<String, Object> sysConfig) {
        Object driver = DriverHelper.STATION.getDriverEnum(sysConfig);
        String message_suffix = "Ingress switch(es) can also be controlled remotely via the RIS link. This will override local control.";

        // The ACE2 station driver gets a text that also mentions diplexers. Every other driver
        // gets the default text.
        if (driver.equals(ACDriver.ACE2))
            return "Ingress switch(es) and diplexer(s) can also be controlled remotely via the RIS link. This will override local control.";
        else return message_suffix;
    }
}
