/*
 * Validates an address entry after each edit: the text is trimmed and set valid when Android's
 * IPv4 pattern or isIPv6 accepts it. The text itself is never changed.
 */
package com.selvonix.ace8android.utilities;

import android.text.Editable;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Tells whether the text is an IPv4 address or an IPv6 address (eight groups of hex digits, or
 * fewer with one "::").
 */
public class IPv46AddressWatcher extends ValidatingTextWatcher {

	private static final Pattern IPV6_GROUP = Pattern.compile("[0-9a-fA-F]{1,4}");

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString().trim();
		setValid(Patterns.IP_ADDRESS.matcher(text).matches() || isIPv6(text));
	}

	static boolean isIPv6(String text) {
		int compressed = text.indexOf("::");
		// A second "::" is rejected, since the number of groups it stands for would be ambiguous.
		if (compressed != text.lastIndexOf("::")) {
			return false;
		}
		String[] parts = compressed < 0 ? new String[] { text }
				: new String[] { text.substring(0, compressed), text.substring(compressed + 2) };
		int groups = 0;
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			// The -1 limit keeps empty strings, so a leading, trailing or doubled single colon
			// gives an empty group that the pattern rejects; for example, "1::2:" fails on its
			// last group.
			for (String group : part.split(":", -1)) {
				if (!IPV6_GROUP.matcher(group).matches()) {
					return false;
				}
				groups++;
			}
		}
		// Example: "fe80::1" has 2 groups and one "::", so fewer than 8 passes, and "::" alone
		// passes with 0 groups. Without "::" exactly 8 groups are needed, and a dotted IPv4 tail
		// fails the hex group pattern.
		return compressed < 0 ? groups == 8 : groups < 8;
	}
}
