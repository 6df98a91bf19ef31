/*
 * Compares diplex filter codes and return-path plugin models. Each string is normalised to an
 * upper-case prefix and looked up in DiplexFilterPrefix or ReturnPathPlugin, and null or
 * unrecognised input gives false.
 */
package com.selvonix.ace8android.communication;

import com.selvonix.ace8android.communication.enums.DiplexFilterPrefix;
import com.selvonix.ace8android.communication.enums.ReturnPathPlugin;

public class DiplexMatcher {

	private static int MODEL_LENGTH = 6;
	private static int PREFIX_LENGTH = 5;

	public static boolean checkIfDiplexAndPluginMatches(String split, String split1) {

		if (split == null || split1 == null) {
			return false;
		}
		// For example, plugin "abc1234" becomes "ABC123" and diplex " xyzw9 " becomes "XYZW9"; the
		// final answer comes from ReturnPathPlugin.matches.
		split1 = trimPlugin(split1.trim());
		split = trimDiplex(split.trim());
		ReturnPathPlugin plugin = ReturnPathPlugin.getValue(split1);
		DiplexFilterPrefix diplex = DiplexFilterPrefix.getValue(split);
		if (plugin != null && diplex != null) {
			return plugin.matches(diplex);
		}
		return false;
	}

	private static String trimPlugin(String str) {
		if (str.length() < MODEL_LENGTH) {
			return str.toUpperCase();
		}
		return str.substring(0, MODEL_LENGTH).toUpperCase();
	}

	public static boolean checkIfDiplexAreValidAndMatch(String rpdDiplex, String olcDiplex) {

		DiplexFilterPrefix rpdDiplexT = getDiplexIfValid(rpdDiplex);
		DiplexFilterPrefix olcDiplexT = getDiplexIfValid(olcDiplex);

		if (rpdDiplexT == null || olcDiplexT == null) {
			return false;
		}

		// Both codes must be recognised and must normalise to the same constant.
		return rpdDiplexT.equals(olcDiplexT);

	}

	public static boolean checkIfDiplexIsValidType(String diplexB) {

		return getDiplexIfValid(diplexB) != null;
	}

	public static DiplexFilterPrefix getDiplexIfValid(String diplexB) {
		if (diplexB == null || diplexB.isEmpty()) {
			return null;
		}
		diplexB = trimDiplex(diplexB.trim());
		return DiplexFilterPrefix.getValue(diplexB);
	}

	private static String trimDiplex(String diplexFilter) {
		// The ICON check runs before upper-casing, so only a code starting with upper-case ICON is
		// kept whole; any other code of five or more characters is cut to five.
		if (!diplexFilter.startsWith("ICON")) {
			if (diplexFilter.length() >= PREFIX_LENGTH) {
				return diplexFilter.substring(0, PREFIX_LENGTH).toUpperCase();
			}
		}
		return diplexFilter.toUpperCase();
	}
}
