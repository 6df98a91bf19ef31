/*
 * Describes a navigation entry by its icon and title resource ids and its flag bitmask.
 */
package com.selvonix.ace8android.fragment.section;

public interface NavigationContent {

	int getNavigationIcon();

	int getActivityBarIcon();

	int getFlags();

	int getTitleResource();
}
