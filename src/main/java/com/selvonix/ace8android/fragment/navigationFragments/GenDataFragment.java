package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.utilities.ViewHelper;

/**
 * The status screen of a device that has no definition files: its general data (type, hardware
 * and software versions, serial number) as read when it was identified.
 */
public class GenDataFragment extends BaseNavigationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView root = new ScrollView(getActivity());
		TextView textView = new TextView(getActivity());
		int padding = ViewHelper.pixelsFromDP(getActivity(), 16);
		textView.setPadding(padding, padding, padding, padding);
		SessionInfo info = SessionInfo.getInstance();
		textView.setText(getString(R.string.gen_data_text, info.getTypeName(), info.getHwVersion(),
				info.getSerialNumber(), info.getSwVersion()));
		root.addView(textView);
		return root;
	}
}
