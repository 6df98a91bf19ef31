/*
 * Holds one device's UI and behaviour options as Jackson reads them from JSON, arranged as a tree
 * of Serializable beans. The top level has scalar options plus nested PilotSettings,
 * SetButtonSettings and TypeInfo (with AnalogPropertyInfo), a LayoutExContainer with forward- and
 * return-path layouts, per-key MenuItemSettings and a custom-parsed BaseFragmentInfo. Every
 * backing field is marked @JsonIgnore and the explicitly annotated getters and setters carry the
 * properties instead, so JSON keys follow the accessor names, not the field names. Deserialization
 * hands each setter a freshly built value, so a nested JSON object replaces the default instance
 * assigned at the field declaration rather than merging into it.
 */
package com.selvonix.ace8android.definitions.device;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selvonix.ace8android.definitions.device.parser.OverrideBaseFragmentParser;
import com.selvonix.ace8android.preference.ByteArrayDeserializer;

import java.io.Serializable;
import java.util.Map;

/**
 * Every nested type is a static Serializable class, so each can be serialized on its own and built
 * by Jackson without an enclosing DeviceConfigurationDefinition instance.
 */
public class DeviceConfigurationDefinition implements Serializable {

    /**
     * Jackson binds enum values by constant name, so renaming a constant in this enum or the two
     * below breaks any existing JSON that still uses the old name.
     */
    public enum TransponderType {
        PLUG,
        EMBEDDED,
        TRANSPONDER_ONLY
    }

    /**
     * GONE is the value ReturnPathLayoutEx uses when its JSON omits ingressBlocking.
     */
    public enum IngressBlocking {
        VISIBLE,
        VISIBLE_EX,
        GONE
    }

    /**
     * VAR_1_LEGACY is the value ForwardPathLayoutEx uses when its JSON omits alscStatusVariation.
     */
    public enum ALSCStatusVariation {
        VAR_1_LEGACY,
        VAR_2_OLD,
        VAR_3_ALSC_ON_OFF,
        VAR_4_ALSC_ON_OFF_WITH_STATUS_COLOR
    }

    /**
     * Null until the JSON supplies helpFile, so readers must handle a device with no help file.
     */
    @JsonIgnore
    private String helpFile = null;

    @JsonGetter
    public String getHelpFile() { return helpFile; }

    @JsonSetter
    public void setHelpFile(String helpFile) {
        this.helpFile = helpFile;
    }


    @JsonIgnore
    private String messageStyle;

    @JsonGetter
    public String getMessageStyle() {return messageStyle;}

    @JsonSetter
    public void setMessageStyle(String style) {
        messageStyle = style;
    }

    /**
     * Defaults to false, but the setter stores whatever Boolean it receives, so an explicit JSON
     * null leaves null here and callers that unbox it must check first.
     */
    @JsonIgnore
    private Boolean partialACEMessaging = false;

    @JsonGetter
    public Boolean getPartialACEMessaging() { return partialACEMessaging; }

    @JsonSetter
    public void setPartialACEMessaging(Boolean partialACEMessaging) {
        this.partialACEMessaging = partialACEMessaging;
    }

    @JsonIgnore
    private String layoutStyle;

    @JsonGetter
    public String getLayoutStyle() { return layoutStyle; }

    @JsonSetter
    public void setLayoutStyle(String style) {
        layoutStyle = style;
    }

    /**
     * Defaults to 0 when the JSON has no layoutStyleEx key; as an Integer it keeps an explicit
     * null as null.
     */
    @JsonIgnore
    private Integer layoutStyleEx = 0;

    @JsonGetter
    public Integer getLayoutStyleEx() {
        return layoutStyleEx;
    }

    @JsonSetter
    public void setLayoutStyleEx(Integer layoutStyleEx) {
        this.layoutStyleEx = layoutStyleEx;
    }

