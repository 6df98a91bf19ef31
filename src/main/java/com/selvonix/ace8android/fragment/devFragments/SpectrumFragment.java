/*
 * Inflates the spectrum ingress layout and adds its control container to the inherited
 * contentViews list. It has no menu, messaging or state of its own.
 */
package com.selvonix.ace8android.fragment.devFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;

public class SpectrumFragment extends BaseNavigationFragment {

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.fragment_spectrum_ingress, viewGroup, false);
        contentViews.add((LinearLayout) view.findViewById(R.id.control_container));
        return view;
    }

}
