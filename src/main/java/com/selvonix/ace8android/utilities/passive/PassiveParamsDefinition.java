/*
 * Container of type "params" whose contents are PassiveParamItemDefinition entries; its
 * messageName may list several names separated by commas.
 */
package com.selvonix.ace8android.utilities.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

public class PassiveParamsDefinition extends PassiveContainerDefinition {

	@JsonIgnore
	private ArrayList<PassiveParamItemDefinition> contents;

	@JsonGetter
	public ArrayList<PassiveParamItemDefinition> getContents() {
		return contents;
	}

	@JsonSetter
	@JsonDeserialize(as = ArrayList.class, contentAs = PassiveParamItemDefinition.class)
	public void setContents(ArrayList<PassiveParamItemDefinition> contents) {
		this.contents = contents;
	}

	@JsonIgnore
	@Override
	public PassiveItemDefinition[] getItems() {
		// Copies the list into a new array typed as the base item class; a null list gives null.
		return (contents == null) ? null : contents.toArray(new PassiveItemDefinition[contents.size()]);
	}

	@JsonIgnore
	public String[] getMessageNames() {
		// For example, "A,B" gives ["A","B"]; spaces around the names are kept.
		return this.getMessageName().split(",");
	}
}
