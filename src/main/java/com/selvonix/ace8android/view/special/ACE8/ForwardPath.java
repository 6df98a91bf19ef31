/*
 * Builds a forward-path control panel by inflating a layout resource named in the UI settings,
 * then looking up three slider views by id. Each constructor casts the context to MainActivity and
 * then calls setup, so this view can only be created from that activity. setAdjustmentMode stores
 * the mode and enables or disables the sliders to match it. openSettings packs the stored mode and
 * two layout flags into a Bundle and pushes the ACE8 settings fragment through MainActivity. The
 * messaging and lifecycle callbacks have empty bodies.
 */
package com.selvonix.ace8android.view.special.ACE8;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentACE8;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.List;

public class ForwardPath extends RelativeLayout implements ForwardPathElement, CommunicatingElement {

    private ValueIndexedEnum adjustmentMode;

    private SliderAdjustmentView inputLevel;
    private SliderAdjustmentView interstageGain1;
    private SliderAdjustmentView interstageSlope1;

    private MainActivity mainActivity;

    public ForwardPath(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity) context;
        setup();
    }

    public ForwardPath(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mainActivity = (MainActivity) context;
        setup();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ForwardPath(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mainActivity = (MainActivity) context;
        setup();
    }

    private void setup() {
        DeviceConfigurationDefinition.ForwardPathLayoutEx layout = UISettings.getSettings().getForwardPathLayoutEx();

        if (layout != null) {
            // The layout is resolved by name at runtime; getIdentifier returns 0 when the package
            // has no layout resource with that name.
            final int id = getResources().getIdentifier(layout.getViewEx(), "layout",
                    getContext().getPackageName());
            inflate(getContext(), id, this);
        }

        // findViewById returns null for any id the inflated layout lacks, which is why inputLevel
        // is null-checked later; setAdjustmentMode checks only inputLevel, so the two interstage
        // ids must exist in every configured layout.
        inputLevel = (SliderAdjustmentView) findViewById(R.id.input_level_1);
        interstageGain1 = (SliderAdjustmentView) findViewById(R.id.interstage_gain_1);
        interstageSlope1 = (SliderAdjustmentView) findViewById(R.id.interstage_slope_1);

        // When the layout treats OLC as manual, the input level slider is set to GONE, so it is
        // hidden and takes no space.
        if (layout != null && layout.isTreatOLCasManual() && inputLevel != null) {
            inputLevel.setVisibility(View.GONE);
        }
    }

    @Override
    public void setAdjustmentMode(ValueIndexedEnum adjustmentMode) {
        // A mode that is not an AdjustmentMode is ignored, so both the stored mode and the enabled
        // states of the sliders stay as they were.
        if (adjustmentMode instanceof AdjustmentMode) {
            this.adjustmentMode = adjustmentMode;

            // ALC_OLC disables input level and interstage gain, MANUAL enables all three, and OLC
            // disables only input level; slope stays enabled in every listed case, and any other
            // constant is stored without changing the sliders.
            switch ((AdjustmentMode) adjustmentMode) {
                case ALC_OLC:
                    if (inputLevel != null) {
                        inputLevel.setEnabled(false);
                    }
                    interstageGain1.setEnabled(false);
                    interstageSlope1.setEnabled(true);
                    break;
                case MANUAL:
                    if (inputLevel != null) {
                        inputLevel.setEnabled(true);
                    }
                    interstageGain1.setEnabled(true);
                    interstageSlope1.setEnabled(true);
                    break;
                case OLC:
                    if (inputLevel != null) {
                        inputLevel.setEnabled(false);
                    }
                    interstageGain1.setEnabled(true);
                    interstageSlope1.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {

    }

    @Override
    public void openSettings() {
        Bundle args = new Bundle();
        // The mode key is added only after setAdjustmentMode has accepted a mode, and it carries
        // the enum's integer value rather than the enum itself.
        if (this.adjustmentMode != null) {
            args.putInt("adjustmentMode", this.adjustmentMode.enumerationValue());
        }

        // Both flags are put only when true, so when a setting is off the key is absent from the
        // Bundle rather than holding false.
        if (UISettings.getSettings().getForwardPathLayoutEx().isTreatOLCasManual()) {
            args.putBoolean("showOnlyALC", true);
        }

        if(UISettings.getSettings().getForwardPathLayoutEx().isOlcOffset()){
            args.putBoolean("olcOffset", true);
        }

        mainActivity.pushFragment(FwdSettingsFragmentACE8.class, args);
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
        // A fixed offset of -90, which differs from the DAN200 element's 0.
        return -90;
    }

    @Override
    public void messageReceived(EMSMessage emsMessage) {

    }

    @Override
    public void sendMessage() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public List<ViewGroup> getViewGroups() {
        // Returns null rather than a list of groups.
        return null;
    }

}
