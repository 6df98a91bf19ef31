/*
 * Checked exception for missing storage permissions. The array and list constructors build the
 * message by passing the permission names through StringUtils.toHumanReadableList.
 */
package com.selvonix.ace8android.utilities;

import java.util.Arrays;
import java.util.List;

class NoPermissionException extends Exception {
    public NoPermissionException(String message) {
        super(message);
    }

    public NoPermissionException(String[] permissions) {
        super(formatMessage(permissions));
    }

    public NoPermissionException(List<String> permissions) {
        super(formatMessage(permissions));
    }

    private static String formatMessage(String permission) {
        return permission != null ? String.format("Missing permissions: %s", permission) : "Missing permissions";
    }

    private static String formatMessage(String[] permissions) {
        return formatMessage(Arrays.asList(permissions));
    }

    private static String formatMessage(List<String> permissions) {
        // A null list yields the bare "Missing permissions" text. The array form reaches here
        // after Arrays.asList wraps it.
        return permissions != null ? String.format("Missing permissions: %s", StringUtils.toHumanReadableList(permissions)) : "Missing permissions";
    }
}