    /**
     * Starts as a default PilotSettings so getPilotSettings is non-null when the JSON omits the
     * block; an explicit JSON null still replaces it with null.
     */
    @JsonIgnore
    private PilotSettings pilotSettings = new PilotSettings();

    /**
     * Flags are stored as Boolean with false defaults, and each setter stores its argument as
     * given. Setters for the six flags read back through primitive boolean getters must never
     * receive null: that getter unboxes the field and throws NullPointerException. getCount and
     * getUseCalc return wrappers and pass a null through instead.
     */
    public static class PilotSettings implements Serializable {
        @JsonIgnore
        private Integer count = 0;
        @JsonIgnore
        private Boolean highMain = false;
        @JsonIgnore
        private Boolean highRes = false;
        @JsonIgnore
        private Boolean lowMain = false;
        @JsonIgnore
        private Boolean lowRes = false;
        @JsonIgnore
        private Boolean backoff = false;
        @JsonIgnore
        private Boolean previousAmplifier = false;
        @JsonIgnore
        private Boolean useCalc = false;
        @JsonIgnore
        private String calcMethod = null;
        @JsonIgnore
        private String calcMethod2 = null;

        @JsonGetter
        public Integer getCount() {
            return count;
        }

        @JsonSetter
        public void setCount(Integer count) {
            this.count = count;
        }

        @JsonGetter
        public boolean getHighMain() {
            return highMain;
        }

        @JsonGetter
        public boolean getHighRes() {
            return highRes;
        }

        @JsonGetter
        public boolean getLowMain() {
            return lowMain;
        }

        @JsonGetter
        public boolean getLowRes() {
            return lowRes;
        }

        @JsonGetter
        public boolean getBackoff() {
            return backoff;
        }

        @JsonGetter
        public boolean getPreviousAmplifier() {
            return previousAmplifier;
        }

        @JsonGetter
        public String getCalcMethod() {
            return calcMethod;
        }

        @JsonGetter
        public Boolean getUseCalc() {
            return useCalc;
        }

        @JsonSetter
        public void setHighMain(Boolean highMain) {
            this.highMain = highMain;
        }

        @JsonSetter
        public void setHighRes(Boolean highRes) {
            this.highRes = highRes;
        }

        @JsonSetter
        public void setLowMain(Boolean lowMain) {
            this.lowMain = lowMain;
        }

        @JsonSetter
        public void setLowRes(Boolean lowRes) {
            this.lowRes = lowRes;
        }

        @JsonSetter
        public void setBackoff(Boolean backoff) {
            this.backoff = backoff;
        }

        @JsonSetter
        public void setPreviousAmplifier(Boolean previousAmplifier) {
            this.previousAmplifier = previousAmplifier;
        }

        @JsonSetter
        public void setCalcMethod(String calcMethod) {
            this.calcMethod = calcMethod;
        }

        @JsonSetter
        public void setUseCalc(Boolean useCalc) {
            this.useCalc = useCalc;
        }

        @JsonSetter
        public String getCalcMethod2() {
            return calcMethod2;
        }

        @JsonSetter
        public void setCalcMethod2(String calcMethod2) {
            this.calcMethod2 = calcMethod2;
        }
    }

    @JsonGetter
    public PilotSettings getPilotSettings() {
        return pilotSettings;
    }

    /**
     * The as= hint pins the concrete type to PilotSettings itself; keys missing from the JSON
     * object take the defaults of a new PilotSettings, not the values of the instance being
     * replaced.
     */
    @JsonSetter
    @JsonDeserialize(as = PilotSettings.class)
    public void setPilotSettings(PilotSettings pilotSettings) {
        this.pilotSettings = pilotSettings;
    }

    /**
     * No default, so getSupportedTransponders returns null when the JSON has no such key; the
     * getter returns the stored array itself, so writes to it change this definition.
     */
    @JsonIgnore
    private byte[] supportedTransponders;

