/*
 * Holds the process-wide UI configuration taken from a DeviceConfigurationDefinition: messaging
 * and layout styles, pilot and button settings, layout extensions, menu-item settings,
 * system-configuration messages and fragment overrides. getSettings lazily creates an instance
 * with defaults, and setSettings replaces it with a new instance built from a definition. A
 * reference kept from an earlier getSettings therefore keeps the old values. Fragment overrides
 * map base fragment types to fully qualified class names and can be looked up in both directions.
 */
package com.selvonix.ace8android.preference;

import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.navigationFragments.special.BaseFragmentType;

import java.util.HashMap;
import java.util.Map;

public class UISettings {
    private static final String OVERRIDE_FRAGMENT_PACKAGE_PREFIX = "com.selvonix.ace8android.fragment.navigationFragments.special.";

    /**
     * The lookup map is keyed by toString, which for these constants is the constant name; an
     * unknown or null string returns null, not NONE.
     */
    public enum MessagingStyle {
        NONE, ACX, ACE, CXE;

        private static final Map<String, MessagingStyle> messagingStyleMap = new HashMap<>();

        static {
            for (final MessagingStyle element : MessagingStyle.values()) {
                messagingStyleMap.put(element.toString(), element);
            }
        }

        public static MessagingStyle getMessagingStyle(String messagingStyle) {
            return messagingStyleMap.get(messagingStyle);
        }
    }

    /**
     * The lookup is exact and case-sensitive on name(): "ACE8" gives ACE8, while "ace8" gives
     * null.
     */
    public enum LayoutStyle {
        NONE, ACE8, AC3x00, AC87x0, AC9x00, AC3x10, DAN200;

        private static final Map<String, LayoutStyle> layoutStyleMap = new HashMap<>();

        static {
            for (final LayoutStyle element : LayoutStyle.values()) {
                layoutStyleMap.put(element.name(), element);
            }
        }

        public static LayoutStyle getLayoutStyle(String layoutStyle) {
            return layoutStyleMap.get(layoutStyle);
        }
    }

    private static UISettings instance;

    /**
     * Holds either null or a non-empty map; setSettings stores null instead of an empty map, and
     * callers treat null as "no overrides".
     */
    private Map<BaseFragmentType, String> overrideFragments = null;
    /**
     * These defaults apply only until setSettings. That method copies most fields straight from
     * the definition, so they can become null, but it keeps the empty arrays when the definition
     * supplies null transponders or messages.
     */
    private String helpFile = "";
    private MessagingStyle messageStyle = MessagingStyle.NONE;
    private LayoutStyle layoutStyle = LayoutStyle.NONE;
    private int layoutStyleEx = 0;
    private boolean partialACEMessaging = false;
    private DeviceConfigurationDefinition.PilotSettings pilotSettings = new DeviceConfigurationDefinition.PilotSettings();
    private byte[] supportedTransponders = new byte[0];
    private DeviceConfigurationDefinition.SetButtonSettings setButtonSettings = new DeviceConfigurationDefinition.SetButtonSettings();
    private DeviceConfigurationDefinition.TypeInfo typeInfo = new DeviceConfigurationDefinition.TypeInfo();
    private DeviceConfigurationDefinition.LayoutExContainer layoutExContainer = new DeviceConfigurationDefinition.LayoutExContainer();
    private Map<String, DeviceConfigurationDefinition.MenuItemSettings> menuItemSettingsMap = new HashMap<>();
    private String[] sysConfMessages = new String[0];

    protected UISettings() {

    }

    /**
     * Creates a default instance on first use, so callers get non-null settings even before
     * setSettings runs.
     */
    public static UISettings getSettings() {
        if (instance == null) {
            instance = new UISettings();
        }
        return instance;
    }

