/*
 * Builds the forward path panel by inflating the layout named in the forward path layout extension
 * from UISettings, then finds its slider and offset controls and manages which control line has
 * focus and which controls the adjustment mode leaves enabled. Every constructor stores the
 * context as MainActivity and runs setup, which inflates the layout and wires the routing control
 * to notify the dialog listener and push the routing options fragment. It also reads the station
 * driver, and for second-gen hardware skips the input level slider. Tapping a first-line slider's
 * edit text focuses that line, and ExitBlockTask undoes the focus. openSettings packs the mode and
 * layout flags into a Bundle for the settings fragment.
 */
package com.selvonix.ace8android.view.special.AC87xx;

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
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.fwdPathViews.offsetViews.OffsetAdjustmentView;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForwardPath extends RelativeLayout implements ForwardPathElement, CommunicatingElement {

    /**
     * inputLevel stays null on second-gen hardware or when the layout has no input_level_1 view,
     * so every use below checks it first.
     */
    private SliderAdjustmentView inputLevel,
            interstageGain1, interstageSlope1;
    private OffsetAdjustmentView interstageGain2Offset, interstageSlope2Offset;
    private View controls1, controls2, rightPathLine, leftPathLine;
    private MainActivity mainActivity;
    /**
     * 0 means no line is focused and 1 the first control line; setFocus also has a branch for 2.
     */
    private int focusedLine = 0;
    /**
     * Holds the last AdjustmentMode passed to setAdjustmentMode; openSettings forwards its
     * enumerationValue and omits it while this is still null.
     */
    private ValueIndexedEnum adjustmentMode;
    /**
     * True only when the station driver equals ACDriver.AC8710_2ndGen; it removes the input level
     * slider and forces the settings fragment to ALC only.
     */
    private boolean secondGen = false;
    private OpenDialogListener openDialogListener;

    private SliderAdjustmentView.OnEditTextClickedListener onEditTextClickedListener = new SliderAdjustmentView.OnEditTextClickedListener() {
        @Override
        public void onClicked(SliderAdjustmentView sliderAdjustmentView) {
            if (sliderAdjustmentView == null) {
                return;
            }
            if (sliderAdjustmentView == interstageGain1 || sliderAdjustmentView == interstageSlope1 ||
                    sliderAdjustmentView == inputLevel) {
                setFocus(1);
            } else {
                setFocus(0);
            }
        }
    };

    public ForwardPath(Context context) {
        super(context);
        // The cast throws ClassCastException if the view is created with a context that is not a
        // MainActivity.
        this.mainActivity = (MainActivity) context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mainActivity = (MainActivity) context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mainActivity = (MainActivity) context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mainActivity = (MainActivity) context;
        setup();
    }

    private void setup() {
        // The layout is picked at runtime by name: getViewEx gives a layout name that
        // getIdentifier resolves in this app's package, so different devices can supply different
        // forward path layouts.
        DeviceConfigurationDefinition.ForwardPathLayoutEx layoutEx = UISettings.getSettings().getForwardPathLayoutEx();
        if (layoutEx != null) {
            int resId = getResources().getIdentifier(layoutEx.getViewEx(), "layout",
                    getContext().getPackageName());
            View.inflate(getContext(), resId, this);
        }

        View routingControl = findViewById(R.id.routingControl);
        if (routingControl != null) {
            routingControl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog listener is notified before the routing options fragment is
                    // pushed, so its owner can react to the dialog opening.
                    openDialogListener.openingDialog();
                    mainActivity.pushFragment(FwdRoutingOptionsFragment.newInstance(null));
                }
            });
        }

        if (mainActivity != null) {
            Map<String, Object> sysConfig = mainActivity.getSysConfig();
            // The driver comes from the activity's system configuration map and decides the
            // secondGen flag below.
            Driver acDriver = DriverHelper.STATION.getDriverEnum(sysConfig);

            if (acDriver.equals(ACDriver.AC8710_2ndGen)) {
                secondGen = true;
            }
        }

        controls1 = this.findViewById(R.id.controls_1);
        controls2 = this.findViewById(R.id.controls_2);
        // On second-gen hardware the input level slider is not looked up, so it never joins focus
        // handling or enable/disable changes.
        if (!secondGen) {
            inputLevel = (SliderAdjustmentView) this.findViewById(R.id.input_level_1);
        }

        //In this part we find the controls for the forward path
        interstageGain1 = (SliderAdjustmentView) this.findViewById(R.id.interstage_gain_1);
        interstageGain2Offset = (OffsetAdjustmentView) this.findViewById(R.id.interstage_gain_2);

        interstageSlope1 = (SliderAdjustmentView) this.findViewById(R.id.interstage_slope_1);
        interstageSlope2Offset = (OffsetAdjustmentView) this.findViewById(R.id.interstage_slope_2);

        interstageGain1.setOnEditTextClickedListener(onEditTextClickedListener);

        interstageSlope1.setOnEditTextClickedListener(onEditTextClickedListener);

        if (inputLevel != null) {
            inputLevel.setOnEditTextClickedListener(onEditTextClickedListener);
        }

        rightPathLine = findViewById(R.id.routing_right_line);
        leftPathLine = findViewById(R.id.routing_left_line);
    }

    /**
     * Focus changes only take effect when the line differs from the current one; clicking a slider
     * on an already focused line does nothing.
     */
    private void setFocus(int line) {
        if (focusedLine == line) {
            return;
        }
        if (line == 1) {
            interstageGain1.setFocus(true);
            interstageSlope1.setFocus(true);
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) controls1.getLayoutParams();
            params1.weight = 0;
            controls1.setLayoutParams(params1);

            if (inputLevel != null) {
                inputLevel.setFocus(true);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) inputLevel.getLayoutParams();
                params2.weight = 2;
                inputLevel.setLayoutParams(params2);
            }
            leftPathLine.setVisibility(View.GONE);
        } else if (line == 2) {
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) controls2.getLayoutParams();
            params2.weight = 0;
            controls1.setLayoutParams(params2);
            rightPathLine.setVisibility(View.GONE);
        } else {
            leftPathLine.setVisibility(View.VISIBLE);
            rightPathLine.setVisibility(View.VISIBLE);
            interstageGain1.setFocus(false);
            interstageSlope1.setFocus(false);
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) controls1.getLayoutParams();
            params1.weight = 1;
            controls1.setLayoutParams(params1);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) controls2.getLayoutParams();
            params2.weight = 1;
            controls2.setLayoutParams(params2);
            if (inputLevel != null) {
                inputLevel.setFocus(false);
                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) inputLevel.getLayoutParams();
                params3.weight = 1;
                inputLevel.setLayoutParams(params3);
            }
        }
        // The line is recorded only after the views change, so the early return above compares
        // against the state actually shown.
        focusedLine = line;
    }

    @Override
    public void setAdjustmentMode(ValueIndexedEnum mode) {
        // Values that are not an AdjustmentMode are ignored and leave adjustmentMode unchanged.
        if (mode instanceof AdjustmentMode) {
            adjustmentMode = mode;
            // The three handled modes differ only in which first-stage controls are enabled; the
            // second-stage offset controls stay enabled in each of them. Modes not listed leave
            // the enabled states as they were.
            switch ((AdjustmentMode) mode) {
                case MANUAL:
                    //Manual adjustment->set all controls enabled
                    if (inputLevel != null) {
                        inputLevel.setEnabled(true);
                    }
                    interstageGain1.setEnabled(true);
                    interstageGain2Offset.setEnabled(true);
                    interstageSlope1.setEnabled(true);
                    interstageSlope2Offset.setEnabled(true);
                    break;
                case ALC_OLC:
                    //ALC/OLC->disable input level and stage 1 gain
                    if (inputLevel != null) {
                        inputLevel.setEnabled(false);
                    }
                    interstageGain1.setEnabled(false);
                    interstageGain2Offset.setEnabled(true);
                    interstageSlope1.setEnabled(true);
                    interstageSlope2Offset.setEnabled(true);
                    break;
                case OLC:
                    //OLC->disable input level
                    if (inputLevel != null) {
                        inputLevel.setEnabled(false);
                    }
                    interstageGain1.setEnabled(true);
                    interstageGain2Offset.setEnabled(true);
                    interstageSlope1.setEnabled(true);
                    interstageSlope2Offset.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    public void openSettings() {
        Bundle args = new Bundle();

        if (adjustmentMode != null) {
            args.putInt("adjustmentMode", adjustmentMode.enumerationValue());
        }
        // showOnlyALC is set whenever the hardware is second-gen or the layout extension asks to
        // treat OLC as manual; otherwise the key is left out.
        if (secondGen) {
            args.putBoolean("showOnlyALC", true);
        } else if (UISettings.getSettings().getForwardPathLayoutEx().isTreatOLCasManual()) {
            args.putBoolean("showOnlyALC", true);
        }

        // olcOffset is put only when the layout extension enables it, so the fragment sees no key
        // rather than false.
        if (UISettings.getSettings().getForwardPathLayoutEx().isOlcOffset()) {
            args.putBoolean("olcOffset", true);
        }

        mainActivity.pushFragment(FwdSettingsFragment.class, args);
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        // The list holds the five sub-containers in a fixed order; findViewById returns null for
        // an id the inflated layout lacks, so entries can be null.
        List<ViewGroup> subGroups = new ArrayList<>();
        subGroups.add((ViewGroup) findViewById(R.id.control_container3));
        subGroups.add((ViewGroup) findViewById(R.id.control_container4));
        subGroups.add((ViewGroup) findViewById(R.id.routing_controls));
        subGroups.add((ViewGroup) findViewById(R.id.controls_1));
        subGroups.add((ViewGroup) findViewById(R.id.controls_2));
        return subGroups;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;
    }

    @Override
    public int getCommonControlOffset() {
        return -72;
    }

    /**
     * Returns true only when a line was focused and has just been reset to 0; an unfocused panel
     * returns false.
     */
    @Override
    public boolean ExitBlockTask() {
        if (focusedLine != 0) {
            setFocus(0);
            return true;
        }
        return false;
    }

    /**
     * Back press never exits through this view.
     */
    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    /**
     * Resume and message callbacks are left empty, so this panel neither refreshes on resume nor
     * sends or reacts to device messages.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void messageReceived(EMSMessage getMessage) {

    }

    @Override
    public void sendMessage() {

    }
}
