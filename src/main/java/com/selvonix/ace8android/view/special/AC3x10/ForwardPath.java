/*
 * Builds the forward-path control panel from the layout named by the UI settings' forward-path
 * extension and enables or disables its sliders and spinners to match the device's adjustment
 * mode. setup runs once from either constructor, looks up the child controls and decides whether
 * interstage focus switching is possible. setAdjustmentMode stores the mode for openSettings and
 * sets which controls can be edited. Clicks on the interstage sliders enlarge them, and
 * ExitBlockTask undoes that before back navigation continues.
 */
package com.selvonix.ace8android.view.special.AC3x10;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentAC3x00;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentAC3x10;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.commonViews.PropertySpinnerView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.fwdPathViews.SpinnerAdjustmentView;
import com.selvonix.ace8android.view.fwdPathViews.offsetViews.OffsetAdjustmentView;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;

public class ForwardPath extends RelativeLayout implements ForwardPathElement, CommunicatingElement {

    private MainActivity mainActivity;

    private AdjustmentMode adjustmentMode; // keep around so we can send this to fragment that lets us edit settings

    private SliderAdjustmentView interstageGain;
    private SliderAdjustmentView interstageSlope;
    private SliderAdjustmentView totalGain;
    private OffsetAdjustmentView interstageSlopeOffset;
    private OffsetAdjustmentView interstageGainOffset;
    private PropertySpinnerView inputGainSpinner;
    private PropertySpinnerView inputGainMode;
    private SliderAdjustmentView inputGainSlider;
    private SliderAdjustmentView inputSlope;
    private SpinnerAdjustmentView outputGain1;
    private SpinnerAdjustmentView outputGain2;
    private boolean intelligentManualUsed = false;

    private boolean isACE = false;
    private boolean useFocus = false;
    private int focusedLine = 0;
    private final SliderAdjustmentView.OnEditTextClickedListener onEditTextClickedListener = new SliderAdjustmentView.OnEditTextClickedListener() {
        @Override
        public void onClicked(com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView currentView) {
            if (currentView == null) return;
            if (currentView == interstageGain || currentView == interstageSlope) {
                setFocus(FOCUS_INTER);
            } else {
                setFocus(FOCUS_NORMAL);
            }
        }
    };

    public ForwardPath(Context context) {
        super(context);
        // The context must be the hosting MainActivity, because openSettings pushes fragments
        // through it; any other Context fails this cast.
        mainActivity = ((MainActivity)context);
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = ((MainActivity)context);
        // readAttributeSet is empty, so the attributes are only passed to the superclass.
        readAttributeSet(attrs);
        setup();
    }

