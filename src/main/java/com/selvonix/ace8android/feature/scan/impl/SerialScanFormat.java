/*
 * Accepts serial numbers that match a fixed pattern and returns them unchanged.
 */
package com.selvonix.ace8android.feature.scan.impl;

import com.selvonix.ace8android.feature.scan.ScanFormat;

import java.util.regex.Pattern;

public class SerialScanFormat implements ScanFormat {
    /**
     * The pattern is anchored at both ends and used with matches(), so it needs exactly two
     * letters and then eight digits. "AB12345678" passes, and "AB1234567" fails.
     */
    private static final Pattern pattern = Pattern.compile("^[a-zA-Z]{2}[0-9]{8}$");
    @Override
    public boolean validate(String scanString) {
        return pattern.matcher(scanString).matches();
    }

    @Override
    public String validateAndFormat(String scanString) {
        if (pattern.matcher(scanString).matches()) {
            return format(scanString);
        }
        return null;
    }

    @Override
    public String format(String scanString) {
        // Returns the input unchanged, so validateAndFormat yields either the original string or
        // null.
        return scanString;
    }
}
