/*
 * Defines one-bit flags for navigation entries and tests a mask for each flag. The tests can run
 * statically on any int, or through an instance that wraps a mask fixed at construction.
 */
package com.selvonix.ace8android.fragment.section.impl;

public class NavigationContentFlags {
	/**
	 * Sets no bit, so every test below returns false for it.
	 */
	public static final int NOT_VISIBLE = 0;

	public static final int VISIBLE = 1 << 0;
	public static final int ONLINE_VISIBLE = 1 << 1;
	public static final int RD_VISIBLE = 1 << 2;
	public static final int ALWAYS_ENABLED = 1 << 3;
	public static final int ENABLED = 1 << 4;
	public static final int OFFLINE_ENABLED = 1 << 5;
	public static final int PASSIVE_SUPPORT_NEEDED = 1 << 6;

	private int flags;

	public NavigationContentFlags(int flags){
		this.flags = flags;
	}

	/**
	 * Instance tests delegate to the static ones using the stored mask.
	 */
	public boolean isVisible(){
		return isVisible(flags);
	}

	public boolean isVisibleOnlyOnline(){
		return isVisibleOnlyOnline(flags);
	}

	public boolean isRDVisible(){
		return isRDVisible(flags);
	}

	public boolean isAlwaysEnabled(){
		return isAlwaysEnabled(flags);
	}

	public boolean isPassiveSupportRequired(){
		return isPassiveSupportRequired(flags);
	}


	public static boolean isAlwaysEnabled(int mask){
		// Every flag is at most 1 << 6, so the masked result is never negative and > 0 is a plain
		// set-bit test; e.g. 9 & 8 gives 8, true.
		return  (mask & ALWAYS_ENABLED) > 0;
	}

	public static boolean isEnabledByDefault(int mask){
		return (mask & ENABLED) > 0;
	}

	public static boolean isOfflineEnabled(int mask){
		return (mask & OFFLINE_ENABLED) > 0;
	}

	public static boolean isPassiveSupportRequired(int mask){
		return (mask & PASSIVE_SUPPORT_NEEDED) > 0;
	}

	public static boolean isRDVisible(int mask){
		return (mask & RD_VISIBLE) > 0;
	}

	public static boolean isVisible(int mask){
		return (mask & VISIBLE) > 0;
	}

	public static boolean isVisibleOnlyOnline(int mask){
		return (mask & ONLINE_VISIBLE) > 0;
	}

}
