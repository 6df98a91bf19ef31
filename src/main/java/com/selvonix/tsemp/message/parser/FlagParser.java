package com.selvonix.tsemp.message.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless singleton; the double-checked creation means callers share one instance.
 */
public class FlagParser {

	private static FlagParser sInstance;
	private static final int MAX_FLAG_FIELDS_COUNT = 6;
	private static final int MAX_STATUS_FLAGS = 256;
	private static final Logger log = LoggerFactory.getLogger(FlagParser.class);

	public static FlagParser getParser() {
		if (sInstance == null) {
			synchronized (FlagParser.class) {
				if (sInstance == null)
					sInstance = new FlagParser();
			}
		}
		return sInstance;
	}

	// Parses the flag fields of the message into a flag map, or returns null if the message is malformed
	public FlagMap parseFlagMessage(byte[] payload) {

		int startOffset = 0;
		int maxIndex = payload.length;

		int headerSize = 6;
		int count = 0;
		FlagMap flagMap = new FlagMap();

		// Stops after the maximum number of flag fields or at the end of the payload
		while(startOffset < maxIndex && count < MAX_FLAG_FIELDS_COUNT) {

			// Number of status bytes in this field
			int statusSize = payload[startOffset];

			// Rejects a negative length (a byte above 127) or a length running past the payload
			// end, so the inner loop never reads out of bounds.
			if (statusSize < 0 || statusSize > payload.length - headerSize
					|| statusSize > maxIndex - startOffset - 1) {  // too much type data
				log.error("Flag message too short, could not parse");
				return null;
			} else if (statusSize * 8 + 8 >= MAX_STATUS_FLAGS) { // overflow safe
				log.error("Flag message too long, could not parse");
				return null;
			}

			//start from the second byte since first byte indicates the length
			for (int byteIndex = 0; byteIndex < statusSize; byteIndex++) {
				byte statusType = payload[1 + startOffset + byteIndex];
				// E.g. statusByte 00000011
				for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
					if ((statusType & (1 << bitIndex)) != 0) {
						// A field with no set bits gets no map entry at all, so hasFlags is false
						// when every bit is clear.
						if (!flagMap.flagTypesSetMap.containsKey(count)) { // if flag doesn't exist in map yet, create one
							flagMap.flagTypesSetMap.put(count, new HashSet<Integer>());
						}
						// Flag number counts from the least significant bit of the first status
						// byte: bit 1 of byte 2 is flag 17.
						flagMap.flagTypesSetMap.get(count).add(byteIndex * 8 + bitIndex);
					}
				}
			}
			// Skips the length byte plus its status bytes to reach the next field's length byte.
			startOffset += 1 + statusSize;
			count++;
		}

		return flagMap;
	}

	public class FlagMap {
		/*
		 * Contains the active flags of each flag type. The key designates the flag
		 * type, and the set for each key contains the active flag numbers of that
		 * flag type.
		 */
		public Map<Integer, Set<Integer>> flagTypesSetMap = new HashMap<Integer, Set<Integer>>();

		public boolean hasFlags() {
			return !flagTypesSetMap.isEmpty();
		}
	}
}