    @JsonGetter
    public byte[] getSupportedTransponders() {
        return supportedTransponders;
    }

    /**
     * ByteArrayDeserializer replaces Jackson's own byte[] handling for this property on input
     * only; the getter names no serializer, so output uses whatever Jackson resolves for byte[].
     */
    @JsonSetter
    @JsonDeserialize(using = ByteArrayDeserializer.class)
    public void setSupportedTransponders(byte[] transponders) {
        supportedTransponders = transponders;
    }

    @JsonIgnore
    private SetButtonSettings setButtonSettings = new SetButtonSettings();

    /**
     * Unlike PilotSettings, the fields are primitives (version 2, all three flags true) and every
     * setter ignores null. For example, {"version": null, "optical": false} yields version 2,
     * optical false, and alscSupport and alignmentSupport still true.
     */
    public static class SetButtonSettings implements Serializable {
        @JsonIgnore
        private int version = 2;
        @JsonIgnore
        private boolean optical = true;
        @JsonIgnore
        private boolean alscSupport = true;
        @JsonIgnore
        private boolean alignmentSupport = true;

        @JsonGetter
        public int getVersion() {
            return version;
        }

        @JsonSetter
        public void setVersion(Integer version) {
            if (version != null)
                this.version = version;
        }

        @JsonGetter
        public boolean getOptical() {
            return optical;
        }

        @JsonSetter
        public void setOptical(Boolean optical) {
            if (optical != null)
                this.optical = optical;
        }

        @JsonGetter
        public boolean getAlscSupport() {
            return alscSupport;
        }

        @JsonSetter
        public void setAlscSupport(Boolean alscSupport) {
            if (alscSupport != null)
                this.alscSupport = alscSupport;
        }

        @JsonGetter
        public boolean getAlignmentSupport() {
            return alignmentSupport;
        }

        @JsonSetter
        public void setAlignmentSupport(Boolean alignmentSupport) {
            if (alignmentSupport != null)
                this.alignmentSupport = alignmentSupport;
        }
    }

    @JsonGetter
    public SetButtonSettings getSetButtonSettings() {
        return setButtonSettings;
    }

    /**
     * Replaces the whole default instance; unlike the nested setters it does not skip null, so
     * getSetButtonSettings can then return null.
     */
    @JsonSetter
    public void setSetButtonSettings(SetButtonSettings settings) {
        this.setButtonSettings = settings;
    }

    /**
     * Non-null by default, so getTypeInfo needs no null check unless setTypeInfo has been given
     * null.
     */
    @JsonIgnore
    private TypeInfo typeInfo = new TypeInfo();

    /**
     * Every field is an Integer defaulting to null, which keeps an unset value distinguishable
     * from an explicit 0; readers must null-check before unboxing any of them.
     */
    public static class AnalogPropertyInfo implements Serializable {
        @JsonIgnore
        private Integer queryParameterID = null;
        @JsonIgnore
        private Integer queryParameterIndex = null;
        @JsonIgnore
        private Integer queryCountParameter = null;
        @JsonIgnore
        private Integer replyID = null;
        @JsonIgnore
        private Integer reply_1_index = null;
        @JsonIgnore
        private Integer reply_2_index = null;

        @JsonGetter
        public Integer getQueryParameterID() {
            return queryParameterID;
        }

        @JsonSetter
        public void setQueryParameterID(Integer queryParameterID) {
            this.queryParameterID = queryParameterID;
        }

        @JsonGetter
        public Integer getQueryParameterIndex() {
            return queryParameterIndex;
        }

        @JsonSetter
        public void setQueryParameterIndex(Integer queryParameterIndex) {
            this.queryParameterIndex = queryParameterIndex;
        }

        @JsonGetter
        public Integer getQueryCountParameter() {
            return queryCountParameter;
        }

        @JsonSetter
        public void setQueryCountParameter(Integer queryCountParameter) {
            this.queryCountParameter = queryCountParameter;
        }

