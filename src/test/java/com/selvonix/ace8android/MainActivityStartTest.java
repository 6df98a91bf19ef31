/*
 * Starts the app with no device settings and checks the state before any connection: the home
 * fragment, the Connect button label, the "Not connected" subtitle, and which drawer sections are
 * visible and enabled. Every drawer row is built through the adapter, so the counts do not depend
 * on which rows the ListView has laid out.
 */
package com.selvonix.ace8android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonix.ace8android.fragment.navigationFragments.HomeFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void appStartsToHomeWithTheSectionsInTheDrawer() {
        MainActivity activity = AppHost.start().get();

        assertTrue(activity.getActiveFragment() instanceof HomeFragment);
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.connect_button)).getText().toString());
        assertEquals("Not connected", String.valueOf(activity.getSupportActionBar().getSubtitle()));

        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        List<String> shown = new ArrayList<>();
        List<String> enabled = new ArrayList<>();
        // Rows are built from the adapter instead of read from the list's children, so every
        // position is counted. Hidden rows are skipped entirely, and a visible row counts as
        // enabled only when its title view is enabled.
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView title = row.findViewById(R.id.content_textview);
            if (row.getVisibility() == View.VISIBLE) {
                shown.add(title.getText().toString());
                if (title.isEnabled()) {
                    enabled.add(title.getText().toString());
                }
            }
        }
        // Plugins need the passive definitions of a connected device.
        assertFalse(shown.contains("Plugins"));
        // Ten sections are visible, but only these five are enabled before a connection, listed in
        // drawer order.
        assertEquals(10, shown.size());
        assertEquals(java.util.Arrays.asList("Status", "Manual", "RIS", "Settings", "About"), enabled);
    }
}
