/*
 * Holds UI settings that Jackson reads from and writes to JSON. Every field is @JsonIgnore, so the
 * annotated getters and setters alone define the JSON properties. The constructor sets some
 * defaults: no help file, partial messaging off, layout style extension 0, and set-button settings
 * of version 2 with optical on. The remaining settings stay null until a setter runs. Pilot and
 * set-button settings are inner classes, held as nested objects.
 */
package com.selvonix.ace8android.preference;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

public class UISettingsDefinition implements Serializable {

    @JsonIgnore
    private String mHelpFile;
    @JsonIgnore
    private String mMessageStyle;
    @JsonIgnore
    private Boolean mPartialACEMessaging;
    @JsonIgnore
    private Integer mLayoutStyle;
    @JsonIgnore
    private Integer mLayoutStyleEx;
    @JsonIgnore
    private PilotSettings mPilotSettings;
    @JsonIgnore
    private byte[] mSupportedTransponders;

    public UISettingsDefinition() {
        this.mHelpFile = null;
        // These are Boolean and Integer wrappers, so a setting can be null. The constructor fills
        // these ones, so their getters return a value when the JSON leaves the property out.
        this.mPartialACEMessaging = false;
        this.mLayoutStyleEx = 0;
        mSetButtonSettings = new SetButtonSettings();

    }

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing
     * UISettingsDefinition. Count starts at 1 and every flag starts at false.
     */
    public class PilotSettings {

        @JsonIgnore
        private Integer mCount = 1;
        @JsonIgnore
        private Boolean mHighMain = false;
        @JsonIgnore
        private Boolean mHighRes = false;
        @JsonIgnore
        private Boolean mLowMain = false;
        @JsonIgnore
        private Boolean mLowRes = false;
        @JsonIgnore
        private Boolean mBackoff = false;
        @JsonIgnore
        private Boolean mPreviousAmplifier = false;

        @JsonGetter
        public Integer getCount() {
            return mCount;
        }

        @JsonSetter
        public void setCount(Integer value) {
            mCount = value;
        }

        @JsonGetter
        public boolean getHighMain() {
            return mHighMain;
        }

        @JsonGetter
        public boolean getHighRes() {
            return mHighRes;
        }

        @JsonGetter
        public boolean getLowMain() {
            return mLowMain;
        }

        @JsonGetter
        public boolean getLowRes() {
            return mLowRes;
        }

        @JsonGetter
        public boolean getBackoff() {
            return mBackoff;
        }

        @JsonGetter
        public boolean getPreviousAmplifier() {
            return mPreviousAmplifier;
        }

        @JsonSetter
        public void setHighMain(Boolean val) {
            mHighMain = val;
        }

        @JsonSetter
        public void setHighRes(Boolean val) {
            mHighRes = val;
        }

        @JsonSetter
        public void setLowMain(Boolean val) {
            mLowMain = val;
        }

        @JsonSetter
        public void setLowRes(Boolean val) {
            mLowRes = val;
        }

        @JsonSetter
        public void setBackoff(Boolean val) {
            mBackoff = val;
        }

        @JsonSetter
        public void setPreviousAmplifier(Boolean val) {
            mPreviousAmplifier = val;
        }
    }

    @JsonGetter
    public String getHelpFile() {
        return mHelpFile;
    }

    @JsonGetter
    public String getMessageStyle() {
        return mMessageStyle;
    }

    @JsonGetter
    public Boolean getPartialACEMessaging() {
        return mPartialACEMessaging;
    }

    /**
     * These return null unless set, since the constructor gives no default for layout style,
     * message style, pilot settings or supported transponders.
     */
    @JsonGetter
    public Integer getLayoutStyle() {
        return mLayoutStyle;
    }

    @JsonGetter
    public Integer getLayoutStyleEx() {
        return mLayoutStyleEx;
    }

    @JsonGetter
    public PilotSettings getPilotSettings() {
        return mPilotSettings;
    }

    /**
     * The stored array itself is returned, so writing into it changes this object's setting.
     */
    @JsonGetter
    public byte[] getSupportedTransponders() {
        return mSupportedTransponders;
    }

    @JsonSetter
    public void setHelpFile(String helpFile) {
        mHelpFile = helpFile;
    }

    @JsonSetter
    public void setMessageStyle(String messageStyle) {
        mMessageStyle = messageStyle;
    }

    @JsonSetter
    public void setPartialACEMessaging(Boolean partialACEMessaging) {
        mPartialACEMessaging = partialACEMessaging;
    }

    @JsonSetter
    public void setLayoutStyle(Integer layoutStyle) {
        mLayoutStyle = layoutStyle;
    }

    @JsonSetter
    public void setLayoutStyleEx(Integer layoutStyleEx) {
        mLayoutStyleEx = layoutStyleEx;
    }

    /**
     * The as attribute makes Jackson build the inner PilotSettings type for this property.
     */
    @JsonSetter
    @JsonDeserialize(as = PilotSettings.class)
    public void setPilotSettings(PilotSettings pilotSettings) {
        mPilotSettings = pilotSettings;
    }

    /**
     * On reading, this property goes through ByteArrayDeserializer instead of Jackson's default
     * byte[] handling.
     */
    @JsonSetter
    @JsonDeserialize(using = ByteArrayDeserializer.class)
    public void setSupportedTransponders(byte[] supportedTransponders) {
        mSupportedTransponders = supportedTransponders;
    }

    /**
     * Defaults to version 2 with optical on; unlike PilotSettings, it implements Serializable.
     */
    public class SetButtonSettings implements Serializable {
        @JsonIgnore
        private Integer version;
        @JsonIgnore
        private Boolean optical;

        public SetButtonSettings() {
            version = 2;
            optical = true;
        }

        @JsonGetter
        public Integer getVersion() {
            return version;
        }

        @JsonSetter
        public void setVersion(Integer version) {
            this.version = version;
        }

        @JsonGetter
        public Boolean getOptical() {
            return optical;
        }

        @JsonSetter
        public void setOptical(Boolean optical) {
            this.optical = optical;
        }
    }

    @JsonIgnore
    SetButtonSettings mSetButtonSettings;

    @JsonGetter
    public SetButtonSettings getSetButtonSettings() {
        return mSetButtonSettings;
    }

    @JsonSetter
    public void setSetButtonSettings(SetButtonSettings setButtonSettings) {
        mSetButtonSettings = setButtonSettings;
    }
}
