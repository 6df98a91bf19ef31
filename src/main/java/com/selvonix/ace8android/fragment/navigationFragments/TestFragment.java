/*
 * Test screen that drives four return-path routing views from a mode spinner, a split spinner and
 * two checkboxes. Each control's listener stores its choice in a field and calls updateRouting,
 * which turns those fields into codes and pushes them to all four views. Views 1 and 2 follow the
 * first checkbox and views 3 and 4 the second. Both spinners list "None" before the enum
 * constants, and choosing it stores null.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.view.routingViews.RetPathRoutingView;
import com.selvonix.ace8android.view.routingViews.Split;

public class TestFragment extends BaseNavigationFragment {
    private View root;

    /**
     * Null means "None" was chosen; updateRouting turns that into -1.
     */
    private RetPathRoutingView.RoutingMode routingMode = RetPathRoutingView.RoutingMode.MODE_1;
    /**
     * Null means no split and is passed on as a null Integer.
     */
    private Split split = null;

    private boolean digiTx1 = false;
    private boolean digiTx3 = false;

    private RetPathRoutingView routingView1;
    private RetPathRoutingView routingView2;
    private RetPathRoutingView routingView3;
    private RetPathRoutingView routingView4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.testing_routing, container, false);

        setHasOptionsMenu(false);

        ((CheckBox)root.findViewById(R.id.digi_tx1)).setOnCheckedChangeListener(onDigi1CheckChanged);
        ((CheckBox)root.findViewById(R.id.digi_tx3)).setOnCheckedChangeListener(onDigi3CheckChanged);

        final Spinner modeSpinner = (Spinner) root.findViewById(R.id.mode_selection);
        final Spinner splitSpinner = (Spinner) root.findViewById(R.id.split_selection);
        routingView1 = (RetPathRoutingView) root.findViewById(R.id.routingImageBtn1);
        routingView2 = (RetPathRoutingView) root.findViewById(R.id.routingImageBtn2);
        routingView3 = (RetPathRoutingView) root.findViewById(R.id.routingImageBtn3);
        routingView4 = (RetPathRoutingView) root.findViewById(R.id.routingImageBtn4);

        // "None" takes position 0, so the enum constant at spinner position p is values()[p - 1].
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.add("None");
        adapter.addAll((Object[]) RetPathRoutingView.RoutingMode.values());
        modeSpinner.setAdapter(adapter);
        modeSpinner.setOnItemSelectedListener(onModeSelected);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.add("None");
        adapter.addAll((Object[]) Split.values());
        splitSpinner.setAdapter(adapter);
        splitSpinner.setOnItemSelectedListener(onSplitSelected);

        return root;
    }

    private final AdapterView.OnItemSelectedListener onModeSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != -1) {
                // The instanceof test separates the "None" string from a RoutingMode, so selecting
                // "None" clears the mode.
                if (parent.getAdapter().getItem(position) instanceof RetPathRoutingView.RoutingMode) {
                    routingMode = (RetPathRoutingView.RoutingMode) parent.getAdapter().getItem(position);
                } else {
                    routingMode = null;
                }
                updateRouting();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private final AdapterView.OnItemSelectedListener onSplitSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != -1) {
                // As with the mode spinner, the "None" entry fails the instanceof test and clears
                // the split.
                if (parent.getAdapter().getItem(position) instanceof Split) {
                    split = (Split) parent.getAdapter().getItem(position);
                } else {
                    split = null;
                }
                updateRouting();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private final CompoundButton.OnCheckedChangeListener onDigi1CheckChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each checkbox change goes straight to updateRouting, so the views always show the
            // current checkbox state.
            digiTx1 = isChecked;
            updateRouting();
        }
    };

    private final CompoundButton.OnCheckedChangeListener onDigi3CheckChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            digiTx3 = isChecked;
            updateRouting();
        }
    };

    private void updateRouting() {
        // -1 stands for no mode. For example, MODE_1 passes routingMode.getCode(), while "None"
        // leaves -1.
        int routingModeInt = -1;
        if (routingMode != null) {
            routingModeInt = routingMode.getCode();
        }

        // Kept as an Integer so that "no split" reaches setState as null rather than a number.
        Integer splitInt = null;
        if (split != null) {
            splitInt = split.getCode();
        }

        // Views 1 and 2 take digiTx1 and views 3 and 4 take digiTx3; mode and split are the same
        // for all four.
        routingView1.setState(routingModeInt, splitInt, digiTx1);
        routingView2.setState(routingModeInt, splitInt, digiTx1);
        routingView3.setState(routingModeInt, splitInt, digiTx3);
        routingView4.setState(routingModeInt, splitInt, digiTx3);
    }

}
