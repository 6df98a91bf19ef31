/*
 * Base for the schema's part types: Jackson picks the concrete subclass from each JSON object's
 * "type" property, for example "uint16" to Uint16 and "list" to ListType, and binds name through
 * the annotated accessors. Subclasses such as ListType and Mask use name as their parameter-map
 * key, falling back to DEFAULT_NAME when decoding.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * A new part type has to be registered here under a type name before JSON using that name can be
 * deserialized.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({ @JsonSubTypes.Type(value = Uint8.class, name = "uint8"), @JsonSubTypes.Type(value = Uint16.class, name = "uint16"),
		@JsonSubTypes.Type(value = Uint32.class, name = "uint32"), @JsonSubTypes.Type(value = UintN.class, name = "bytes"),
		@JsonSubTypes.Type(value = Guid.class, name = "GUID"), @JsonSubTypes.Type(value = LengthPrefixedBytes.class, name = "PASCALBYTES"),
		@JsonSubTypes.Type(value = PascalStringType.class, name = "PASCALSTRING"), @JsonSubTypes.Type(value = LengthPrefixedWords.class, name = "PASCALWORDS"),
		@JsonSubTypes.Type(value = LengthPrefixedList.class, name = "PASCALLIST"), @JsonSubTypes.Type(value = DelimitedStrings.class, name = "PASCALSTRINGS"),
		@JsonSubTypes.Type(value = CStringType.class, name = "CSTRING"), @JsonSubTypes.Type(value = FixedLengthStringType.class, name = "fixedString"),
		@JsonSubTypes.Type(value = Parameter.class, name = "parameter"), @JsonSubTypes.Type(value = EncodeOnlyType.class, name = "command"),
		@JsonSubTypes.Type(value = DecodeOnlyType.class, name = "info"), @JsonSubTypes.Type(value = SwitchType.class, name = "switch"),
		@JsonSubTypes.Type(value = CombinerType.class, name = "combiner"), @JsonSubTypes.Type(value = Mask.class, name = "mask"),
		@JsonSubTypes.Type(value = ListType.class, name = "list"), @JsonSubTypes.Type(value = Flags.class, name = "flags"),
		@JsonSubTypes.Type(value = Any.class, name = "any"), @JsonSubTypes.Type(value = Custom.class, name = "custom"), })
public abstract class PayloadPartType implements PayloadType {

	private static final long serialVersionUID = 6009655720477221054L;

	@JsonIgnore
	protected String name;

	@JsonGetter
	public String getName() {
		return name;
	}

	@JsonSetter
	public void setName(String value) {
		this.name = value;
	}

	// Empty, so for these types all configuration lives in the Jackson-set fields; HexDataHandler,
	// which implements PayloadType directly, reads its name in initialize instead.
	@Override
	@JsonIgnore
	public void initialize(Map<String, Object> data) {

	}
}