        @JsonGetter
        public Integer getReplyID() {
            return replyID;
        }

        @JsonSetter
        public void setReplyID(Integer replyID) {
            this.replyID = replyID;
        }

        @JsonGetter
        public Integer getReply_1_index() {
            return reply_1_index;
        }

        @JsonSetter
        public void setReply_1_index(Integer reply_1_index) {
            this.reply_1_index = reply_1_index;
        }

        @JsonGetter
        public Integer getReply_2_index() {
            return reply_2_index;
        }

        @JsonSetter
        public void setReply_2_index(Integer reply_2_index) {
            this.reply_2_index = reply_2_index;
        }
    }

    /**
     * Counts default to 0 and transponderType to PLUG, so a JSON typeInfo object with no keys
     * still describes a PLUG device with zero ICs, PSUs and transmitters.
     */
    public static class TypeInfo implements Serializable {
        @JsonIgnore
        private Integer numberOfIcs = 0;
        @JsonIgnore
        private Integer numberOfPSUs = 0;
        @JsonIgnore
        private Integer numberOfTransmitters = 0;
        @JsonIgnore
        private TransponderType transponderType = TransponderType.PLUG;
        /**
         * The two AnalogPropertyInfo references have no default instance, so callers must check
         * them for null before reading their fields.
         */
        @JsonIgnore
        private AnalogPropertyInfo v24PropertyInfo;
        @JsonIgnore
        private AnalogPropertyInfo v34PropertyInfo;

        @JsonGetter
        public Integer getNumberOfIcs() {
            return numberOfIcs;
        }
        @JsonSetter
        public void setNumberOfIcs(Integer value) {
            this.numberOfIcs = value;
        }
        @JsonGetter
        public TransponderType getTransponderType() {
            return transponderType;
        }
        @JsonSetter
        public void setTransponderType(TransponderType type) {
            this.transponderType = type;
        }

        @JsonGetter()
        public Integer getNumberOfPSUs() {
            return numberOfPSUs;
        }

        @JsonSetter
        public void setNumberOfPSUs(Integer numberOfPSUs) {
            this.numberOfPSUs = numberOfPSUs;
        }

        @JsonGetter
        public Integer getNumberOfTransmitters() {
            return numberOfTransmitters;
        }

        @JsonSetter
        public void setNumberOfTransmitters(Integer numberOfTransmitters) {
            this.numberOfTransmitters = numberOfTransmitters;
        }

        @JsonGetter
        public AnalogPropertyInfo getV24PropertyInfo() {
            return v24PropertyInfo;
        }

        @JsonSetter
        public void setV24PropertyInfo(AnalogPropertyInfo v24PropertyInfo) {
            this.v24PropertyInfo = v24PropertyInfo;
        }

        @JsonGetter
        public AnalogPropertyInfo getV34PropertyInfo() {
            return v34PropertyInfo;
        }

        @JsonSetter
        public void setV34PropertyInfo(AnalogPropertyInfo v34PropertyInfo) {
            this.v34PropertyInfo = v34PropertyInfo;
        }
    }

    @JsonGetter
    public TypeInfo getTypeInfo() {return typeInfo;}

    @JsonSetter
    public void setTypeInfo(TypeInfo info) {
        typeInfo = info;
    }

    /**
     * No default instance, unlike pilotSettings, setButtonSettings and typeInfo, so getLayoutEx
     * returns null when the JSON has no layoutEx block.
     */
    @JsonIgnore
    private LayoutExContainer layoutEx;

    /**
     * Shared base of the forward- and return-path layouts; classEx and viewEx are plain strings
     * left null unless set. Each subclass declares its own showSettings field, so the two paths
     * never share that flag.
     */
    public static class LayoutEx implements Serializable {
        @JsonIgnore
        private String classEx;
        @JsonIgnore
        private String viewEx;

        @JsonGetter
        public String getClassEx() {
            return classEx;
        }

