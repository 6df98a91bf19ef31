/*
 * Contract for checking a scanned string and normalizing it for use.
 */
package com.selvonix.ace8android.feature.scan;

public interface ScanFormat {
    boolean validate(String scanString);
    String validateAndFormat(String scanString);
    String format(String scanString);
}
