/*
 * Container of type "table" holding PassiveTableItemDefinition entries, whose option names
 * PassiveFileDefinition.init links to option arrays.
 */
package com.selvonix.ace8android.utilities.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

public class PassiveTableDefinition extends PassiveContainerDefinition {

	@JsonIgnore
	private ArrayList<PassiveTableItemDefinition> contents;

	@JsonGetter
	public ArrayList<PassiveTableItemDefinition> getContents() {
		return contents;
	}

	@JsonSetter
	@JsonDeserialize(as = ArrayList.class, contentAs = PassiveTableItemDefinition.class)
	public void setContents(ArrayList<PassiveTableItemDefinition> contents) {
		this.contents = contents;
	}

	@JsonIgnore
	@Override
	public PassiveItemDefinition[] getItems() {
		// Copies the list into a new array typed as the base item class; a null list gives null.
		return (contents == null) ? null : contents.toArray(new PassiveItemDefinition[contents.size()]);
	}

}
