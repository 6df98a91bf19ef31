/*
 * Immutable pairing of a scan format with the message text to show alongside it. Both fields are
 * fixed at construction, and neither is checked for null.
 */
package com.selvonix.ace8android.feature.scan.impl;

import com.selvonix.ace8android.feature.scan.ScanFormat;

public class ScanInfo {
    private final ScanFormat scanFormat;
    private final String message;

    public ScanFormat getScanFormat() {
        return scanFormat;
    }

    public String getMessage() {
        return message;
    }

    public ScanInfo(ScanFormat scanFormat, String message) {
        this.scanFormat = scanFormat;
        this.message = message;
    }
}
