/*
 * Root of a passive definition file: named containers plus named option lists that table items
 * refer to by name. After Jackson fills both maps, init links each table item's option name to its
 * string array; PassiveFileParser calls init right after reading.
 */
package com.selvonix.ace8android.utilities.passive;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PassiveFileDefinition {

	@JsonIgnore
	@JsonDeserialize(as = LinkedHashMap.class, contentAs = PassiveContainerDefinition.class, keyAs = String.class)
	private Map<String, PassiveContainerDefinition> tables;

	@JsonIgnore
	@JsonDeserialize(as = HashMap.class, contentAs = String[].class, keyAs = String.class)
	private Map<String, String[]> options;

	@JsonGetter
	public Map<String, PassiveContainerDefinition> getTables() {
		return tables;
	}

	@JsonSetter
	public void setTables(Map<String, PassiveContainerDefinition> tables) {
		this.tables = tables;
	}

	@JsonGetter
	public Map<String, String[]> getOptions() {
		return options;
	}

	@JsonSetter
	public void setOptions(Map<String, String[]> options) {
		this.options = options;
	}

	/**
	 * Initializes the passive file definition, must be called after
	 * deserialization.
	 * 
	 * @throws IllegalArgumentException
	 */
	@JsonIgnore
	public void init() throws IllegalArgumentException {
		for (PassiveContainerDefinition cont : tables.values()) {

			// Only table containers are linked; params items take their choices from their own
			// enum maps.
			if (cont instanceof PassiveTableDefinition) {
				PassiveTableDefinition table = (PassiveTableDefinition) cont;

				if (table.getContents() != null) {

					for (PassiveTableItemDefinition item : table.getContents()) {

						if (item.getOptions() != null) {

							String[] optionArray = options.get(item.getOptions());

							// A name missing from options aborts init with an
							// IllegalArgumentException naming the item and the option, so every
							// option name used by a table item must appear here.
							if (optionArray == null)
								throw new IllegalArgumentException(String.format(
										"PassiveItemDefinition \"%s\": options \"%s\" are missing.",
										item.getDisplayName(), item.getOptions()));

							item.setOptionArray(optionArray);
						}
					}
				}
			}
		}
	}
}