        @JsonSetter
        public void setClassEx(String classEx) {
            this.classEx = classEx;
        }

        @JsonGetter
        public String getViewEx() {
            return viewEx;
        }

        @JsonSetter
        public void setViewEx(String viewEx) {
            this.viewEx = viewEx;
        }
    }

    /**
     * Defaults: settings shown, output settings hidden, no controlOutputs array, the OLC and RPD
     * flags false, and VAR_1_LEGACY status variation. Its boolean setters take primitives, unlike
     * the Boolean setters of PilotSettings.
     */
    public static class ForwardPathLayoutEx extends LayoutEx {
        @JsonIgnore
        private String extraSettingsLayout;
        @JsonIgnore
        private boolean showSettings = true;
        @JsonIgnore
        private boolean showOutputSettings = false;
        /**
         * Null unless configured, and its length is whatever the JSON supplied, so callers must
         * check both null and length before indexing; the getter returns the stored array itself.
         */
        @JsonIgnore
        private boolean[] controlOutputs = null;
        @JsonIgnore
        private boolean treatOLCasManual = false;
        @JsonIgnore
        private boolean olcOffset = false;
        @JsonIgnore
        private boolean rpdOffset = false;
        @JsonIgnore
        private ALSCStatusVariation alscStatusVariation = ALSCStatusVariation.VAR_1_LEGACY;

        @JsonGetter
        public boolean showSettings() {
            return showSettings;
        }
        @JsonSetter
        public void setShowSettings(boolean showSettings) {
            this.showSettings = showSettings;
        }
        @JsonGetter
        public boolean isTreatOLCasManual() {
            return treatOLCasManual;
        }
        @JsonSetter
        public void setTreatOLCasManual(boolean treatOLCasManual) {
            this.treatOLCasManual = treatOLCasManual;
        }
        @JsonGetter
        public boolean isShowOutputSettings() {
            return showOutputSettings;
        }
        @JsonGetter
        public boolean[] getControlOutputs() {
            return controlOutputs;
        }
        @JsonGetter
        public String  getExtraSettingsLayout() {
            return extraSettingsLayout;
        }
        @JsonGetter
        public ALSCStatusVariation getAlscStatusVariation() {
            return alscStatusVariation;
        }
        @JsonSetter
        public void setShowOutputSettings(boolean showOutputSettings) {
            this.showOutputSettings = showOutputSettings;
        }
        @JsonSetter
        public void setExtraSettingsLayout(String extraSettingsLayout) {
            this.extraSettingsLayout = extraSettingsLayout;
        }
        @JsonSetter
        public void setControlOutputs(boolean[] controlOutputs) {
            this.controlOutputs = controlOutputs;
        }
        @JsonSetter
        public void setAlscStatusVariation(ALSCStatusVariation alscStatusVariation) {
            this.alscStatusVariation = alscStatusVariation;
        }

        @JsonGetter
        public boolean isOlcOffset() {
            return olcOffset;
        }

        @JsonSetter
        public void setOlcOffset(boolean olcOffset) {
            this.olcOffset = olcOffset;
        }

        @JsonGetter
        public boolean isRpdOffset() {
            return rpdOffset;
        }

        @JsonSetter
        public void setRpdOffset(boolean rpdOffset) {
            this.rpdOffset = rpdOffset;
        }
    }

    /**
     * Its showSettings defaults to true and ingressBlocking to GONE when the returnPath JSON omits
     * them.
     */
    public static class ReturnPathLayoutEx extends LayoutEx {

        @JsonIgnore
        private boolean showSettings = true;
        @JsonIgnore
        private IngressBlocking ingressBlocking = IngressBlocking.GONE;

        @JsonGetter
        public boolean showSettings() {
            return showSettings;
        }

        @JsonSetter
        public void setShowSettings(boolean showSettings) {
            this.showSettings = showSettings;
        }

