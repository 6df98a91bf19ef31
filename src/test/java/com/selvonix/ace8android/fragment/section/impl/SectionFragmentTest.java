/*
 * Checks how SectionFragment.sectionFragmentForClass maps fragment classes to drawer sections: the
 * status section covers both HomeFragment and GenDataFragment, and the popup AlarmLogFragment
 * belongs to none. The AC9400 PluginFragment is found under plugins only once UISettings holds a
 * device configuration whose overrideBaseFragments entry names it.
 */
package com.selvonix.ace8android.fragment.section.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.navigationFragments.GenDataFragment;
import com.selvonix.ace8android.fragment.navigationFragments.HomeFragment;
import com.selvonix.ace8android.fragment.navigationFragments.special.AC9400.PluginFragment;
import com.selvonix.ace8android.fragment.popupFragments.AlarmLogFragment;
import com.selvonix.ace8android.preference.UISettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionFragmentTest {

    @Test
    public void fragmentClassesFindTheirSection() throws Exception {
        assertEquals(SectionFragment.STATUS, SectionFragment.sectionFragmentForClass(HomeFragment.class));
        assertEquals(SectionFragment.STATUS, SectionFragment.sectionFragmentForClass(GenDataFragment.class));
        assertNull(SectionFragment.sectionFragmentForClass(AlarmLogFragment.class));

        assertNull(SectionFragment.sectionFragmentForClass(PluginFragment.class));
        // The override is read from JSON through Jackson into a DeviceConfigurationDefinition;
        // once UISettings holds it, the same lookup that returned null returns PLUGINS.
        UISettings.setSettings(new ObjectMapper().readValue(
                "{\"overrideBaseFragments\": {\"plugins\": \"AC9400.PluginFragment\"}}", DeviceConfigurationDefinition.class));
        assertEquals(SectionFragment.PLUGINS, SectionFragment.sectionFragmentForClass(PluginFragment.class));
    }
}
