/*
 * Base item fields shared by the container item types: read-only and selection-only flags, display
 * name and default value. The fields are hidden from Jackson and bound through their explicitly
 * annotated accessors, so the is-prefixed getters map even though is-getter detection is off in
 * the parsers.
 */
package com.selvonix.ace8android.utilities.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Base class for passive definition items.
 */
public class PassiveItemDefinition {

	@JsonIgnore
	private boolean readOnly = false;

	@JsonIgnore
	private boolean selectionOnly = false;

	@JsonIgnore
	private String displayName = null;

	@JsonIgnore
	private String defaultValue = null;

	/**
	 * Returns null here; PassiveParamItemDefinition overrides it to list its enum strings.
	 */
	@JsonIgnore
	public String[] getOptionArray() {
		return null;
	}

	@JsonGetter
	public boolean isReadOnly() {
		return readOnly;
	}

	@JsonSetter
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@JsonGetter
	public boolean isSelectionOnly() {
		return selectionOnly;
	}

	@JsonSetter
	public void setSelectionOnly(boolean selectionOnly) {
		this.selectionOnly = selectionOnly;
	}

	@JsonGetter
	public String getDisplayName() {
		return displayName;
	}

	@JsonSetter
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@JsonGetter
	public String getDefaultValue() {
		return defaultValue;
	}

	@JsonSetter
	public void setDefaultValue(String aDefaultValue) {
		this.defaultValue = aDefaultValue;
	}

}
