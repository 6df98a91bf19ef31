/*
 * Provides the DAN200 forward-path element on top of BaseElement. Unlike the ACE8 versions, it
 * inflates nothing itself: each of its four constructors calls setup after super, and setup looks
 * up the child views by id. openSettings pushes the DAN200 settings fragment through BaseElement's
 * activity and then notifies the listener stored by setOpenDialogListener, so that listener must
 * be set first. getViewGroups exposes the two container layouts, while adjustment mode is ignored
 * and the common control offset is 0.
 */
package com.selvonix.ace8android.view.special.DAN200;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentDAN200;
import com.selvonix.ace8android.view.fwdPathViews.FwdOePropertyTextView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.fwdPathViews.SpinnerAdjustmentView;
import com.selvonix.ace8android.view.special.BaseElement;
import com.selvonix.ace8android.view.special.CustomSettingsElement;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;

public class ForwardPath extends BaseElement implements ForwardPathElement, CustomSettingsElement {

    private FwdOePropertyTextView oeView;
    private SpinnerAdjustmentView inputGain;
    private SpinnerAdjustmentView dsModemGain;
    private SliderAdjustmentView interstageGain;
    private SliderAdjustmentView interstageSlope;
    private Button settingsButton;

    private OpenDialogListener openDialogListener;

    public ForwardPath(final Context context) {
        super(context);

        setup();
    }

    public ForwardPath(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public ForwardPath(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ForwardPath(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setup();
    }

    private void setup() {
        // findViewById only sees children present once the BaseElement constructor has returned;
        // any id not found leaves its field null.
        oeView = (FwdOePropertyTextView) findViewById(R.id.oe1_view);
        inputGain = (SpinnerAdjustmentView) findViewById(R.id.ds_modem_gain);
        dsModemGain = (SpinnerAdjustmentView) findViewById(R.id.input_gain);
        interstageGain = (SliderAdjustmentView) findViewById(R.id.interstage_gain);
        interstageSlope = (SliderAdjustmentView) findViewById(R.id.interstage_slope);
        settingsButton = (Button) findViewById(R.id.settings_button);

    }

    @Override
    public void openSettings() {
        getMainActivity().pushFragment(FwdSettingsFragmentDAN200.class);
        // The listener is called after the fragment is pushed and is not null-checked, so
        // setOpenDialogListener must run before openSettings.
        openDialogListener.openingDialog();
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        // Each call builds a new list holding container1 then container2, in that order; an id
        // missing from the layout adds a null entry.
        List<ViewGroup> list = new ArrayList<>();

        list.add((ViewGroup) findViewById(R.id.container1));
        list.add((ViewGroup) findViewById(R.id.container2));

        return list;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener=openDialogListener;
    }

    @Override
    public void setSettingsEnabled(boolean enabled){
        // This depends on setup having found settings_button.
        settingsButton.setEnabled(enabled);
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
    public int getCommonControlOffset() {
        return 0;
    }

    @Override
    public void onResume() {

    }

    /**
     * The adjustment mode is ignored here, unlike the ACE8 element, which enables or disables its
     * sliders for each mode.
     */
    @Override
    public void setAdjustmentMode(ValueIndexedEnum adjustmentMode) {

    }

}
