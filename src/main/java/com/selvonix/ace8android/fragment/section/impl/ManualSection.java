/*
 * Supplies the manual entry's drawable and string resource ids, and flags that mark it visible and
 * always enabled.
 */
package com.selvonix.ace8android.fragment.section.impl;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.section.NavigationContent;

public class ManualSection implements NavigationContent {

	public ManualSection() {

	}

	@Override
	public int getNavigationIcon() {
		return R.drawable.selvonix_manual_icon;
	}

	@Override
	public int getActivityBarIcon() {
		return R.drawable.selvonix_manual_icon_w;
	}

	@Override
	public int getFlags() {
		// Combines bits 0 and 3, giving 1 | 8 = 9; the ENABLED bit is not set.
		return NavigationContentFlags.VISIBLE | NavigationContentFlags.ALWAYS_ENABLED;
	}

	@Override
	public int getTitleResource() {
		return R.string.title_section_manual;
	}
}
