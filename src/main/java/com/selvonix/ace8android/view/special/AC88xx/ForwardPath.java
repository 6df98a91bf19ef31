/*
 * Builds a two-line forward-path control panel whose layout resource is looked up by name from the
 * UI settings. Every constructor calls setup, which inflates that layout, finds the sliders,
 * offset views and path lines, attaches listeners and records whether the station driver is one of
 * the two AC8800 variants. Tapping a slider's edit text picks a line to focus, and setFocus
 * reshapes the layout weights and path lines for that line. setAdjustmentMode enables or disables
 * controls from the stored mode plus the routing state, and a routing change re-runs it with the
 * mode it last stored.
 */
package com.selvonix.ace8android.view.special.AC88xx;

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
import com.selvonix.ace8android.view.commonViews.StateView;
import com.selvonix.ace8android.view.fwdPathViews.FwdOePropertyTextView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.fwdPathViews.offsetViews.OffsetAdjustmentView;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForwardPath extends RelativeLayout implements ForwardPathElement, CommunicatingElement
{
    private MainActivity mainActivity;

    /**
     * Last accepted mode, kept so a routing change can re-run setAdjustmentMode; stays null until
     * a valid AdjustmentMode arrives.
     */
    private ValueIndexedEnum adjustmentMode;
    /**
     * Starts true, so in MANUAL mode only input level 1 is enabled until the routing control
     * reports otherwise.
     */
    private boolean rx1Activate = true;
    private OpenDialogListener openDialogListener;

    private SliderAdjustmentView inputLevel1, inputLevel2;
    private View controls1, controls2;

    private SliderAdjustmentView interstageGain1;
    private OffsetAdjustmentView interstageGain2Offset;

    private SliderAdjustmentView interstageSlope1;
    private OffsetAdjustmentView interstageSlope2Offset;


    private View topRightPathLine, bottomRightPathLine;
    private View topLeftPathLine, bottomLeftPathLine;

    private FwdOePropertyTextView inputModule1, inputModule2;
    /**
     * True only for ACDriver.AC8800 and AC8800_USB; it decides the PKF check on input module 2 and
     * whether the gain 2 offset stays enabled under ALC_OLC.
     */
    private boolean oldDriver = false;

    /**
     * 0 means no line is focused; 1 and 2 mean that line's controls are expanded.
     */
    private int focusedLine = 0;

    /**
     * The context is cast to MainActivity, so creating this view from any other context throws
     * ClassCastException.
     */
    public ForwardPath(Context context) {
        super(context);
        mainActivity = (MainActivity)context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity)context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainActivity = (MainActivity)context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mainActivity = (MainActivity)context;
        setup();
    }

    /**
     * Resolves the layout resource at runtime with getIdentifier using the configured view name,
     * then inflates it with this view as parent, so every later findViewById searches that layout.
     */
    private void setup() {
        DeviceConfigurationDefinition.ForwardPathLayoutEx layoutEx = UISettings.getSettings().getForwardPathLayoutEx();

        if (layoutEx != null) {
            int id = getResources().getIdentifier(layoutEx.getViewEx(), "layout",
                    getContext().getPackageName());

            View.inflate(getContext(), id, this);
        }

        // The routing control is optional, so its listeners are attached only when the inflated
        // layout contains it.
        StateView stsRouting = findViewById(R.id.routingControl);
        if (stsRouting != null) {
            stsRouting.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openDialogListener.openingDialog();
                    mainActivity.pushFragment(FwdRoutingOptionsFragment.newInstance(null));
                }
            });

            stsRouting.setOnStateChangedListener(new StateView.OnStateChangedListener() {
                @Override
                public void onStateChange(final String value, final Integer iValue, final boolean isGreen) {
                    if (isGreen) {
                        // Only a green state changes routing: the value "1" makes rx1Activate true
                        // and any other value makes it false.
                        rx1Activate = "1".equals(value);
                        // Re-applies the stored mode so the MANUAL input-level enabling follows
                        // the new routing; with no mode stored yet, null fails the instanceof
                        // check and nothing changes.
                        setAdjustmentMode(adjustmentMode);
                    }
                }
            });
        }

        inputLevel1 = (SliderAdjustmentView)findViewById(R.id.input_level_1);
        inputLevel2 = (SliderAdjustmentView)findViewById(R.id.input_level_2);

        controls1 = findViewById(R.id.controls_1);
        controls2 = findViewById(R.id.controls_2);

        interstageGain1 = (SliderAdjustmentView)findViewById(R.id.interstage_gain_1);
        interstageGain2Offset = (OffsetAdjustmentView)findViewById(R.id.interstage_gain_2);

        interstageSlope1 = (SliderAdjustmentView)findViewById(R.id.interstage_slope_1);
        interstageSlope2Offset = (OffsetAdjustmentView)findViewById(R.id.interstage_slope_2);

        // Gain 1 and slope 1 are used without a null check, while the two input-level sliders are
        // optional and only wired when present.
        interstageGain1.setOnEditTextClickedListener(onEditTextClickedListener);
        interstageSlope1.setOnEditTextClickedListener(onEditTextClickedListener);
        if (inputLevel1 != null)
            inputLevel1.setOnEditTextClickedListener(onEditTextClickedListener);
        if (inputLevel2 != null)
            inputLevel2.setOnEditTextClickedListener(onEditTextClickedListener);

        topRightPathLine = findViewById(R.id.topRightPathLine);
        bottomRightPathLine = findViewById(R.id.bottomRightPathLine);
        topLeftPathLine = findViewById(R.id.topLeftPathLine);
        bottomLeftPathLine = findViewById(R.id.bottomLeftPathLine);

        inputModule1 = findViewById(R.id.oe1_view);
        inputModule2 = findViewById(R.id.oe2_view);

        Map<String, Object> sysConfig = mainActivity.getSysConfig();
        // The driver type is derived from the activity's system configuration map.
        Driver driver = DriverHelper.STATION.getDriverEnum(sysConfig);

        oldDriver = ACDriver.AC8800.equals(driver) ||
                    ACDriver.AC8800_USB.equals(driver);

        // Non-AC8800 drivers enable the PKF check on module 2 with the key "RX2_PKF".
        if (!oldDriver)
            inputModule2.setPKFCheck(true, "RX2_PKF");

    }

    private SliderAdjustmentView.OnEditTextClickedListener onEditTextClickedListener = new SliderAdjustmentView.OnEditTextClickedListener() {
        @Override
        public void onClicked(final SliderAdjustmentView view) {
            if (view == null)
                return;

            if (view == interstageGain1 || view == interstageSlope1 ||
                view == inputLevel1) {
                setFocus(1);
            } else if (view == inputLevel2) {
                setFocus(2);
            } else {
                setFocus(0);
            }
        }
    };

    private void setFocus(final int line) {
        if (focusedLine != line) {

            // Going straight from one line to the other first restores every weight and path
            // line through line 0, so the branches below always start from that state.
            if (line != 0 && focusedLine != 0)
                setFocus(0);

            if (line == 1) {
                interstageGain1.setFocus(true);
                interstageSlope1.setFocus(true);

                // Setting weight to 0 stops controls1 from taking a share of the parent
                // LinearLayout's spare space; the layout params must be set again for the change
                // to take effect.
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) controls1.getLayoutParams();
                lp1.weight = 0;
                controls1.setLayoutParams(lp1);

                bottomLeftPathLine.setVisibility(View.GONE);

                // Input level 1, input module 1 and the top-left path line are changed only when
                // the layout has input level 1.
                if (inputLevel1 != null) {
                    inputLevel1.setFocus(true);

                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) inputLevel1.getLayoutParams();
                    lp2.weight = 0;
                    inputLevel1.setLayoutParams(lp2);

                    LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) inputModule1.getLayoutParams();
                    lp3.weight = 0;
                    inputModule1.setLayoutParams(lp3);

                    topLeftPathLine.setVisibility(View.GONE);
                }
            } else if (line == 2) {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) controls2.getLayoutParams();
                lp1.weight = 0;
                controls2.setLayoutParams(lp1);

                bottomRightPathLine.setVisibility(View.GONE);

                if (inputLevel2 != null) {
                    inputLevel2.setFocus(true);

                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) inputLevel2.getLayoutParams();
                    lp2.weight = 0;
                    inputLevel2.setLayoutParams(lp2);

                    LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) inputModule2.getLayoutParams();
                    lp3.weight = 0;
                    inputModule2.setLayoutParams(lp3);

                    topRightPathLine.setVisibility(View.GONE);
                }
            } else {

                bottomRightPathLine.setVisibility(View.VISIBLE);
                topRightPathLine.setVisibility(View.VISIBLE);
                bottomLeftPathLine.setVisibility(View.VISIBLE);
                topLeftPathLine.setVisibility(View.VISIBLE);

                interstageGain1.setFocus(false);
                interstageSlope1.setFocus(false);

                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) controls1.getLayoutParams();
                lp1.weight = 1;
                controls1.setLayoutParams(lp1);

                LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams) controls2.getLayoutParams();
                lp5.weight = 1;
                controls2.setLayoutParams(lp5);

                if (inputLevel1 != null) {
                    inputLevel1.setFocus(false);

                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) inputLevel1.getLayoutParams();
                    lp2.weight = 1;
                    inputLevel1.setLayoutParams(lp2);

                    LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) inputModule1.getLayoutParams();
                    lp3.weight = 1;
                    inputModule1.setLayoutParams(lp3);
                }

                if (inputLevel2 != null) {
                    inputLevel2.setFocus(false);

                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) inputLevel2.getLayoutParams();
                    lp2.weight = 1;
                    inputLevel2.setLayoutParams(lp2);

                    LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) inputModule2.getLayoutParams();
                    lp3.weight = 1;
                    inputModule2.setLayoutParams(lp3);
                }
            }

            // Recorded after the layout changes so the equality check at the top and ExitBlockTask
            // see the current line.
            focusedLine = line;
        }
    }

    /**
     * Ignores null and anything that is not an AdjustmentMode, keeping the previous mode. MANUAL
     * enables exactly one input level from rx1Activate, so with rx1Activate false only input level
     * 2 is enabled. OLC disables both input levels, and ALC_OLC also disables gain 1. Other
     * AdjustmentMode values are stored but change no control.
     */
    @Override
    public void setAdjustmentMode(final ValueIndexedEnum mode) {
        if (!(mode instanceof AdjustmentMode)) {
            return;
        }
        this.adjustmentMode = mode;

        switch ((AdjustmentMode)mode) {
            case MANUAL:
                if (inputLevel1 != null)
                    inputLevel1.setEnabled(rx1Activate);
                if (inputLevel2 != null)
                    inputLevel2.setEnabled(!rx1Activate);

                interstageGain1.setEnabled(true);
                interstageGain2Offset.setEnabled(true);

                interstageSlope1.setEnabled(true);
                interstageSlope2Offset.setEnabled(true);
                break;
            case OLC:
                if (inputLevel1 != null)
                    inputLevel1.setEnabled(false);
                if (inputLevel2 != null)
                    inputLevel2.setEnabled(false);

                interstageGain1.setEnabled(true);
                interstageGain2Offset.setEnabled(true);

                interstageSlope1.setEnabled(true);
                interstageSlope2Offset.setEnabled(true);
                break;
            case ALC_OLC:
                if (inputLevel1 != null)
                    inputLevel1.setEnabled(false);
                if (inputLevel2 != null)
                    inputLevel2.setEnabled(false);

                interstageGain1.setEnabled(false);
                // Under ALC_OLC the gain 2 offset stays adjustable only for the AC8800 drivers.
                interstageGain2Offset.setEnabled(oldDriver);

                interstageSlope1.setEnabled(true);
                interstageSlope2Offset.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void openSettings() {
        // Passes settings to FwdSettingsFragment in a Bundle, leaving "adjustmentMode" out while
        // no mode has been stored.
        Bundle bundle = new Bundle();

        if (adjustmentMode != null)
            bundle.putInt("adjustmentMode", adjustmentMode.enumerationValue());

        // The treat-OLC-as-manual setting is passed as the "showOnlyALC" flag, and the olcOffset
        // setting as "olcOffset"; each key is added only when its setting is true.
        if (UISettings.getSettings().getForwardPathLayoutEx().isTreatOLCasManual())
            bundle.putBoolean("showOnlyALC", true);

        if (UISettings.getSettings().getForwardPathLayoutEx().isOlcOffset())
            bundle.putBoolean("olcOffset", true);

        mainActivity.pushFragment(FwdSettingsFragment.class, bundle);
    }

    /**
     * The lifecycle and messaging callbacks are empty in this view.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void sendMessage() {

    }

    @Override
    public void messageReceived(final EMSMessage message) {

    }

    /**
     * Returns five containers in a fixed order; findViewById yields null for any id the inflated
     * layout lacks, so entries may be null.
     */
    @Override
    public List<ViewGroup> getViewGroups() {
        List<ViewGroup> layouts = new ArrayList<>();
        layouts.add((ViewGroup) findViewById(R.id.control_container3));
        layouts.add((ViewGroup) findViewById(R.id.control_container4));
        layouts.add((ViewGroup) findViewById(R.id.routing_controls));
        layouts.add((ViewGroup) findViewById(R.id.controls_1));
        layouts.add((ViewGroup) findViewById(R.id.controls_2));
        return layouts;
    }

    @Override
    public void setOpenDialogListener(final OpenDialogListener listener) {
        openDialogListener = listener;
    }

    @Override
    public boolean ExitBlockTask() {
        if (focusedLine != 0) {
            setFocus(0);
            return true;
        }

        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        // Always returns false.
        return false;
    }

    @Override
    public int getCommonControlOffset() {
        // Fixed value returned to the interface caller.
        return -72;
    }

}
