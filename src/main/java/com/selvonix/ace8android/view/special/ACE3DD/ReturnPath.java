/*
 * Hosts the return-path controls, inflating a layout chosen at runtime from the UI settings and
 * then looking up the slope, gain, ingress and bandwidth child views. The ReturnPathElement
 * callbacks here do nothing, returning false or null where a value is required.
 */
package com.selvonix.ace8android.view.special.ACE3DD;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.List;
import java.util.Map;

public class ReturnPath extends RelativeLayout implements ReturnPathElement {

    private SliderAdjustmentView returnSlope;
    private SliderAdjustmentView returnGain;
    private IngressSelectionAdjustmentView ingressSelection;
    private BandwidthSelection returnBandwidth;

    private MainActivity mainActivity;

    public ReturnPath(Context context) {
        super(context);
        // The cast requires the hosting context to be a MainActivity; any other context throws
        // ClassCastException here.
        this.mainActivity = (MainActivity) context;

        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mainActivity = (MainActivity) context;

        readAttributeSet(attrs);
        setup();
    }

    private void readAttributeSet(AttributeSet attrs) {
    }

    private void setup() {
        // The layout name comes from the settings and is resolved to a resource id by name. When
        // the settings give no layout, nothing is inflated and each findViewById below returns
        // null.
        final DeviceConfigurationDefinition.LayoutEx layoutEx = UISettings.getSettings().getReturnPathLayoutEx();

        if (layoutEx != null) {
            int id = getResources()
                    .getIdentifier(layoutEx.getViewEx(), "layout", getContext().getPackageName());

            View.inflate(getContext(), id, this);
        }

        // These ids must exist in the chosen layout with matching types, since findViewById's
        // result is cast to each field's type on assignment.
        returnSlope = findViewById(R.id.returnSlope);
        returnGain = findViewById(R.id.returnGain);
        ingressSelection = findViewById(R.id.ingressSwitch);

        returnBandwidth = findViewById(R.id.bandwidthSelection);
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public void openSettings() {

    }

    @Override
    public void setResponseReceived(Map<String, Object> messageData) {
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public void getResponseReceived(Map<String, Object> messageData) {
    }


    @Override
    public void setOpenDialogListener(OpenDialogListener listener) {
    }

    @Override
    public List<ViewGroup> getViewGroups() {

        return null;
    }
}
