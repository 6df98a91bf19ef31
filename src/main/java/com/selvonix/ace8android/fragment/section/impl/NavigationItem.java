/*
 * Lists the navigation entries in a fixed declaration order. Each entry is bound to a
 * NavigationContent that supplies its icons, title and flags.
 */
package com.selvonix.ace8android.fragment.section.impl;

import com.selvonix.ace8android.fragment.section.NavigationContent;

public enum NavigationItem {
	STATUS(SectionFragment.STATUS),
	PLUGINS(SectionFragment.PLUGINS),
	FORWARD_PATH(SectionFragment.FORWARD_PATH),
	RETURN_PATH(SectionFragment.RETURN_PATH),
	TRANSPONDER(SectionFragment.TRANSPONDER),
	SNMP(SectionFragment.SNMP),
	PROPERTIES(SectionFragment.PROPERTIES),
	/**
	 * MANUAL is the only entry here built from ManualSection; the others take SectionFragment
	 * constants.
	 */
	MANUAL(new ManualSection()),
	RIS(SectionFragment.RIS),
	SETTINGS(SectionFragment.SETTINGS),
	ABOUT(SectionFragment.ABOUT);

	private final NavigationContent navigationContent;

	NavigationItem(NavigationContent navigationContent) {
		this.navigationContent = navigationContent;
	}

	public NavigationContent getContent() {
		return navigationContent;
	}
}
