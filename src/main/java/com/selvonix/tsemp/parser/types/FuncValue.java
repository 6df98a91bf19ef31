package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;
import com.selvonix.tsemp.utils.ByteHelper;
import com.selvonix.tsemp.utils.StringTools;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for a functional value type which has a header and payload
 * including module, param and value(s).
 *
 */
public abstract class FuncValue extends PayloadPartType {

	@JsonIgnore
	protected String module;
	@JsonIgnore
	protected String param;
	@JsonIgnore
	protected PayloadPartType value;
	@JsonIgnore
	protected byte bModule;
	@JsonIgnore
	protected byte bParam;

	/**
	 * Method to decode an array of bytes to the map of parameters.
	 *
	 * @param target the map which is filled with decoded data
	 * @param src    the array of bytes to be decoded
	 * @param offset index offset for src array
	 * @return return value which indicates how many bytes were parsed
	 * @throws IllegalStateException    if src is not a functional message or decoding fails
	 * @throws IllegalArgumentException if src or offset is invalid
	 */
	@Override
	@JsonIgnore
	public int decode(Map<String, Object> target, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {

		// Expects two leading bytes followed by 4-byte module/param/value entries, e.g. a 10-byte
		// src holds two entries; offset is not used.
		int ret = 0;

		int len = src.length - 2;

		if (len % 4 != 0) {
			throw new IllegalStateException("Not a functional message.");
		}

		byte[] modParamsValueArray = new byte[len];
		System.arraycopy(src, 2, modParamsValueArray, 0, len);

		short[] modParamsShortArray = new short[len / 2];
		// ByteBuffer defaults to big-endian, matching the high-byte-first order of
		// getModuleParamShort.
		ByteBuffer.wrap(modParamsValueArray).asShortBuffer().get(modParamsShortArray);

		// Steps two shorts at a time because each entry is one mod-param short plus one value
		// short; returns 0 when no entry matches.
		for (int i = 0; i < modParamsShortArray.length; i += 2) {
			short modParam = getModuleParamShort();

			if (modParamsShortArray[i] == modParam) {
				// The value sits right after the matching mod-param short, at byte 2*(i+1); the +2
				// counts the mod-param short itself.
				ret = value.decode(target, modParamsValueArray, 2 * (i + 1)) + 2;
				break;
			}
		}

		return ret;
	}

	/**
	 * Method to decode an array of bytes to the map of parameters.  This method assumes that
	 * the array already contains module and param info at given offset
	 *
	 * @param target the map which is filled with decoded data
	 * @param src    the array of bytes to be decoded
	 * @param offset index offset for src array
	 * @return return value which indicates how many bytes were parsed
	 * @throws IllegalStateException    if decoding fails
	 * @throws IllegalArgumentException if src or offset is invalid
	 */
	@JsonIgnore
	public int decodeFunc(Map<String, Object> target, byte[] src, int offset) throws IllegalStateException, IllegalArgumentException {
		// Returns 0 without reading the value when the word at offset belongs to another
		// module/param, letting callers try other candidates.
		short modParam = getModuleParamShort();
		int remaining = src.length - offset;
		if (remaining >= 3) {
			short payloadModParam = (short) ByteHelper.getWord(src, offset);
			int consumed = 0;
			if (payloadModParam == modParam) {
				consumed = value.decode(target, src, offset + 2) + 2;
			}
			return consumed;
		}
		throw new IllegalArgumentException("Decoding needs at least 3 bytes, " + remaining + " bytes left in src array.");
	}

	/**
	 * Method to encode 16-bit module and param shorts.
	 *
	 * @return module and param
	 */
	public short getModuleParamShort() {
		// Masking with 0xFF stops sign extension, so module 0x10 and param 0x1F give 0x101F rather
		// than a negative sum.
		int module = bModule & 0xFF;
		int param = bParam & 0xFF;
		module <<= 8;
		return (short) (module + param);
	}

	/**
	 * Helper method to the parsing of mod-param shorts from
	 * the parsed payload.
	 *
	 * @param payload list of values to be parsed that contain numbers.
	 * @return map of module and param values where keys are 16-bit
	 * module and param shorts, e.g. 0x101F
	 */
	public static Map<Short, FuncValue> getModParamShortsFromPayload(List<PayloadPartType> payload) {
		// Entries with the same module/param short overwrite earlier ones, so the last one in the
		// payload wins.
		Map<Short, FuncValue> shortsMap = new HashMap<>();
		for (PayloadPartType part : payload) {
			if (part instanceof FuncValue) {
				FuncValue val = ((FuncValue) part);
				shortsMap.put(val.getModuleParamShort(), val);
			}
		}
		return shortsMap;
	}

	@JsonGetter
	public String getModule() {
		return module;
	}

	@JsonSetter
	public void setModule(String module) {
		this.module = module;
	}

	@JsonGetter
	public String getParam() {
		return param;
	}

	@JsonSetter
	public void setParam(String param) {
		this.param = param;
	}

	@JsonGetter
	public PayloadPartType getValue() {
		return value;
	}

	@JsonSetter
	public void setValue(ValueType value) {
		this.value = value;
	}

	/**
	 * Method to initialize the format object. Module and param must be
	 * defined in format, and may be either a named constant or a hex value.
	 * Must be called after parsing the format!
	 *
	 * @param repository Parametrized message repository
	 */
	@JsonIgnore
	public void initialize(ParametrizedMessageRepository repository) {
		// Handing down this object's name lets the value read and write the same parameter key.
		if (value != null) {
			value.setName(name);
		}

		bModule = init("module", module, repository);
		bParam = init("param", param, repository);
	}

	/**
	 * Tries to resolve whether given string is a hex value
	 * or a named constant that needs a look-up to a map.
	 *
	 * @param target     the name of the target for debugging purposes
	 * @param value      the name of the named constant or the hex value
	 * @param repository Parametrized message repository (which maintains named constants)
	 * @return the hex value as a byte
	 * @throws IllegalStateException If no constant can be found for given hex string
	 */
	protected byte init(String target, String value, ParametrizedMessageRepository repository) {
		byte bTarget;
		if (value == null) {
			throw new IllegalStateException(target + " property must be defined");
		}
		// Lengths up to 4 allow "0x" plus at most two hex digits; only the first decoded byte is
		// kept.
		if (value.startsWith("0x")) {
			if (value.length() > 4) {
				throw new IllegalArgumentException(target + " hex string must be within Uint8 size");
			}
			bTarget = StringTools.hexValueToBytes(value)[0];
		} else {
			// A named constant must resolve to a hex string in the repository, otherwise
			// initialization fails.
			String lookup = repository.lookupConstant(value);
			if (lookup != null) {
				bTarget = StringTools.hexValueToBytes(lookup)[0];
			} else {
				throw new IllegalStateException(target + ": " + value + " named constant not defined");
			}
		}

		return bTarget;
	}

}
