/*
 * Lists the navigation sections as enum constants. Each one holds three fragment classes chosen by
 * device state, plus icons, a title string and NavigationContentFlags bits, all exposed through
 * NavigationContent. sectionFragmentForClass maps a fragment class back to its section: first
 * through the classes listed here, then through the device settings' override for that class name,
 * whose BaseFragmentType name is cut at "_FRAGMENT" to give a constant name. The order of the
 * constants matters, because a class listed in several sections maps to the first of them;
 * HomeFragment, for example, always maps to STATUS.
 */
package com.selvonix.ace8android.fragment.section.impl;

import androidx.fragment.app.Fragment;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.navigationFragments.AboutFragmentV2;
import com.selvonix.ace8android.fragment.navigationFragments.ForwardPathFragmentEx;
import com.selvonix.ace8android.fragment.navigationFragments.GenDataFragment;
import com.selvonix.ace8android.fragment.navigationFragments.HomeFragment;
import com.selvonix.ace8android.fragment.navigationFragments.PluginFragment;
import com.selvonix.ace8android.fragment.navigationFragments.PropertiesFragment;
import com.selvonix.ace8android.fragment.navigationFragments.RISFragment;
import com.selvonix.ace8android.fragment.navigationFragments.ReturnPathFragmentEx;
import com.selvonix.ace8android.fragment.navigationFragments.SnmpFragment;
import com.selvonix.ace8android.fragment.navigationFragments.StatusFragment;
import com.selvonix.ace8android.fragment.navigationFragments.TransponderFragment;
import com.selvonix.ace8android.fragment.navigationFragments.special.BaseFragmentType;
import com.selvonix.ace8android.fragment.section.NavigationContent;
import com.selvonix.ace8android.preference.SettingsFragment;
import com.selvonix.ace8android.preference.UISettings;

/**
 * The navigation sections that show fragments: for each, the fragment class shown while the device
 * is ready (connected), ready but without definition files (unsupported), and not ready
 * (disconnected), with its icons, title and flags. The names match NavigationItem's.
 */
public enum SectionFragment implements NavigationContent {
	/**
	 * STATUS shows GenDataFragment for a device without definition files and HomeFragment when
	 * disconnected. Flags are combined with bitwise or.
	 */
	STATUS(StatusFragment.class, GenDataFragment.class, HomeFragment.class,
			R.drawable.selvonix_status_icon, R.drawable.selvonix_status_icon_w, R.string.title_section_status,
			NavigationContentFlags.VISIBLE | NavigationContentFlags.ALWAYS_ENABLED),
	/**
	 * PLUGINS is the only section with PASSIVE_SUPPORT_NEEDED.
	 */
	PLUGINS(PluginFragment.class, HomeFragment.class, HomeFragment.class,
			R.drawable.selvonix_plugins_icon, R.drawable.selvonix_plugins_icon_w, R.string.title_section_plugins,
			NavigationContentFlags.VISIBLE | NavigationContentFlags.PASSIVE_SUPPORT_NEEDED),
	/**
	 * FORWARD_PATH through PROPERTIES fall back to HomeFragment both when unsupported and when
	 * disconnected, and carry only VISIBLE.
	 */
	FORWARD_PATH(ForwardPathFragmentEx.class, HomeFragment.class, HomeFragment.class,
			R.drawable.selvonix_forward_path_icon, R.drawable.selvonix_forward_path_icon_w, R.string.title_section_forward_path,
			NavigationContentFlags.VISIBLE),
	RETURN_PATH(ReturnPathFragmentEx.class, HomeFragment.class, HomeFragment.class,
			R.drawable.selvonix_return_path_icon, R.drawable.selvonix_return_path_icon_w, R.string.title_section_return_path,
			NavigationContentFlags.VISIBLE),
	TRANSPONDER(TransponderFragment.class, HomeFragment.class, HomeFragment.class,
			R.drawable.selvonix_transponder_icon, R.drawable.selvonix_transponder_icon_w, R.string.title_section_transponder,
			NavigationContentFlags.VISIBLE),
	SNMP(SnmpFragment.class, HomeFragment.class, HomeFragment.class,
			R.drawable.selvonix_snmp_icon, R.drawable.selvonix_snmp_icon_w, R.string.title_section_snmp,
			NavigationContentFlags.VISIBLE),
	PROPERTIES(PropertiesFragment.class, HomeFragment.class, HomeFragment.class,
			R.drawable.selvonix_properties_icon, R.drawable.selvonix_properties_icon_w, R.string.title_section_properties,
			NavigationContentFlags.VISIBLE),
	/**
	 * RIS, SETTINGS and ABOUT show the same class in all three states and are flagged
	 * ALWAYS_ENABLED.
	 */
	RIS(RISFragment.class, RISFragment.class, RISFragment.class,
			R.drawable.selvonix_ris_icon, R.drawable.selvonix_ris_icon_w, R.string.title_section_ris,
			NavigationContentFlags.VISIBLE | NavigationContentFlags.ALWAYS_ENABLED),
	SETTINGS(SettingsFragment.class, SettingsFragment.class, SettingsFragment.class,
			R.drawable.selvonix_settings_icon, R.drawable.selvonix_settings_icon_w, R.string.title_section_settings,
			NavigationContentFlags.VISIBLE | NavigationContentFlags.ALWAYS_ENABLED),
	ABOUT(AboutFragmentV2.class, AboutFragmentV2.class, AboutFragmentV2.class,
			R.drawable.selvonix_about_icon, R.drawable.selvonix_about_icon_w, R.string.title_section_about,
			NavigationContentFlags.VISIBLE | NavigationContentFlags.ALWAYS_ENABLED);