        @JsonGetter
        public IngressBlocking getIngressBlocking() {
            return ingressBlocking;
        }

        @JsonSetter
        public void setIngressBlocking(IngressBlocking ingressBlocking) {
            this.ingressBlocking = ingressBlocking;
        }
    }

    /**
     * The declared types of forwardPath and returnPath decide which LayoutEx subclass Jackson
     * builds for each key; either stays null when its key is absent, independently of the other.
     */
    public static class LayoutExContainer implements Serializable {
        @JsonIgnore
        private ForwardPathLayoutEx forwardPath;
        @JsonIgnore
        private ReturnPathLayoutEx returnPath;

        @JsonGetter
        public ForwardPathLayoutEx getForwardPath() {
            return forwardPath;
        }

        @JsonSetter
        public void setForwardPath(ForwardPathLayoutEx forwardPath) {
            this.forwardPath = forwardPath;
        }

        @JsonGetter
        public ReturnPathLayoutEx getReturnPath() {
            return returnPath;
        }

        @JsonSetter
        public void setReturnPath(ReturnPathLayoutEx returnPath) {
            this.returnPath = returnPath;
        }
    }
    @JsonGetter
    public LayoutExContainer getLayoutEx() {
        return layoutEx;
    }

    @JsonSetter
    public void setLayoutEx(LayoutExContainer layoutEx) {
        this.layoutEx = layoutEx;
    }

    /**
     * Stores nullable Booleans, but both getters turn a missing or null value into false, so an
     * item is disabled and hidden unless the JSON sets each flag to true. For example, {"visible":
     * true} gives getVisible true and getEnabled false.
     */
    public static class MenuItemSettings implements Serializable {
        @JsonIgnore
        private Boolean enabled;
        @JsonIgnore
        private Boolean visible;

        @JsonGetter
        public boolean getEnabled() {
            return enabled != null ? enabled : false;
        }

        @JsonSetter
        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        @JsonGetter
        public boolean getVisible() {
            return visible != null ? visible : false;
        }

        @JsonSetter
        public void setVisible(Boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * Keyed by the JSON object's field names and null when the JSON has no menuItemsSettings. A
     * key with no entry makes Map.get return null, not a default MenuItemSettings, so lookups must
     * check both the map and the entry.
     */
    @JsonIgnore
    private Map<String, MenuItemSettings> menuItemsSettings;

    @JsonGetter
    public Map<String, MenuItemSettings> getMenuItemsSettings() {
        return menuItemsSettings;
    }

    @JsonSetter
    public void setMenuItemsSettings(Map<String, MenuItemSettings> menuItemsSettings) {
        this.menuItemsSettings = menuItemsSettings;
    }

    /**
     * Null when the JSON omits it; the getter returns the stored array, so changes to its elements
     * are seen by every later reader.
     */
    @JsonIgnore
    private String[] customSysConfMessages;

    @JsonGetter
    public String[] getCustomSysConfMessages() {
        return customSysConfMessages;
    }

    @JsonSetter
    public void setCustomSysConfMessages(String[] customSysConfMessages) {
        this.customSysConfMessages = customSysConfMessages;
    }

    /**
     * The JSON key is overrideBaseFragments, taken from the accessor names, not from this field's
     * name.
     */
    @JsonIgnore
    private BaseFragmentInfo overrideBaseFragmentSettings;

    @JsonGetter
    public BaseFragmentInfo getOverrideBaseFragments() {
        return overrideBaseFragmentSettings;
    }

    /**
     * OverrideBaseFragmentParser builds the BaseFragmentInfo from the raw JSON on input; the
     * getter names no serializer, so output uses whatever Jackson resolves for BaseFragmentInfo.
     */
    @JsonSetter
    @JsonDeserialize(using = OverrideBaseFragmentParser.class)
    public void setOverrideBaseFragments(BaseFragmentInfo info) {
        overrideBaseFragmentSettings = info;
    }

}
