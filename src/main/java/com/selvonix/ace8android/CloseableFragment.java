package com.selvonix.ace8android;

import com.selvonix.ace8android.fragment.BaseFragment;
import com.selvonix.ace8android.fragment.FragmentCloser;

/**
 * A fragment that can close itself: the activity, a {@link FragmentCloser}, takes it off the
 * screen.
 */
public abstract class CloseableFragment extends BaseFragment {

	protected void close() {
		((FragmentCloser) getActivity()).closeFragment(this);
	}
}
