/*
 * Stores and reads the app's settings in the default SharedPreferences through static accessors,
 * one per setting key, with a default for each missing value. loadPreferences must run before any
 * other method, because every accessor dereferences the shared sPreferences field. Setters write
 * with apply(), so the new value is visible to later reads at once while the disk write happens in
 * the background. setRisUsername also keeps a list of the usernames entered so far, and
 * resetPreferences clears everything except the RD mode flag. The nested enums turn the stored
 * strings back into cloud and connection-mode values.
 */
package com.selvonix.ace8android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class Preferences {

    /**
     * Public, unlike most keys, so other code can use the same key strings for the display-unit
     * toggles.
     */
    public static final String PREF_DBUV_AS_DBMV = "show_dbuv_as_dbmv_preference";
    public static final String PREF_CELSIUS_AS_FAHRENHEIT = "show_celsius_as_fahrenheit_preference";
    /**
     * Keys to all preference fields.
     */

    public static final String PREF_RIS_USERNAME = "ris_username_preference";
    /**
     * Holds a string set with every real username passed to setRisUsername, in insertion order.
     */
    private static final String PREF_RIS_USERNAME_LIST = "ris_username_list_preference";
    private static final String PREF_CLOUD_SERVICE = "cloud_service_preference";
    private static final String PREF_AUTOCONNECT = "autoconnect_preference";
    private static final String PREF_CONNECTION_MODE = "connection_mode_preference";
    private static final String PREF_CONNECT_IP = "connect_to_ip_preference";
    private static final String PREF_IP_ADDRESS = "device_ip_preference";
    private static final String PREF_DEMO_MODE = "demo_mode_preference";
    private static final String PREF_DEMO_DEVICE = "demo_device_preference";
    private static final String PREF_DEV_UPDATE = "notice_device_update_preference";
    private static final String PREF_SCREEN_ON = "screen_on_preference";
    private static final String PREF_MULTI_EDIT = "multi_edit_preference";
    private static final String PREF_RD_MODE = "rd_mode_preference";
    private static final String PREF_KEEP_CONNECTION_OPEN = "keep_connection_open_preference";
    private static final String PREF_LE_ADDRESS = "le_device_preference";
    /**
     * Key to device address field
     */
    private static final String PREF_DEVICE_ADDRESS = "device_address";
    /**
     * Key to device successfully paired field. Saved true if device is successfully paired.
     */
    private static final String PREF_SUCCESSFULLY_PAIRED = "device_paired";
    /**
     * Placeholder value that is never stored in the RIS username list.
     */
    private static final String NEW_USERNAME = "NEW_USERNAME";
    /**
     * Key to user learned drawer field. Saved true if user already learned drawer opening.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Null until loadPreferences runs; every accessor below throws NullPointerException before
     * that.
     */
    private static SharedPreferences sPreferences;

    /**
     * Only the first call binds the store; later calls are ignored, even with a different Context.
     */
    public static void loadPreferences(Context context) {
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

//  Navigation Drawer

    public static boolean isDrawerLearned() {
        return sPreferences.getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    public static void setDrawerLearned() {
        sPreferences.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
    }

    public static boolean isDeviceSuccesfullyPaired() {
        return sPreferences.getBoolean(PREF_SUCCESSFULLY_PAIRED, false);
    }

    public static void setDeviceSuccessfullyPaired() {
        sPreferences.edit().putBoolean(PREF_SUCCESSFULLY_PAIRED, true).apply();
    }

//  Bluetooth

    public static void setDeviceAddress(String address) {
        sPreferences.edit().putString(PREF_DEVICE_ADDRESS, address).apply();
    }

    public static String getDeviceAddress() {
        // Returns null when no address has been saved yet.
        return sPreferences.getString(PREF_DEVICE_ADDRESS, null);
    }

    public static boolean isScreenOn() {
        // Defaults to true, unlike most boolean settings here, which default to false.
        return sPreferences.getBoolean(PREF_SCREEN_ON, true);
    }

    public static boolean isAutoConnectEnabled() {
        // Also defaults to true when the user has never changed it.
        return sPreferences.getBoolean(PREF_AUTOCONNECT, true);
    }

    public static void setAutoConnectEnabled(boolean autoConnectEnabled) {
        sPreferences.edit().putBoolean(PREF_AUTOCONNECT, autoConnectEnabled).apply();
    }

    public static boolean isInDemoMode() {
        return sPreferences.getBoolean(PREF_DEMO_MODE, false);
    }

    public static String getDemoDeviceType() {
        return sPreferences.getString(PREF_DEMO_DEVICE, null);
    }

    public static void setDemoDeviceType(String demoDevice) {
        sPreferences.edit().putString(PREF_DEMO_DEVICE, demoDevice).apply();
    }

    public static boolean isEasyMultiEditingEnabled() {
        return sPreferences.getBoolean(PREF_MULTI_EDIT, false);
    }

    public static boolean isDeviceUpdateNotificationEnabled() {
        return sPreferences.getBoolean(PREF_DEV_UPDATE, false);
    }

    public static boolean isKeepConnectionOpenEnabled() {
        return sPreferences.getBoolean(PREF_KEEP_CONNECTION_OPEN, false);
    }

    public static void setPrefKeepConnectionOpen(boolean value) {
        sPreferences.edit().putBoolean(PREF_KEEP_CONNECTION_OPEN, value).apply();
    }

    public static ConnectionMode getConnectionModeEnum() {
        // The stored value is matched against the display names, not the enum names. With the
        // default "BT" from getConnectionMode, the lookup of "BT" finds no key, because the map is
        // keyed by "Bluetooth", "USB cable (experimental)" and so on, so it returns null and the
        // next line falls back to BT.
        ConnectionMode mode = ConnectionMode.getConnectionModeFromName(getConnectionMode());
        return mode == null ? ConnectionMode.BT : mode;
    }

//  Connection Mode

    public static String getConnectionMode() {
        // The default is the enum constant's name, as ConnectionMode does not override toString.
        return sPreferences.getString(PREF_CONNECTION_MODE, ConnectionMode.BT.toString());
    }

    public static void setConnectionMode(String mode) {
        sPreferences.edit().putString(PREF_CONNECTION_MODE, mode).apply();
    }

    public static void setConnectUsingIpAddress(boolean setting) {
        sPreferences.edit().putBoolean(PREF_CONNECT_IP, setting).apply();
    }

    /**
     * Returns a boxed Boolean, but it is never null because getBoolean yields a primitive.
     */
    public static Boolean getConnectUsingIpAddress() {
        return sPreferences.getBoolean(PREF_CONNECT_IP, false);
    }

    public static void setIpAddress(String ipAddress) {
        sPreferences.edit().putString(PREF_IP_ADDRESS, ipAddress).apply();
    }

    public static String getLeDeviceAddress() {
        return sPreferences.getString(PREF_LE_ADDRESS, null);
    }

    public static void setLeDeviceAddress(String address) {
        sPreferences.edit().putString(PREF_LE_ADDRESS, address).apply();
    }

//  Software updates

    public static void setPrefSwUpdateVersion(String key, String value) {
        // The caller's key is wrapped into a per-item key, so key "fw" is stored under
        // "sw_update_fw_preference"; the getter below must build the same string.
        sPreferences.edit().putString("sw_update_" + key + "_preference", value).apply();
    }

    public static String getPrefSwUpdateVersion(String key) {
        return sPreferences.getString("sw_update_" + key + "_preference", null);
    }

    public static String getIpAddress() {
        return sPreferences.getString(PREF_IP_ADDRESS, null);
    }

    public static String getCloudService() {
        // The default is the enum name "GOOGLE", not its title, so it parses with valueOf in
        // getCloudServiceEnum.
        return sPreferences.getString(PREF_CLOUD_SERVICE, Cloud.GOOGLE.name());
    }

    public static void setCloudService(String cloud) {
        sPreferences.edit().putString(PREF_CLOUD_SERVICE, cloud).apply();
    }

    public static Cloud getCloudServiceEnum() {
        Cloud cloud;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, such as
            // a title like "Google Drive", and NullPointerException for null.
            cloud = Enum.valueOf(Cloud.class, getCloudService());
        } catch (Exception e) {
            // Any stored value that does not parse maps to GOOGLE, so callers always get a
            // non-null Cloud.
            cloud = Cloud.GOOGLE;
        }
        return cloud;
    }

//  RIS

    public static String getRisUsername() {
        return sPreferences.getString(PREF_RIS_USERNAME, null);
    }

    /**
     * Stores the username as the current RIS username and also adds it to the username list.
     */
    public static void setRisUsername(String username) {
        // This set is a copy of the one from SharedPreferences and is added to before being
        // written back; the list keeps each username once.
        Set<String> storedList = getRisUsernameList();
        Set<String> usernameList = storedList == null ? null : new LinkedHashSet<>(storedList);

        if (username != null && !username.equals(NEW_USERNAME)) {
            if (usernameList == null) {
                usernameList = new LinkedHashSet<>();
            }
            // The list is written back only when the name is new, so repeating an existing name
            // costs no extra write and keeps its original position.
            if (!usernameList.contains(username)) {
                usernameList.add(username);
                setRisUsernameList(usernameList);
            }
        }

        sPreferences.edit().putString(PREF_RIS_USERNAME, username).apply();
    }

    public static Set<String> getRisUsernameList() {
        // Returns null, not an empty set, when no username has been stored yet.
        return sPreferences.getStringSet(PREF_RIS_USERNAME_LIST, null);
    }

    public static void setRisUsernameList(Set<String> usernameList) {
        sPreferences.edit().putStringSet(PREF_RIS_USERNAME_LIST, usernameList).apply();
    }

    public static void setRdModeEnabled(boolean enabled) {
        sPreferences.edit().putBoolean(PREF_RD_MODE, enabled).apply();
    }

    public static boolean isRdModeEnabled() {
        return sPreferences.getBoolean(PREF_RD_MODE, false);
    }

//  Other

    public static void resetPreferences() {
        // RD mode survives the reset.
        boolean isRdModeEnabled = isRdModeEnabled();

        // clear() is applied before the other edits of the same editor on commit, so the RD flag
        // put afterwards survives the wipe.
        SharedPreferences.Editor editor = sPreferences.edit().clear();

        if (isRdModeEnabled)
            editor.putBoolean(PREF_RD_MODE, true);

        editor.apply();
    }

    public static boolean showDbuvAsDbmv() {
        return sPreferences.getBoolean(PREF_DBUV_AS_DBMV, false);
    }

    public static void showDbuvAsDbmv(boolean showAsDbmv) {
        sPreferences.edit().putBoolean(PREF_DBUV_AS_DBMV, showAsDbmv).apply();
    }

    public static boolean showCelsiusAsFahrenheit() {
        return sPreferences.getBoolean(PREF_CELSIUS_AS_FAHRENHEIT, false);
    }

    public static void showCelsiusAsFahrenheit(boolean showAsFahrenheit) {
        sPreferences.edit().putBoolean(PREF_CELSIUS_AS_FAHRENHEIT, showAsFahrenheit).apply();
    }

    /**
     * Generic boolean read for callers that hold their own key, such as PREF_DBUV_AS_DBMV.
     */
    public static boolean getBooleanPref(String key, boolean defValue) {
        return sPreferences.getBoolean(key, defValue);
    }

    /**
     * Saves the preferences
     */
    public static boolean save() {
        // Commits a fresh editor synchronously and returns the boolean result of commit().
        return sPreferences.edit().commit();
    }

    /**
     * Cloud values are stored by name() and shown to the user by their title.
     */
    public enum Cloud {

        GOOGLE("Google Drive");

        /**
         * Maps each title to its constant and is filled in the static block, which runs after the
         * constants exist.
         */
        private static final HashMap<String, Cloud> titleCloudMap;

        static {
            titleCloudMap = new HashMap<>();

            for (Cloud c : Cloud.values()) {
                titleCloudMap.put(c.getTitle(), c);
            }
        }

        private String title;

        Cloud(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Returns null for a null title or one that matches no constant.
         */
        public static Cloud getCloudFromTitle(String title) {
            if (title != null)
                return titleCloudMap.get(title);
            return null;
        }
    }

    /**
     * Each constant carries a display name, and the map below resolves those names back to
     * constants.
     */
    public enum ConnectionMode {
        BT("Bluetooth"), USB("USB cable (experimental)"), IP("IP connection"),
        BT_LE("Bluetooth LE");

        /**
         * Keyed by the display name from getName, so enum names such as "BT" are not keys.
         */
        private static final HashMap<String, ConnectionMode> stringConnectionModeHashMap;

        static {
            stringConnectionModeHashMap = new HashMap<>();

            stringConnectionModeHashMap.put(BT.getName(), BT);
            stringConnectionModeHashMap.put(BT_LE.getName(), BT_LE);
            stringConnectionModeHashMap.put(USB.getName(), USB);
            stringConnectionModeHashMap.put(IP.getName(), IP);
        }

        String name;

        ConnectionMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static ConnectionMode getConnectionModeFromName(String name) {
            // Returns null for any unknown name; getConnectionModeEnum turns that into BT.
            return stringConnectionModeHashMap.get(name);
        }
    }

}
