package com.selvonix.ace8android.feature.scan.impl;

import com.selvonix.ace8android.feature.scan.ScanFormat;
import com.selvonix.tsemp.utils.StringTools;

/**
 * Accepts a MAC as 12 hex digits, bare or with dashes or dots removed by format().
 */
public class MacScanFormat implements ScanFormat {
    @Override
    public boolean validate(String scanString) {
        String formatted = this.format(scanString);
        // Counts the removed separators, e.g. "00-11-22-33-44-55" is 17 characters, formatted to
        // 12, so 5 were removed.
        int removedFormatLength = scanString.length() - formatted.length();
        // valid mac should have 12 hex digits, with either no separators or five of them removed
        return (removedFormatLength == 5 || removedFormatLength == 0) && formatted.length() == 12 && StringTools.hexStringToBytes(formatted) != null;
    }

    @Override
    public String validateAndFormat(String scanString) {
        // Applies the same rule as validate(); keep the two in step when changing either one.
        String formatted = this.format(scanString);
        int removedFormatLength = scanString.length() - formatted.length();
        // valid mac should have 12 hex digits, with either no separators or five of them removed
        return (removedFormatLength == 5 || removedFormatLength == 0) && formatted.length() == 12 && StringTools.hexStringToBytes(formatted) != null ? formatted : null;
    }

    @Override
    public String format(String scanString) {
        // Only '-' and '.' are stripped; a colon stays, so colon-separated input fails the length
        // check.
        return scanString.replace("-","").replaceAll("\\.", "");
    }
}
