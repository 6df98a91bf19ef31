/*
 * Lets an element have its settings switched on or off with one flag.
 */
package com.selvonix.ace8android.view.special;

public interface CustomSettingsElement {

    void setSettingsEnabled(boolean value);
}
