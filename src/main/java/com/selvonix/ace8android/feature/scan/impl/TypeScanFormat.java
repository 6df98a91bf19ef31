/*
 * Accepts type codes by their leading characters and returns them unchanged.
 */
package com.selvonix.ace8android.feature.scan.impl;

import com.selvonix.ace8android.feature.scan.ScanFormat;

import java.util.regex.Pattern;

public class TypeScanFormat implements ScanFormat {
    /**
     * The pattern is anchored only at the start and used with find(), so any string that begins
     * with a match passes: "ACE8XYZ", "RN1234-A" and "E5" validate, but "XACE8" does not.
     */
    private static final Pattern pattern = Pattern.compile("^(?:(?:ACE[0-9])|(?:(?:AC|RN|ICON)([0-9]{4}))|(?:E[0-9])|(?:DAN[0-9]{3}))");

    @Override
    public boolean validate(String scanString) {
        return pattern.matcher(scanString).find();
    }

    @Override
    public String validateAndFormat(String scanString) {
        if (pattern.matcher(scanString).find()) {
            return format(scanString);
        }
        return null;
    }

    @Override
    public String format(String scanString) {
        // No normalization, so a valid input is returned as scanned.
        return scanString;
    }
}
