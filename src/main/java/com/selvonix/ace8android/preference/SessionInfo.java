/*
 * Holds the identity of the currently connected device (software and hardware version, type name,
 * serial number) in one lazily created instance shared by the whole process. setInfo fills it from
 * a GenDataParser and marks it valid only when all four values are present. The class also
 * compares the device software version against other version strings and filters software files by
 * the device type, returning nothing while the data is invalid.
 */
package com.selvonix.ace8android.preference;

import com.selvonix.ace8android.communication.swud.SwudHelper;
import com.selvonix.tsemp.message.parser.GenDataParser;

import java.util.Collections;
import java.util.List;

/**
 * Used to store information about the current session in general.
 */
public class SessionInfo {

    private static SessionInfo info;
    private String swVersion, hwVersion, typeName, serialNumber;
    private boolean valid = false;
    /**
     * Reset to false by each setInfo call, so a newly read device counts as not yet acknowledged.
     */
    private boolean userLearnedDeviceUpdate = false;

    public boolean hasUserLearnedDeviceUpdate() {
        return userLearnedDeviceUpdate;
    }

    public void userLearnedDeviceUpdate() {
        userLearnedDeviceUpdate = true;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public static SessionInfo getInstance() {
        if (info == null) {
            info = new SessionInfo();
        }
        return info;
    }

    /**
     * Overwrites all fields from the parser; callers should check isValid afterwards, because any
     * field may be null.
     */
    public void setInfo(GenDataParser processor) {
        swVersion = processor.getAppVersion();
        hwVersion = processor.getHwVersion();
        typeName = processor.getTypeName();
        serialNumber = processor.getSerialNumber();
        userLearnedDeviceUpdate = false;
        valid = swVersion != null && hwVersion != null && typeName != null && serialNumber != null;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Compares part by part: swVersion is split on literal dots, the other version on the caller's
     * regex. Example: mine "1.4.2" and other "1.5" with regex "\\." compares 1 with 1, then 4 with
     * 5, and returns 1. Requires swVersion to be set, otherwise split throws NullPointerException.
     */
    public int compareSw(String version, String regex) {

        String[] mine = swVersion.split("\\.");   // The dot is a special character in RegEx
        String[] other = version.split(regex);

        // A version made only of dots splits into no parts and counts as equal.
        if (mine.length == 0) return 0;

        // Only the common prefix is compared, so "1.4" and "1.4.9" return 0.
        int length = mine.length < other.length ? mine.length : other.length;

        try {
            for (int i = 0; i < length; i++) {
                int num1 = Integer.valueOf(mine[i]);
                int num2 = Integer.valueOf(other[i]);

                if (num2 > num1) return 1;    // Other is newer
                else if (num2 < num1) return -1;  // Iam newer
            }
        } catch (NumberFormatException nfe) {
            // Any part that is not a plain integer makes the versions count as equal.
            return 0;
        }

        return 0;   // They are equal
    }

    public int swCompare(String version, String regex) {
        // Same comparison with the sign flipped: 1 means this device's version is newer.
        return -compareSw(version, regex);
    }

    public List<String> getSwFilesByTypeName(List<String> choices) {
        // Returns an empty list while the session data is incomplete, without consulting
        // SwudHelper.
        if (!isValid()) return Collections.emptyList();
        return SwudHelper.findSwFilesByTypeName(choices, typeName);
    }
}
