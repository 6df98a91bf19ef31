/*
 * Hosts a FlagsView, registers its control container with the base fragment and has the view send
 * its request on every resume.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseFragment;
import com.selvonix.ace8android.view.statusViews.FlagsView;

public class FlagsFragment extends BaseFragment {

	private FlagsView mFlagsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_flags, container, false);
		
		// The container is added to the inherited mContentViews list.
		mContentViews.add((ViewGroup)root.findViewById(R.id.control_container));

		mFlagsView = (FlagsView) root.findViewById(R.id.flags_view);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view found in onCreateView, which runs before onResume, sends its own request again
		// each time.
		mFlagsView.sendMessage();
	}
}