	/**
	 * None of the three classes may be null, since sectionFragmentForClass calls equals on each of
	 * them.
	 */
	private final Class<? extends Fragment> connectedClazz;
	private final Class<? extends Fragment> unsupportedClazz;
	private final Class<? extends Fragment> disconnectedClazz;
	private final int navigationIcon;
	private final int activityBarIcon;
	private final int titleResource;
	private final int flags;

	SectionFragment(Class<? extends Fragment> connectedClazz, Class<? extends Fragment> unsupportedClazz,
			Class<? extends Fragment> disconnectedClazz, int navigationIcon, int activityBarIcon, int titleResource,
			int flags) {
		this.connectedClazz = connectedClazz;
		this.unsupportedClazz = unsupportedClazz;
		this.disconnectedClazz = disconnectedClazz;
		this.navigationIcon = navigationIcon;
		this.activityBarIcon = activityBarIcon;
		this.titleResource = titleResource;
		this.flags = flags;
	}

	public Class<? extends Fragment> getConnectedClazz() {
		return connectedClazz;
	}

	public Class<? extends Fragment> getUnsupportedClazz() {
		return unsupportedClazz;
	}

	public Class<? extends Fragment> getDisconnectedClazz() {
		return disconnectedClazz;
	}

	@Override
	public int getNavigationIcon() {
		return navigationIcon;
	}

	@Override
	public int getActivityBarIcon() {
		return activityBarIcon;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public int getTitleResource() {
		return titleResource;
	}

	/**
	 * The section that shows the fragment class: the first whose connected, unsupported or
	 * disconnected class it is, else the section that the device's settings override with it, else
	 * null.
	 */
	public static SectionFragment sectionFragmentForClass(Class<?> fragmentClass) {
		// values() follows declaration order, so the earliest section that lists the class is
		// returned.
		for (SectionFragment section : values()) {
			if (section.connectedClazz.equals(fragmentClass) || section.unsupportedClazz.equals(fragmentClass)
					|| section.disconnectedClazz.equals(fragmentClass)) {
				return section;
			}
		}
		// Only reached for classes that no section lists. The settings object must not be null
		// here, because it is used without a check.
		BaseFragmentType type = UISettings.getSettings().getOverrideFragmentType(fragmentClass.getName());
		// Example: STATUS_FRAGMENT gives "STATUS" and valueOf returns STATUS. A name without
		// "_FRAGMENT" makes substring throw StringIndexOutOfBoundsException, and a prefix that
		// names no constant makes valueOf throw IllegalArgumentException.
		if (type != null) {
			// STATUS_FRAGMENT names the section STATUS, and so on.
			return valueOf(type.name().substring(0, type.name().lastIndexOf("_FRAGMENT")));
		}
		// Neither the sections nor the settings override know this class.
		return null;
	}
}
