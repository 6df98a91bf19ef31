package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.util.Map;

/**
 * This class represents all parameters that have to be included in the header
 * part of the encoded message, or ones that can be found from a message during
 * decoding phase.
 * 
 * These parameter values can be added to a map by using this method:
 * 
 * addParameterToMap(Map<String, Object> map,
 * ParametrizedMessageRepository repository)
 *
 */
public class Parameter extends PayloadPartType implements ConstantType {

	private static final long serialVersionUID = -8962503033808550180L;

	@JsonIgnore
	protected String constant;
	@JsonIgnore
	protected String value;

	@JsonIgnore
	public void addParameterToMap(Map<String, Object> map, ParametrizedMessageRepository repository) throws IllegalStateException {

		if (getName() == null)
			throw new IllegalStateException("Parameter name not set.");

		if (getValue() != null) {
			map.put(getName(), getValue());

		} else if (getConstant() != null) {

			String constantValue = repository.lookupConstant(getConstant());

			if (constantValue == null)
				throw new IllegalStateException("Invalid constant name: '" + getConstant() + "', value not found in the repository.");

			map.put(getName(), constantValue);

		} else {
			throw new IllegalStateException("Error in parameter definition.");
		}
	}

	/**
	 * Parameters only carry header values through addParameterToMap and never read or write
	 * payload bytes.
	 */
	@Override
	public byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException {
		throw new IllegalStateException("Method 'encode' of the Parameter class must not be invoked.");
	}

	@Override
	public int decode(Map<String, Object> parameters, byte[] src, int offset) throws IllegalStateException {
		throw new IllegalStateException("Method 'decode' of the Parameter class must not be invoked.");
	}

	@Override
	@JsonGetter	
	public String getConstant() {
		return constant;
	}

	@Override
	@JsonSetter
	public void setConstant(String constant) {
		this.constant = constant;
	}

	@JsonGetter
	public String getValue() {
		return value;
	}

	@JsonSetter
	public void setValue(String value) {
		this.value = value;
	}
}
