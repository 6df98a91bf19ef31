/*
 * Describes a navigation entry: its title and icon resources, plus visibility and static-entry
 * flags.
 */
package com.selvonix.ace8android.fragment;

public interface NavigationContent {

    int getTitleResource();
    int getNavigationIcon();
    int getActivityBarIcon();
    boolean isVisible();
    boolean show();
    boolean isStaticEntry();
}
