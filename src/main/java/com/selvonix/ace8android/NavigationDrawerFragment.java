/*
 * Side navigation drawer listing every NavigationItem, forwarding choices to the host activity
 * through NavigationDrawerCallbacks. onAttach takes the host as callback, onCreate restores the
 * selected position, onCreateView builds the list, and setUp then wires the DrawerLayout and
 * toggle; methods that use drawerToggle or drawerLayout directly need setUp to have run. Whether a
 * row is shown or clickable is recomputed on each adapter refresh from content flags, connection
 * state, device menu settings and preferences. The enabled field and hideNavigation let the host
 * disable the items or lock the drawer shut.
 */
package com.selvonix.ace8android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.section.NavigationContent;
import com.selvonix.ace8android.fragment.section.impl.NavigationContentFlags;
import com.selvonix.ace8android.fragment.section.impl.NavigationItem;
import com.selvonix.ace8android.fragment.section.impl.SectionFragment;
import com.selvonix.ace8android.preference.Passives;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final Logger logger = LoggerFactory.getLogger(NavigationDrawerFragment.class);

    private NavigationDrawerCallbacks callbacks;

    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    /**
     * Index into NavigationItem.values() of the checked row; only SectionFragment items are ever
     * stored here.
     */
    private int currentSelectedPosition = 0;
    /**
     * Set at the end of setUp's first selection; until then selecting the current row still runs
     * the full selection.
     */
    private boolean initComplete;
    /**
     * Persisted flag; while false, setUp opens the drawer by itself once.
     */
    private boolean userLearnedDrawer;
    private boolean fromSavedInstanceState;
    /**
     * Global switch that isEnabled combines with per-item settings.
     */
    private boolean enabled = true;

    /**
     * When true, toggleDrawer does nothing and the drawer is locked closed.
     */
    private boolean hideNavigation = false;
    private int currentItemIcon = R.drawable.ic_drawer;

    public void requestSyncState() {
        drawerToggle.syncState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored position is only applied later by setUp and onCreateView;
        // fromSavedInstanceState stops the automatic first-time opening.
        userLearnedDrawer = Preferences.isDrawerLearned();

        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        MyAdapter adapter = new MyAdapter(getContext());
        drawerListView.setAdapter(adapter);
        // Rechecks the restored position so a recreated view shows the same selection.
        drawerListView.setItemChecked(currentSelectedPosition, true);
        return drawerListView;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Must be called after onCreateView. The initial selectItemForce runs while drawerLayout is
     * still null, so it reports the selection to the host without trying to close a drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        setHasOptionsMenu(true);

        selectItemForce(currentSelectedPosition);

        initComplete = true;
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        getActionBar().setTitle(getActionBarTitle());

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can come after the fragment is detached; getActivity would then be
                // null.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Hides the keyboard so it does not cover the opened drawer.
                InputMethodCloser.closeInput(drawerView);
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    Preferences.setDrawerLearned();
                }
                getActivity().invalidateOptionsMenu();
            }
        };

        // Tapping anywhere on the application toolbar opens or closes the drawer.
        getActivity().findViewById(R.id.application_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });

        // Opens the drawer only for a user who has never opened it and only on a fresh start, not
        // after recreation.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        this.drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.syncState();
        // Icon and indicator are set after syncState.
        drawerToggle.setHomeAsUpIndicator(currentItemIcon);
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(fragmentContainerView);
        }
    }

    public void toggleDrawer() {
        if (hideNavigation) {
            return;
        }
        if (drawerLayout != null) {
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                openDrawer();
            }
        }
    }

    /**
     * force refreshes even when the value is unchanged; the adapter refresh re-evaluates every
     * row, and the host is told with id -1 meaning all items.
     */
    public void setEnabled(boolean enabled, boolean force) {
        if (this.enabled != enabled || force) {
            this.enabled = enabled;
            ((MyAdapter) drawerListView.getAdapter()).notifyDataSetChanged();
            if (callbacks != null) {
                callbacks.onNavigationInvalidate(-1, this.enabled);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void hideNavigation(boolean hide) {
        hideNavigation = hide;


        // Closes an open drawer before locking it, so it cannot stay open while locked.
        if (hide && isDrawerOpen()) {
            closeDrawer();
        }

        drawerLayout.setDrawerLockMode(
                hideNavigation ?
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED
        );
        drawerToggle.setDrawerIndicatorEnabled(!hideNavigation);
    }

    /**
     * Moves the check mark without closing the drawer or notifying the host; ignored before the
     * list exists.
     */
    public void selectItemWithoutAction(int position) {
        if (drawerListView != null) {
            currentSelectedPosition = position;
            drawerListView.setItemChecked(position, true);
        }
    }

    public void selectItem(int position) {
        // After setup, tapping the current row only closes the drawer instead of navigating again.
        if (initComplete && currentSelectedPosition == position) {
            closeDrawer();
        } else {
            selectItemForce(position);
        }
    }

    public void selectItemForce(int position) {
        if (position >= 0 && position < NavigationItem.values().length) {
            // Non-section items are still reported to the host but leave the previous row checked,
            // e.g. with 2 checked, choosing a non-section item at 5 calls back with 5 and keeps 2
            // checked.
            if (NavigationItem.values()[position].getContent() instanceof SectionFragment) {
                currentSelectedPosition = position;
            }
            if (drawerListView != null) {
                drawerListView.setItemChecked(currentSelectedPosition, true);
            }
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(fragmentContainerView);
            }
            if (callbacks != null) {
                callbacks.onNavigationDrawerItemSelected(position);
            }
        } else if (position == -1) {
            // -1 selects the first enabled item
            for (NavigationItem item : NavigationItem.values()) {
                // Recurses with the first enabled item's ordinal; if none is enabled, nothing
                // happens.
                if (isEnabled(item.getContent())) {
                    logger.debug("First enabled item: {}", item);
                    selectItemForce(item.ordinal());
                    return;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            // The host activity has to implement the callbacks; failing the cast stops the attach.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selections after detaching reach no activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the action bar shows the plain app title.
        if (drawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button before the normal menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(getActionBarTitle());
    }

    private ActionBar getActionBar() {
        // Assumes the host is MainActivity.
        return ((MainActivity) getActivity()).getSupportActionBar();
    }

    private String getActionBarTitle() {
        return getResources().getString(R.string.app_name) + " v" + getResources().getString(R.string.versionName);
    }

    /**
     * Order decides the result: hidden items are always disabled, always-enabled items always
     * enabled, offline-enabled items enabled while no connection is ready. When connected, a
     * device menu entry keyed by the item's title string requires the global switch plus its
     * visible and enabled flags; otherwise the default-enabled flag or the global switch decides.
     */
    private boolean isEnabled(NavigationContent navigationContent) {
        if (!isVisible(navigationContent)) {
            return false;
        } else if (NavigationContentFlags.isAlwaysEnabled(navigationContent.getFlags())) {
            return true;
        } else if (NavigationContentFlags.isOfflineEnabled(navigationContent.getFlags()) && !MainActivity.getConnectionStatusFromUI().isReady()) {
            return true;
        }
        final Map<String, DeviceConfigurationDefinition.MenuItemSettings> uiSettings =
                UISettings.getSettings().getMenuItemsSettings();
        if (MainActivity.getConnectionStatusFromUI().isReady() && uiSettings != null) {
            final DeviceConfigurationDefinition.MenuItemSettings menuItems =
                    uiSettings.get(getString(navigationContent.getTitleResource()));
            if (menuItems != null) {
                return enabled && menuItems.getVisible() && menuItems.getEnabled();
            }
        }

        return NavigationContentFlags.isEnabledByDefault(navigationContent.getFlags()) || enabled;
    }

    /**
     * Starts from the visible flag and each further flag can only narrow it: online-only needs a
     * ready connection, RD items need RD mode, and passive items need a passive set.
     */
    private boolean isVisible(NavigationContent navigationContent) {
        boolean result = false;
        final NavigationContentFlags flags = new NavigationContentFlags(navigationContent.getFlags());
        result = flags.isVisible();

        if (result && flags.isVisibleOnlyOnline()) {
            result = MainActivity.getConnectionStatusFromUI().isReady();
        }

        if (result && flags.isRDVisible()) {
            result = Preferences.isRdModeEnabled();
        }

        if (result && flags.isPassiveSupportRequired()) {
            result = Passives.getInstance().isPassiveSet();
        }

        return result;
    }

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

        void onNavigationInvalidate(int id, boolean enabled);
    }

    /**
     * Builds one row per NavigationItem; row enablement and visibility call back into the
     * fragment's rules, so a data-set change re-evaluates them all.
     */
    private class MyAdapter extends BaseAdapter {

        private final Context mContext;

        private MyAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return NavigationItem.values().length;
        }

        @Override
        public NavigationContent getItem(int i) {
            if (i >= 0 && i < NavigationItem.values().length) {
                return NavigationItem.values()[i].getContent();
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0; positions alone identify items.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return isEnabled(getItem(position));
        }

        private boolean isEnabled(NavigationContent navigationContent) {
            return NavigationDrawerFragment.this.isEnabled(navigationContent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder;
            // Inflates a row and caches its views in a ViewHolder only when no recycled view is
            // offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_icon_text, container, false);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.imageView);
                holder.description = convertView.findViewById(R.id.content_textview);
                holder.spacerImage = convertView.findViewById(R.id.spacer_image);
                convertView.setTag(holder);
                convertView.setMinimumHeight(0);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NavigationContent navigationContent = getItem(position);
            holder.description.setText(navigationContent.getTitleResource());
            holder.image.setImageResource(navigationContent.getNavigationIcon());
            boolean visible = evaluateVisibility(navigationContent);
            boolean spacerVisible = evaluateSpacerVisibility(navigationContent);
            holder.spacerImage.setVisibility(spacerVisible ? View.VISIBLE : View.GONE);
            holder.description.setVisibility(visible ? View.VISIBLE : View.GONE);
            holder.image.setVisibility(visible ? View.VISIBLE : View.GONE);
            holder.description.setEnabled(isEnabled(navigationContent));
            // Hidden items keep their list position but their row is set to GONE.
            convertView.setVisibility(visible ? View.VISIBLE : View.GONE);
            return convertView;
        }

        private boolean evaluateVisibility(NavigationContent navigationContent) {
            return isVisible(navigationContent);
        }

        /**
         * While connected, a device menu entry overrides visibility for items that are not always
         * enabled; otherwise the fragment's flag-based visibility applies.
         */
        private boolean isVisible(NavigationContent navigationContent) {
            if (!NavigationContentFlags.isAlwaysEnabled(navigationContent.getFlags())) {
                final Map<String, DeviceConfigurationDefinition.MenuItemSettings> uiSettings =
                        UISettings.getSettings().getMenuItemsSettings();

                if (MainActivity.getConnectionStatusFromUI().isReady() && uiSettings != null) {
                    final DeviceConfigurationDefinition.MenuItemSettings menuItems =
                            uiSettings.get(getString(navigationContent.getTitleResource()));
                    if (menuItems != null) {
                        return menuItems.getVisible();
                    }
                }
            }
            return isNavigationContentVisible(navigationContent);
        }

        private boolean isNavigationContentVisible(NavigationContent navigationContent) {
            return NavigationDrawerFragment.this.isVisible(navigationContent);
        }

        /**
         * The spacer marks visible always-enabled items.
         */
        private boolean evaluateSpacerVisibility(NavigationContent navigationContent) {
            return NavigationContentFlags.isAlwaysEnabled(navigationContent.getFlags()) &&
                    isVisible(navigationContent);
        }
    }

    /**
     * Row views cached in each row's tag to avoid repeated lookups.
     */
    static class ViewHolder {
        ImageView image;
        TextView description;
        ImageView spacerImage;
    }
}
