package com.selvonix.ace8android.utilities;

import android.text.Editable;
import android.util.Patterns;

/**
 * Watcher of an IPv4 address entry: drops every character other than digits and dots as it is
 * typed, and tells whether the text is a valid address.
 */
public class IpAddressWatcher extends ValidatingTextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (c != '.' && !Character.isDigit(c)) {
				// Deleting calls this watcher again with the shorter text.
				s.delete(i, i + 1);
				return;
			}
		}
		setValid(Patterns.IP_ADDRESS.matcher(s).matches());
	}
}
