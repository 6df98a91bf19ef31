/*
 * Callback for a component that can close a given fragment.
 */
package com.selvonix.ace8android.fragment;

import androidx.fragment.app.Fragment;

public interface FragmentCloser {
	void closeFragment(Fragment frag);
}
