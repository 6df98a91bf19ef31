package com.selvonix.tsemp.parser.types;

import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.io.Serializable;
import java.util.Map;

/**
 * Basic interface for all payload types
 * 
 *
 */
public interface PayloadType extends Serializable {	

	/**
	 * Name of the default parameter, if name has not been specified in the JSON
	 * configuration.
	 */
	String DEFAULT_NAME = "value";

	/**
	 * Encode values to bytes; parameters must contain value for type in further
	 * processed index. In most cases it is name of type.
	 * 
	 * @param parameters
	 *            map of parameters from where type gets it's value
	 * @param repository
	 *            repository of messages and commands
	 * @return encoded value in bytes
	 * @throws IllegalStateException
	 *             thrown, when schema has invalid type
	 * @throws IllegalArgumentException
	 *             thrown, when any illegal argument is given
	 */
	byte[] encode(Map<String, Object> parameters, ParametrizedMessageRepository repository) throws IllegalStateException, IllegalArgumentException;

	/**
	 * Decode bytes to values; decoded values are put to parameters, in most
	 * cases under the name of type.
	 * 
	 * @param parameters
	 *            map of parameters where decoded value are put to index of type
	 *            name
	 * @param src
	 *            source array that is decoded
	 * @param offset
	 *            offset, from where src array is decoded
	 * @return number of bytes consumed from src
	 * @throws IllegalStateException
	 *             thrown, when schema has invalid type
	 * @throws IllegalArgumentException
	 *             thrown, when any illegal argument is given
	 */
	int decode(Map<String, Object> parameters, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException;

	/**
	 * Initialize payload type according to data map.
	 * 
	 * @param data
	 *            map of initialization data
	 */
	void initialize(Map<String, Object> data);
}
