/*
 * Holds the file names and UI settings read from a device definition JSON file by
 * DeviceFileParser. Each JSON property is bound through its annotated getter/setter pair, so the
 * JSON keys are mappingsFile, deviceDescFile, flagSpecFile, passiveSpecFile and uiSettings.
 */
package com.selvonix.ace8android.utilities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selvonix.ace8android.preference.UISettingsDefinition;

import java.io.Serializable;

public class DeviceFileDefinition implements Serializable {

	/**
	 * Jackson ignores the fields, so only the accessor pairs define the JSON properties. A key
	 * absent from the file leaves its field null.
	 */
	@JsonIgnore
	private String mMappingsFile;

	@JsonIgnore
	private String mDeviceDescFile;

	@JsonIgnore
	private String mFlagSpecFile;

	@JsonIgnore
	private String mPassiveSpecFile;

	@JsonIgnore
	private UISettingsDefinition mUiSettings;

	@JsonGetter
	public String getMappingsFile() {
		return mMappingsFile;
	}

	@JsonGetter
	public String getDeviceDescFile() {
		return mDeviceDescFile;
	}

	@JsonGetter
	public String getFlagSpecFile() {
		return mFlagSpecFile;
	}

	@JsonGetter
	public String getPassiveSpecFile() {
		return mPassiveSpecFile;
	}

	@JsonGetter
	public UISettingsDefinition getUiSettings() {
		return mUiSettings;
	}

	@JsonSetter
	public void setMappingsFile(String aFileName) {
		mMappingsFile = aFileName;
	}

	@JsonSetter
	public void setDeviceDescFile(String aFileName) {
		mDeviceDescFile = aFileName;
	}

	@JsonSetter
	public void setFlagSpecFile(String aFileName) {
		mFlagSpecFile = aFileName;
	}

	@JsonSetter
	public void setPassiveSpecFile(String aFileName) {
		mPassiveSpecFile = aFileName;
	}

	/**
	 * Jackson builds the uiSettings object as a UISettingsDefinition instance.
	 */
	@JsonSetter
	@JsonDeserialize(as = UISettingsDefinition.class)
	public void setUiSettings(UISettingsDefinition aDef) {
		mUiSettings = aDef;
	}

}
