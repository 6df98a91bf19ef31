/*
 * Contract for checking whether a piece of entered text is acceptable.
 */
package com.selvonix.ace8android.utilities;

public interface InputValidator {
    boolean validate (String input);
}
