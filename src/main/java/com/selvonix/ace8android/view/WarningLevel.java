/*
 * Severity levels for status display, each tied to a colour resource id that getColor returns;
 * NO_WARNING_LEVEL uses the default property background.
 */
package com.selvonix.ace8android.view;

import com.selvonix.ace8android.R;

public enum WarningLevel {
    ERROR(R.color.notification_level_error),
    WARNING(R.color.notification_level_warning),
    NOTIFICATION(R.color.notification_level_notify),
    OK(R.color.notification_level_ok),
    NO_WARNING_LEVEL(R.color.default_property_bg),
    DISABLED(R.color.grey);

    WarningLevel(int color) {
        mColor = color;
    }

    private final int mColor;

    public int getColor() {
        return mColor;
    }
}