    private void setup() {
        final UISettings uiSettings = UISettings.getSettings();
        DeviceConfigurationDefinition.ForwardPathLayoutEx layoutEx = uiSettings.getForwardPathLayoutEx();
        if (layoutEx != null) {
            // The layout is found by name at runtime. If the settings give no layout extension,
            // nothing is inflated and every findViewById below returns null.
            int idRoot = getResources().getIdentifier(layoutEx.getViewEx(), "layout", getContext().getPackageName());
            View.inflate(getContext(), idRoot, ForwardPath.this);
        }

        View inputGainView = findViewById(R.id.input_gain);
        // The layout supplies input gain either as a spinner, sometimes with a separate gain-mode
        // spinner, or as a slider. Only one of the two fields is set. If no input_gain view
        // exists, the cast of null succeeds and both stay null.
        if (inputGainView instanceof PropertySpinnerView) {
            inputGainSpinner = (PropertySpinnerView) inputGainView;
            inputGainMode = (PropertySpinnerView) findViewById(R.id.input_gain_mode);
        } else {
            inputGainSlider = (SliderAdjustmentView) inputGainView;
        }

        inputSlope = (SliderAdjustmentView) findViewById(R.id.input_slope);
        interstageSlope = (SliderAdjustmentView)findViewById(R.id.interstage_slope);
        interstageGain = (SliderAdjustmentView)findViewById(R.id.interstage_gain);
        interstageSlopeOffset = (OffsetAdjustmentView)findViewById(R.id.interstage_slope_offset);
        interstageGainOffset = (OffsetAdjustmentView)findViewById(R.id.interstage_gain_offset);
        totalGain = (SliderAdjustmentView)findViewById(R.id.total_gain);
        outputGain1 = (SpinnerAdjustmentView)findViewById(R.id.output_gain_1);
        outputGain2 = (SpinnerAdjustmentView)findViewById(R.id.output_gain_2);

        if (interstageGainOffset != null && interstageSlopeOffset != null) { // focus switching only when the layout has offset views
            // The shared listener is attached only to these two sliders, so focus switching starts
            // only from their edit texts.
            interstageGain.setOnEditTextClickedListener(onEditTextClickedListener);
            interstageSlope.setOnEditTextClickedListener(onEditTextClickedListener);
            interstageSlopeOffset.setEnabled(true);
            interstageGainOffset.setEnabled(true);
            useFocus = true;
        }

        final DeviceConfigurationDefinition.ALSCStatusVariation alscStatusVariation = layoutEx != null ? layoutEx.getAlscStatusVariation() : null;
        // The legacy ALSC variation selects the AC3x00 settings fragment and locks total gain in
        // MANUAL mode. A null layout extension gives a null variation, so the flag stays false.
        intelligentManualUsed = DeviceConfigurationDefinition.ALSCStatusVariation.VAR_1_LEGACY.equals(alscStatusVariation);
        isACE = UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE);
    }

    /**
     * focusedLine starts at FOCUS_NORMAL (0). Only setFocus changes it, and only when useFocus is
     * true.
     */
    private final int FOCUS_NORMAL = 0;
    private final int FOCUS_INTER = 1; // Intelligent Manual
    private final int FOCUS_BOTH = 2;
    /**
     * Changes how the interstage row lays out. FOCUS_INTER gives the offset views weight 0 and the
     * interstage sliders weight 1, so the sliders take all of the row. FOCUS_NORMAL restores
     * weight 1 on all four. FOCUS_BOTH matches neither branch and changes no views, but it is
     * still stored in focusedLine.
     */
    private void setFocus(final int focus) {
        if (!useFocus) return;
        // Asking for the current focus again returns early, so no layout is requested.
        if (focusedLine == focus) return;

        if (focus == FOCUS_INTER) {
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageGainOffset.getLayoutParams()).weight = 0;
            // The weight is changed on the existing params object, and setLayoutParams is called
            // again so the view requests a new layout with the new weight.
            interstageGainOffset.setLayoutParams(interstageGainOffset.getLayoutParams());
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageSlopeOffset.getLayoutParams()).weight = 0;
            interstageSlopeOffset.setLayoutParams(interstageSlopeOffset.getLayoutParams());
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageGain.getLayoutParams()).weight = 1;
            interstageGain.setLayoutParams(interstageGain.getLayoutParams());
            interstageGain.setFocus(true);
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageSlope.getLayoutParams()).weight = 1;
            interstageSlope.setLayoutParams(interstageSlope.getLayoutParams());
            interstageSlope.setFocus(true);
        } else if (focus != FOCUS_BOTH) { // FOCUS_NORMAL
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageGainOffset.getLayoutParams()).weight = 1;
            interstageGainOffset.setLayoutParams(interstageGainOffset.getLayoutParams());
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageSlopeOffset.getLayoutParams()).weight = 1;
            interstageSlopeOffset.setLayoutParams(interstageSlopeOffset.getLayoutParams());
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageGain.getLayoutParams()).weight = 1;
            interstageGain.setLayoutParams(interstageGain.getLayoutParams());
            interstageGain.setFocus(false);
            //noinspection ConstantConditions
            ((LinearLayout.LayoutParams)interstageSlope.getLayoutParams()).weight = 1;
            interstageSlope.setLayoutParams(interstageSlope.getLayoutParams());
            interstageSlope.setFocus(false);
        }

        focusedLine = focus;
    }

    private void readAttributeSet(AttributeSet attrs) {
    }

    @Override
    public void setAdjustmentMode(ValueIndexedEnum adjMode) {
        // Values that are not AdjustmentMode are ignored, and the stored mode stays as it was.
        if (adjMode instanceof AdjustmentMode) {
            AdjustmentMode mode = (AdjustmentMode)adjMode;
            // The field must be set before setStepRelatedAdjustmentMode runs, because the input
            // gain slider there reads this field instead of the parameter.
            adjustmentMode = mode; // remember for later

            setStepRelatedAdjustmentMode(mode);

            switch (mode) {
                // Modes without a case below only update step sizes, and every control keeps its
                // enabled state.
                default: break;

                // In INT_MANUAL, input gain and interstage gain are locked, while input slope,
                // interstage slope, total gain and the outputs stay editable.
                case INT_MANUAL:
                    inputSlope.setEnabled(true);
                    if (inputGainSpinner != null) {
                        inputGainSpinner.setEnabled(false);
                        if (inputGainMode!=null) {
                            inputGainMode.setEnabled(false);
                        }
                    } else {
                        inputGainSlider.setEnabled(false);
                    }
                    interstageGain.setEnabled(false);
                    interstageSlope.setEnabled(true);
                    totalGain.setEnabled(true);
                    if (outputGain1 != null) {
                        outputGain1.setEnabled(true);
                    }
                    if (outputGain2 != null) {
                        outputGain2.setEnabled(true);
                    }
                    break;
                // In ALSC, the input gain stays editable but its mode spinner is locked. The
                // interstage controls and total gain are locked too.
                case ALSC:
                    inputSlope.setEnabled(true);
                    if (inputGainSpinner != null) {
                        inputGainSpinner.setEnabled(true);
                        if (inputGainMode!=null) {
                            inputGainMode.setEnabled(false);
                        }
                    } else {
                        inputGainSlider.setEnabled(true);
                    }
                    interstageGain.setEnabled(false);
                    interstageSlope.setEnabled(false);
                    totalGain.setEnabled(false);
                    if (outputGain1 != null) {
                        outputGain1.setEnabled(true);
                    }
                    if (outputGain2 != null) {
                        outputGain2.setEnabled(true);
                    }
                    break;
                // In MANUAL, every control is editable. The one exception is total gain, which is
                // locked when the legacy ALSC variation is in use.
                case MANUAL:
                    inputSlope.setEnabled(true);
                    if (inputGainSpinner != null) {
                        inputGainSpinner.setEnabled(true);
                        if (inputGainMode!=null) {
                            inputGainMode.setEnabled(true);
                        }
                    } else {
                        inputGainSlider.setEnabled(true);
                    }
                    interstageGain.setEnabled(true);
                    interstageSlope.setEnabled(true);
                    // Example: with the VAR_1_LEGACY variation, intelligentManualUsed is true, so
                    // totalGain.setEnabled(false) runs.
                    totalGain.setEnabled(!intelligentManualUsed);
                    if (outputGain1 != null) {
                        outputGain1.setEnabled(true);
                    }
                    if (outputGain2 != null) {
                        outputGain2.setEnabled(true);
                    }
                    break;
            }
        }
    }

    /**
     * Passes the mode on to each slider so each can change its own stepping. The spinner-based
     * input gain and the output gains are not included.
     */
    private void setStepRelatedAdjustmentMode(AdjustmentMode mode) {
        inputSlope.setStepRelatedAdjustmentMode(mode);
        if (inputGainSlider != null)
            inputGainSlider.setStepRelatedAdjustmentMode(adjustmentMode);
        interstageGain.setStepRelatedAdjustmentMode(mode);
        interstageSlope.setStepRelatedAdjustmentMode(mode);
        totalGain.setStepRelatedAdjustmentMode(mode);
    }

    @Override
    public int getCommonControlOffset() {
        // This panel has no common-control offset and always reports 0.
        return 0;
    }

    @Override
    public void openSettings() {
        Bundle bundle = new Bundle();
        // The mode is passed as its enumeration value under "adjustmentMode", as the settings
        // fragments read it. It is left out of the bundle if no mode has been set yet.
        if (adjustmentMode != null) {
            bundle.putInt("adjustmentMode", adjustmentMode.enumerationValue());
        }
        // Either the legacy ALSC variation or the ACE messaging style selects the AC3x00 settings
        // fragment. Any other combination opens the AC3x10 one.
        if (intelligentManualUsed || isACE) {
            mainActivity.pushFragment(FwdSettingsFragmentAC3x00.class, bundle);
        } else {
            mainActivity.pushFragment(FwdSettingsFragmentAC3x10.class, bundle);
        }
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener listener) {

    }

    @Override
    public void sendMessage() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void messageReceived(EMSMessage msg) {

    }

    @Override
    public boolean ExitBlockTask() {
        // While the interstage sliders are enlarged, the first back action returns the row to
        // normal and reports the event as handled (true). The next one returns false. When focus
        // switching is off, focusedLine stays 0 and this always returns false.
        if (focusedLine != FOCUS_NORMAL) {
            setFocus(FOCUS_NORMAL);
            return true;
        }
        return false;
    }
    @Override
    public boolean OnBackPressExit() {
        // Back-press exit is never taken over by this panel.
        return false;
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        // Each container is optional in the inflated layout. Only the ones found are returned,
        // always in the order amp, input gain, controls 1, controls 2.
        ViewGroup ampContainer = (ViewGroup) findViewById(R.id.amp_container);
        ViewGroup inputGainControls = (ViewGroup) findViewById(R.id.input_gain_controls);
        ViewGroup controls1 = (ViewGroup) findViewById(R.id.controls_1);
        ViewGroup controls2 = (ViewGroup) findViewById(R.id.controls_2);

        List<ViewGroup> viewGroups = new ArrayList<>();
        if (ampContainer != null) viewGroups.add(ampContainer);
        if (inputGainControls != null) viewGroups.add(inputGainControls);
        if (controls1 != null) viewGroups.add(controls1);
        if (controls2 != null) viewGroups.add(controls2);
        // When none of the containers exists, the method returns null instead of an empty list.
        return !viewGroups.isEmpty() ? viewGroups : null;
    }
}
