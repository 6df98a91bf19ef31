/*
 * Abstract base for the containers in a passive definition file. The JSON "type" property picks
 * the subclass: "table" gives PassiveTableDefinition and "params" gives PassiveParamsDefinition.
 * Both share entrySize and messageName and expose their contents as base-typed items.
 */
package com.selvonix.ace8android.utilities.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = PassiveTableDefinition.class, name="table"),
		@JsonSubTypes.Type(value = PassiveParamsDefinition.class, name="params") })
public abstract class PassiveContainerDefinition {

	@JsonIgnore
	private int entrySize;

	@JsonIgnore
	private String messageName;

	@JsonGetter
	public int getEntrySize() {
		return entrySize;
	}

	@JsonSetter
	public void setEntrySize(int entrySize) {
		this.entrySize = entrySize;
	}

	@JsonGetter
	public String getMessageName() {
		return messageName;
	}

	@JsonSetter
	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	// Ignored by Jackson so the derived item array is not treated as a JSON property.
	@JsonIgnore
	public abstract PassiveItemDefinition[] getItems();

}
