/*
 * Builds a return-path panel by inflating the layout named in the return-path layout setting and
 * looking up an OE text view, a return gain slider and an ingress switch by id. It has only two
 * constructors, and both cast the context to MainActivity before calling setup. openSettings
 * pushes the return-path settings fragment with no arguments, and the remaining interface
 * callbacks are empty or return false or null.
 */
package com.selvonix.ace8android.view.special.ACE8;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetSettingsFragment;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.RetOePropertyTextView;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.List;
import java.util.Map;

public class ReturnPath extends RelativeLayout implements ReturnPathElement {

    private RetOePropertyTextView oeView;
    private SliderAdjustmentView returnGain;
    private IngressSelectionAdjustmentView ingressSelection;

    private MainActivity mainActivity;

    public ReturnPath(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity) context;
        // readAttributeSet runs before setup but has an empty body, so the attributes only reach
        // the RelativeLayout constructor.
        readAttributeSet(attrs);

        setup();
    }

    private void setup() {
        DeviceConfigurationDefinition.LayoutEx layout = UISettings.getSettings().getReturnPathLayoutEx();

        // When no return-path layout is configured, nothing is inflated, and the lookups below
        // search a view group with no children.
        if(layout != null) {
            final int id = getResources().getIdentifier(layout.getViewEx(), "layout",
                    getContext().getPackageName());
            inflate(getContext(), id, this);
        }

        // These ids must match views in the layout named by getViewEx; a missing id leaves its
        // field null.
        oeView = (RetOePropertyTextView) findViewById(R.id.oe_view);
        returnGain = (SliderAdjustmentView) findViewById(R.id.returnGain);
        ingressSelection = (IngressSelectionAdjustmentView) findViewById(R.id.ingressSwitch);
    }

    @Override
    public void openSettings() {
        mainActivity.pushFragment(RetSettingsFragment.class);
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {

    }
    
    private void readAttributeSet(AttributeSet attrs) {

    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        return null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void setResponseReceived(Map<String, Object> data) {

    }

    @Override
    public void getResponseReceived(Map<String, Object> data) {

    }

}
