/*
 * Base for payload parts that carry a single value, configured from JSON with a format, an
 * optional flag, a default value or named constant, and parameter and module bytes exchanged as
 * hex strings. encode(values, repository) settles what to write and then hands a string to the
 * subclass's encode(String). When a value is present and a Format is set, the Format's unformat
 * produces the bytes directly, with fieldWireLength as its length argument.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.parser.format.Format;
import com.selvonix.tsemp.utils.StringTools;

import java.util.Map;

public abstract class ValueType extends PayloadPartType {

	private static final long serialVersionUID = -2747802682005272430L;

	@JsonIgnore
	protected Format format=null;
	
	/**
	 * A null here is treated the same as false during encoding.
	 */
	@JsonIgnore
	protected Boolean optional=false;
	
	@JsonIgnore
	protected String defaultConstant=null;
	
	@JsonIgnore
	protected String defaultValue=null;

	@JsonIgnore
	private String parameterConstant=null;

	@JsonIgnore
	private Byte parameter=null;

	@JsonIgnore
	private String moduleConstant=null;

	@JsonIgnore
	private Byte module=null;
	
	@JsonGetter
	public String getDefaultConstant() {
		return defaultConstant;
	}

	@JsonSetter
	public void setDefaultConstant(String c) {
		this.defaultConstant = c;
	}

	@JsonGetter
	public String getDefaultValue() {
		return defaultValue;
	}

	@JsonSetter
	public void setDefaultValue(String d) {
		this.defaultValue = d;
	}

	@JsonGetter
	public Format getFormat() {
		return format;
	}
	
	@JsonSetter
	public void setFormat(Format f) {
		this.format = f;
	}
	
	@JsonGetter
	public Boolean getOptional() {
		return optional;
	}

	@JsonSetter
	public void setOptional(Boolean b) {
		this.optional = b;
	}

	@JsonIgnore
	public Byte getParameterByte() {
		return parameter;
	}

	@JsonGetter
	public String getParameterConstant() {
		return parameterConstant;
	}

	@JsonSetter
	public void setParameterConstant(String parameterConstant) {
		this.parameterConstant = parameterConstant;
	}

	@JsonGetter
	public String getParameter() {
		// Exposes the single stored byte as a hex string through StringTools, or null when unset.
		if (this.parameter!=null)
			return StringTools.bytesToHexValue(new byte[]{this.parameter});
		return null;
	}

	@JsonSetter
	public void setParameter(String parameter) {
		// A null input leaves any earlier parameter in place.
		if (parameter==null)
			return;
		// Only the first byte from the parsed hex is kept; any further bytes are dropped.
		this.parameter = StringTools.hexValueToBytes(parameter)[0];
	}

	@JsonIgnore
	public Byte getModuleByte() {
		return module;
	}

	@JsonGetter
	public String getModuleConstant() {
		return moduleConstant;
	}

	@JsonSetter
	public void setModuleConstant(String moduleConstant) {
		this.moduleConstant = moduleConstant;
	}

	@JsonGetter
	public String getModule() {
		if (this.module!=null)
			return StringTools.bytesToHexValue(new byte[]{this.module});
		return null;
	}

	@JsonSetter
	public void setModule(String module) {
		if (module==null)
			return;
		// Same rules as setParameter: null is ignored and only the first parsed byte is kept.
		this.module = StringTools.hexValueToBytes(module)[0];
	}

	
	@JsonIgnore
	@Override
	public byte[] encode(Map<String, Object> values, ParametrizedMessageRepository parametrizedMessages)
			throws IllegalStateException {
		String encodeValue=null;
		// With a name, the value from the map wins; if it is missing, defaultValue is used, then
		// defaultConstant through the repository, and only an optional part may fall back to an
		// empty byte array.
		if (name!=null) {
			Object value=values.get(name);
			if (value==null) {
				if (defaultValue!=null)
					encodeValue=defaultValue.toString();
				else if (defaultConstant!=null) {
					// A constant name the repository does not resolve is an error rather than a
					// reason to skip the field.
					encodeValue=parametrizedMessages.lookupConstant(defaultConstant);
					if (encodeValue==null)
						throw new IllegalStateException("Constant named '"+defaultConstant+"' not found.");
				}
				else if (optional==null || !optional) 
					throw new IllegalArgumentException("Parameter named '"+name+"' must be defined.");
				else return new byte[0];
			}
			else if (format!=null)
				return format.unformat(value, fieldWireLength());			
			else
				encodeValue=value.toString();
		}
		else if (defaultValue!=null) 
			encodeValue=defaultValue;
		else if (defaultConstant!=null) {
			encodeValue=parametrizedMessages.lookupConstant(defaultConstant);
			if (encodeValue==null)
				throw new IllegalStateException("Constant '"+defaultConstant+"' not found.");
		}
		else throw new IllegalStateException("Value for encoding cannot be determined.");			
		return encode(encodeValue);
	}
	
	@JsonIgnore
	public abstract byte[] encode(String value) throws IllegalStateException;
	
	/**
	 * Null by default, passed to the formatter as its length argument; subclasses may override it
	 * to give a width.
	 */
	@JsonIgnore
	public Integer fieldWireLength() {
		return null;
	}
}