    public static void setSettings(DeviceConfigurationDefinition nonAceSettings) {
        // A fresh instance is built each time, so nothing from an earlier configuration carries
        // over.
        instance = new UISettings();
        instance.helpFile = nonAceSettings.getHelpFile();
        // An unmatched style string leaves null here instead of NONE.
        instance.messageStyle = MessagingStyle.getMessagingStyle(nonAceSettings.getMessageStyle());
        instance.layoutStyle = LayoutStyle.getLayoutStyle(nonAceSettings.getLayoutStyle());
        instance.layoutStyleEx = nonAceSettings.getLayoutStyleEx();
        instance.partialACEMessaging = nonAceSettings.getPartialACEMessaging();
        instance.pilotSettings = nonAceSettings.getPilotSettings();
        if (nonAceSettings.getSupportedTransponders() != null) {
            instance.supportedTransponders = nonAceSettings.getSupportedTransponders();
        }
        instance.setButtonSettings = nonAceSettings.getSetButtonSettings();
        instance.typeInfo = nonAceSettings.getTypeInfo();
        instance.layoutExContainer = nonAceSettings.getLayoutEx();
        instance.menuItemSettingsMap = nonAceSettings.getMenuItemsSettings();
        if (nonAceSettings.getCustomSysConfMessages() != null) {
            instance.sysConfMessages = nonAceSettings.getCustomSysConfMessages();
        }
        Map<String, String> fragmentMap = null;
        if (nonAceSettings.getOverrideBaseFragments() != null) {
            fragmentMap = nonAceSettings.getOverrideBaseFragments().getInfo();
        }
        // Each key is parsed to a BaseFragmentType and UNKNOWN keys are skipped. If every key is
        // skipped, the field ends up null.
        if (fragmentMap != null && fragmentMap.size() > 0) {
            Map<BaseFragmentType, String> overrideFragments = new HashMap<>();
            for (Map.Entry<String, String> fragmentEntry : fragmentMap.entrySet()) {
                BaseFragmentType type = BaseFragmentType.parseType(fragmentEntry.getKey());
                if (type != BaseFragmentType.UNKNOWN) {
                    StringBuffer sb = new StringBuffer();
                    // Values hold a simple class name, which is turned into a fully qualified name
                    // in the special package. For example, "Foo" becomes
                    // "com.selvonix.ace8android.fragment.navigationFragments.special.Foo".
                    sb.append(OVERRIDE_FRAGMENT_PACKAGE_PREFIX).append(fragmentEntry.getValue());
                    overrideFragments.put(type, sb.toString());
                }
            }
            if (overrideFragments.size() > 0) {
                instance.overrideFragments = overrideFragments;
            } else {
                instance.overrideFragments = null;
            }
        } else {
            instance.overrideFragments = null;
        }
    }

    public String getHelpFileName() {
        return helpFile;
    }

    public MessagingStyle getMessageStyle() {
        return messageStyle;
    }

    /**
     * This is true only for ACE; partial ACE messaging is a separate flag that this method does
     * not check.
     */
    public boolean usesACEMessaging() {
        return getMessageStyle() == MessagingStyle.ACE;
    }

    public LayoutStyle getLayoutStyle() {
        return layoutStyle;
    }

    public DeviceConfigurationDefinition.PilotSettings getPilotSettings() {
        return pilotSettings;
    }

    public byte[] getSupportedTransponders() {
        return supportedTransponders;
    }

    public boolean usesPartialACEMessaging() {
        return partialACEMessaging;
    }

    public int getLayoutStyleEx() {
        return layoutStyleEx;
    }

    public DeviceConfigurationDefinition.SetButtonSettings getSetButtonSettings() {
        return setButtonSettings;
    }

    public DeviceConfigurationDefinition.TypeInfo getTypeInfo() {
        return typeInfo;
    }

    public DeviceConfigurationDefinition.LayoutExContainer getLayoutEx() {
        return layoutExContainer;
    }

    public DeviceConfigurationDefinition.ForwardPathLayoutEx getForwardPathLayoutEx() {
        // layoutExContainer can be null after setSettings when the definition has no layout
        // extension, so null is returned instead of throwing.
        if (layoutExContainer != null) {
            return layoutExContainer.getForwardPath();
        } else {
            return null;
        }
    }

    public DeviceConfigurationDefinition.ReturnPathLayoutEx getReturnPathLayoutEx() {

        if (layoutExContainer != null) {
            return layoutExContainer.getReturnPath();
        } else {
            return null;
        }
    }

    public Map<String, DeviceConfigurationDefinition.MenuItemSettings> getMenuItemsSettings() {
        return menuItemSettingsMap;
    }

    public String[] getSysConfMessages() {
        return sysConfMessages;
    }

    /**
     * The given base class name is parsed into a type and the fully qualified override for that
     * type is returned. The result is null when there are no overrides or the type has none.
     */
    public String getOverrideFragmentName(String baseFragmentClassName) {
        if (overrideFragments != null) {
            String cls = overrideFragments.get(BaseFragmentType.parseType(baseFragmentClassName));
            if (cls != null) {
                return cls;
            }
        }
        return null;
    }

    /**
     * This is a reverse lookup by linear scan that compares fully qualified names. If two types
     * map to the same class, HashMap iteration order decides which one is returned; null means no
     * match.
     */
    public BaseFragmentType getOverrideFragmentType(String overrideFragmentName) {
        if (overrideFragments != null) {
            for (Map.Entry<BaseFragmentType, String> fragmentEntry : overrideFragments.entrySet()) {
                if (fragmentEntry.getValue().equals(overrideFragmentName)) {
                    return fragmentEntry.getKey();
                }
            }
        }
        return null;
    }
}
