/*
 * Draws a two-line forward path as a RelativeLayout, inflating a layout whose name comes from the
 * UI settings and wiring its sliders, routing views and output-module images. sendMessage issues a
 * routing-mode request and an output-module request and keeps each message's app id.
 * messageReceived matches replies against those ids, clears them back to -1 and then updates the
 * routing views, the output images and the enabled state of the sliders. Tapping an interstage
 * slider focuses its line by collapsing the other line's layout weights, and ExitBlockTask undoes
 * that. The adjustment mode, the routing state and the output 3/4 flag together decide, in
 * evaluateAdjustmentMode, which sliders stay enabled.
 */
package com.selvonix.ace8android.view.special.AC9400;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.RoutingMode;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentAC9400;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.fwdPathViews.FwdOePropertyTextView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.routingViews.FwdPathRoutingView;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForwardPath extends RelativeLayout implements ForwardPathElement, AdjustmentElement {

    /**
     * Message name passed to createMessage to request the output module types and the output 3/4
     * enable bits.
     */
    private static final String OUTPUT_MODULE_TYPE = "forward_path_output_types";

    /**
     * Message name passed to createMessage to request the current routing mode, which arrives in
     * the reply's "value" field.
     */
    private static final String ROUTING_MESSAGE = "forward_path_routing_mode_status";

    /**
     * Bound to this view; setSaveValueChangedListener hands its listener to this object.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    private MainActivity mainActivity;

    private ImageView output12View;
    private ImageView output34View;

    private View routing34Line;
    private ImageView output34Arrow;

    private SliderAdjustmentView inputLevel1, inputLevel2;

    private SliderAdjustmentView interstageGain1;
    private SliderAdjustmentView interstageSlope1;

    private SliderAdjustmentView interstageGain2;
    private SliderAdjustmentView interstageSlope2;

    private View controls1, controls2;

    private FwdPathRoutingView fwdPathRouting1, fwdPathRouting2;
    private FwdOePropertyTextView inputModule1, inputModule2;

    private View rpdDsView;
    private View rpdPathLine1;
    private View rpdPathLine2;

    private OpenDialogListener openDialogListener;

    /**
     * Holds only AdjustmentMode values, because setAdjustmentMode filters by type; it stays null
     * until a mode is first set.
     */
    private ValueIndexedEnum adjustmentMode;

    /**
     * App ids of requests still waiting for a reply; -1 means nothing is pending, and each id is
     * reset to -1 once its reply arrives.
     */
    private int routingAppId = -1;
    private int saveAppId = -1;
    private int outputModuleAppId = -1;
    /**
     * Routing code from the last routing reply, handed to the routing options fragment; null until
     * the first reply arrives.
     */
    private Integer routingModeInt;

    private int focusedLine = 0;
    private boolean isRpd = false;

    /**
     * Derived from the routing mode; both start true so that manual mode enables both input levels
     * before any routing reply arrives.
     */
    private boolean rx1Active = true, rx2Active = true;
    private boolean output34Enabled = true;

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

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainActivity = (MainActivity) context;
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mainActivity = (MainActivity) context;
        setup();
    }

    /**
     * The inflated layout must contain the four interstage sliders, both output images and both
     * input modules, because they are used without null checks. The routing views, input levels
     * and RPD views may be absent. If no layout setting exists, nothing is inflated.
     */
    private void setup() {
        DeviceConfigurationDefinition.ForwardPathLayoutEx forwardPathLayoutEx = UISettings.getSettings().getForwardPathLayoutEx();
        if (forwardPathLayoutEx != null) {
            // Resolves the configured layout name to a resource id at run time; inflating with
            // this as root attaches the views to this layout.
            int viewLayout = getResources().getIdentifier(forwardPathLayoutEx.getViewEx(),
                "layout",
                getContext().getPackageName());
            inflate(getContext(), viewLayout, this);
        }

        controls1 = findViewById(R.id.controls_1);
        controls2 = findViewById(R.id.controls_2);

        interstageGain1 = findViewById(R.id.interstage_gain_1);
        interstageGain2 = findViewById(R.id.interstage_gain_2);

        interstageSlope1 = findViewById(R.id.interstage_slope_1);
        interstageSlope2 = findViewById(R.id.interstage_slope_2);

        interstageGain1.setOnEditTextClickedListener(onEditTextClickedListener);
        interstageSlope1.setOnEditTextClickedListener(onEditTextClickedListener);
        interstageGain2.setOnEditTextClickedListener(onEditTextClickedListener);
        interstageSlope2.setOnEditTextClickedListener(onEditTextClickedListener);

        fwdPathRouting1 = findViewById(R.id.routing_view1);
        fwdPathRouting2 = findViewById(R.id.routing_view2);
        if (fwdPathRouting1 != null && fwdPathRouting2 != null) {
            fwdPathRouting1.setOnClickListener(onRoutingClickListener);
            fwdPathRouting2.setOnClickListener(onRoutingClickListener);
        }

        inputModule1 = findViewById(R.id.oe1_view);
        inputModule2 = findViewById(R.id.oe2_view);

        inputLevel1 = findViewById(R.id.input_level_1);
        inputLevel2 = findViewById(R.id.input_level_2);

        rpdDsView = findViewById(R.id.rpd_ds);
        rpdPathLine1 = findViewById(R.id.rpd_path_line_1);
        rpdPathLine2 = findViewById(R.id.rpd_path_line_2);

        // Reads the RPD flag from the TX2 driver enum for the current system config; with
        // focusedLine 0, an RPD device shows all three RPD views.
        isRpd = DriverHelper.TX2.getDriverEnum(mainActivity.getSysConfig()).isRpd();
        showRpd(isRpd, focusedLine);

        output34Arrow = findViewById(R.id.output34_arrow);
        routing34Line = findViewById(R.id.routing34_line);

        output12View = findViewById(R.id.output_control_12);
        // Placeholder images shown until the first output-module reply names the fitted modules.
        output12View.setImageResource(R.drawable.selvonix_output21_none_wide);
        output34View = findViewById(R.id.output_control_34);
        output34View.setImageResource(R.drawable.selvonix_output43_none_wide);

        inputModule2.setPKFCheck(true, "RX2_PKF");
    }

    /**
     * Set the focus for interstage adjustments.
     *
     * @param focus 0 nothing is focused, 1 line1 focused, 2 line2 focused
     */
    private void setFocus(int focus) {
        if (focusedLine != focus) {
            if (focus == 1) {
                if (inputLevel1 != null) {
                    inputLevel1.setFocus(true);
                }
                interstageGain1.setFocus(true);
                interstageSlope1.setFocus(true);

                // The cast requires these views to sit inside a LinearLayout; weight has no effect
                // otherwise.
                LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) controls2.getLayoutParams();
                layoutParams.weight = 0;
                controls2.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams layoutParams1 =
                    (LinearLayout.LayoutParams) inputModule2.getLayoutParams();
                layoutParams1.weight = 0;
                inputModule2.setLayoutParams(layoutParams1);

                // The RPD views are refreshed for the new focus before focusedLine is updated,
                // because showRpd takes the focus as a parameter.
                showRpd(isRpd, focus);
            } else if (focus == 2) {
                if (inputLevel2 != null) {
                    inputLevel2.setFocus(true);
                }
                interstageGain2.setFocus(true);
                interstageSlope2.setFocus(true);

                LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) controls1.getLayoutParams();
                layoutParams.weight = 0;
                controls1.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams layoutParams1 =
                    (LinearLayout.LayoutParams) inputModule1.getLayoutParams();
                layoutParams1.weight = 0;
                inputModule1.setLayoutParams(layoutParams1);

                showRpd(isRpd, focus);
            } else {
                interstageGain1.setFocus(false);
                interstageSlope1.setFocus(false);
                interstageGain2.setFocus(false);
                interstageSlope2.setFocus(false);
                if (inputLevel1 != null) {
                    inputLevel1.setFocus(false);
                }
                if (inputLevel2 != null) {
                    inputLevel2.setFocus(false);
                }

                // Equal weights of 1 split the row evenly between the two lines again.
                LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) controls1.getLayoutParams();
                layoutParams.weight = 1;
                controls1.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams layoutParams1 =
                    (LinearLayout.LayoutParams) controls2.getLayoutParams();
                layoutParams1.weight = 1;
                controls2.setLayoutParams(layoutParams1);

                LinearLayout.LayoutParams layoutParams2 =
                    (LinearLayout.LayoutParams) inputModule1.getLayoutParams();
                layoutParams2.weight = 1;
                inputModule1.setLayoutParams(layoutParams2);

                LinearLayout.LayoutParams layoutParams3 =
                    (LinearLayout.LayoutParams) inputModule2.getLayoutParams();
                layoutParams3.weight = 1;
                inputModule2.setLayoutParams(layoutParams3);

                showRpd(isRpd, focus);
            }

            focusedLine = focus;
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // The save reply is matched before the status check, so it is consumed and resetChanged
        // runs even when the reply is not OK.
        if (message.getAppId() == saveAppId) {
            saveAppId = -1;
            resetChanged();
            return;
        }

        // Replies that are not OK are dropped here, and their pending routing or output-module id
        // stays set.
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        Map<String, Object> parseMessage = mainActivity.parseMessage(message);
        int appIdInt = message.getAppId();

        // Handles the output-module reply, which carries the 3/4 enable bits and the module type
        // of each output pair.
        if (outputModuleAppId == appIdInt) {
            outputModuleAppId = -1;

            Short output34EnabledBits = StringUtils.numberValueOf(parseMessage.get("Module_34_enabled"),
                Short.class);
            if (output34EnabledBits != null) {
                // Both bits 2 and 3 must be set: mask = 4 | 8 = 12. For example, 0x0C & 12 = 12
                // means enabled, while 0x04 & 12 = 4 means disabled. If the field is absent, the
                // current enabled state is kept.
                boolean isEnabled =
                    (output34EnabledBits & ((1 << 2) | 1 << 3)) == ((1 << 2) | 1 << 3);
                setOutput34Enabled(isEnabled);
            }

            // Checked in order: single output, partial splitter, splitter, then an unknown image.
            // A missing field leaves the image unchanged.
            Object output12Module = parseMessage.get("Module_12_type");
            if (output12Module != null) {
                if (isSingleOutputModule(output12Module.toString())) {
                    output12View.setImageResource(R.drawable.selvonix_output21_straight_wide);
                } else if (isPartialSplitterModule(output12Module.toString())) {
                    output12View.setImageResource(R.drawable.selvonix_output21_tapper_wide);
                } else if (isSplitterModule(output12Module.toString())) {
                    output12View.setImageResource(R.drawable.selvonix_output21_splitter_wide);
                } else {
                    output12View.setImageResource(R.drawable.selvonix_output21_unknown_wide);
                }
            }

            Object output34Module = parseMessage.get("Module_34_type");
            if (output34Module != null) {
                if (isSingleOutputModule(output34Module.toString())) {
                    output34View.setImageResource(R.drawable.selvonix_output43_straight_wide);
                } else if (isPartialSplitterModule(output34Module.toString())) {
                    output34View.setImageResource(R.drawable.selvonix_output43_tapper_wide);
                } else if (isSplitterModule(output34Module.toString())) {
                    output34View.setImageResource(R.drawable.selvonix_output43_splitter_wide);
                } else {
                    // setOutput34Enabled ran just above, so the flag is current here; an unknown
                    // module on a disabled 3/4 pair is drawn gray.
                    if (output34Enabled) {
                        output34View.setImageResource(R.drawable.selvonix_output43_unknown_wide);
                    } else {
                        output34View.setImageResource(R.drawable.selvonix_output43_unknown_gray_wide);
                    }
                }
            }

            // Returns so that an output-module reply is never also read as a routing reply.
            return;
        }

        // The "value" field is read before the id check; for a reply that matches no pending id,
        // nothing further happens.
        String routingModeStr = (String) parseMessage.get("value");
        if (routingAppId == appIdInt) {
            routingAppId = -1;
            if (routingModeStr != null) {
                try {
                    // Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so
                    // "0x2" gives 2 and "010" gives 8. Malformed text is ignored and the previous
                    // routing state is kept, although the pending id is already cleared.
                    Integer routingMode = Integer.decode(routingModeStr);
                    fwdPathRouting1.setState(routingMode);
                    fwdPathRouting2.setState(routingMode);

                    RoutingMode routingMode1 = RoutingMode.getRoutingMode(routingMode);
                    // Stores the code of the resolved RoutingMode rather than the raw number; this
                    // is the value the routing options fragment receives.
                    routingModeInt = routingMode1.getCode();

                    rx1Active = RoutingMode.RX_1_ONLY.equals(routingMode1) ||
                        RoutingMode.DUAL.equals(routingMode1);
                    rx2Active = RoutingMode.RX_2_ONLY.equals(routingMode1) ||
                        RoutingMode.DUAL.equals(routingMode1);

                    // Re-applies the stored mode so that the input-level sliders follow the new rx
                    // flags; this does nothing if no mode has been set yet.
                    setAdjustmentMode(adjustmentMode);
                } catch (NumberFormatException ex) {
                    /*NOP*/
                }
            }
        }
    }

    @Override
    public void sendMessage() {
        // The routing request is sent only when both routing views exist in the inflated layout.
        if (fwdPathRouting1 != null && fwdPathRouting2 != null) {
            EMSMessage routingMsg = mainActivity.createMessage(ROUTING_MESSAGE);
            if (routingMsg != null) {
                // The id is stored before sending so that messageReceived can match the reply. If
                // createMessage returns null, nothing is sent and the old id is kept.
                routingAppId = routingMsg.getAppId();
                mainActivity.sendMessage(routingMsg, this);
            }
        }

        EMSMessage outputModuleMessage = mainActivity.createMessage(OUTPUT_MODULE_TYPE);
        if (outputModuleMessage != null) {
            outputModuleAppId = outputModuleMessage.getAppId();
            mainActivity.sendMessage(outputModuleMessage, this);
        }

        // Re-read on every request, so the RPD views follow the current system config while
        // keeping the current focus.
        isRpd = DriverHelper.TX2.getDriverEnum(mainActivity.getSysConfig()).isRpd();
        showRpd(isRpd, focusedLine);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onValueChange() {
    }

    @Override
    public void resetChanged() {
    }

    @Override
    public void saveValue() {
    }

    @Override
    public void setValueChanging(boolean b) {
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public int getCommonControlOffset() {
        // Evaluates to -144.
        return -19 + -125;
    }

    @Override
    public boolean ExitBlockTask() {
        // Back handling: a focused line is unfocused first and true is returned to consume the
        // event; with no focus, false is returned.
        if (focusedLine != 0) {
            setFocus(0);
            return true;
        }
        return false;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;
    }

    @Override
    public void setSaveValueChangedListener(
        SaveValueChangedListener saveValueChangedListener
    ) {
        saveValueChangedSupport.setListener(saveValueChangedListener);
    }

    private final SliderAdjustmentView.OnEditTextClickedListener onEditTextClickedListener =
        new SliderAdjustmentView.OnEditTextClickedListener() {
            @Override
            public void onClicked(SliderAdjustmentView source) {
                if (source == null) {
                    return; //shouldn't be
                }
                if (source == interstageGain1 || source == interstageSlope1) {
                    setFocus(1);
                } else if (source == interstageGain2 || source == interstageSlope2) {
                    setFocus(2);
                } else {
                    setFocus(0);
                }
            }
        };

    @Override
    public void setAdjustmentMode(ValueIndexedEnum adjustmentMode) {
        // Null and any other ValueIndexedEnum are ignored, so the stored mode cannot be cleared
        // through this call.
        if (adjustmentMode instanceof AdjustmentMode) {
            this.adjustmentMode = adjustmentMode;
            evaluateAdjustmentMode();
        }
    }

    @Override
    public void openSettings() {
        // Builds the arguments for the settings fragment: the mode's enumeration value when one is
        // set, an ALC-only flag when OLC is to be treated as manual, and the 3/4 enabling flag.
        Bundle args = new Bundle();
        if (adjustmentMode != null) {
            args.putInt("adjustmentMode", adjustmentMode.enumerationValue());
        }
        DeviceConfigurationDefinition.ForwardPathLayoutEx forwardPathLayoutEx = UISettings.getSettings().getForwardPathLayoutEx();
        if (forwardPathLayoutEx.isTreatOLCasManual()) {
            args.putBoolean("showOnlyALC", true);
        }
        args.putBoolean("output34Enabling", true);
        mainActivity.pushFragment(FwdSettingsFragmentAC9400.class, args);
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        // Returns the five control containers in a fixed order; findViewById results are added as
        // they are.
        List<ViewGroup> viewGroups = new ArrayList<>();
        viewGroups.add((ViewGroup) findViewById(R.id.control_container3));
        viewGroups.add((ViewGroup) findViewById(R.id.control_container4));
        viewGroups.add((ViewGroup) findViewById(R.id.routing_controls));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_1));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_2));
        return viewGroups;
    }

    private void showRpd(boolean isRpd, int focusedPath) {
        if (!isRpd) {
            if (rpdDsView != null) {
                rpdDsView.setVisibility(GONE);
            }
            if (rpdPathLine1 != null) {
                rpdPathLine1.setVisibility(GONE);
            }
            if (rpdPathLine2 != null) {
                rpdPathLine2.setVisibility(GONE);
            }
        } else {
            if (focusedPath == 1) {
                if (rpdDsView != null) {
                    rpdDsView.setVisibility(GONE);
                }
                if (rpdPathLine1 != null) {
                    rpdPathLine1.setVisibility(GONE);
                }
                if (rpdPathLine2 != null) {
                    rpdPathLine2.setVisibility(VISIBLE);
                }

            } else if (focusedPath == 2) {
                if (rpdDsView != null) {
                    rpdDsView.setVisibility(GONE);
                }
                if (rpdPathLine1 != null) {
                    rpdPathLine1.setVisibility(GONE);
                }
                if (rpdPathLine2 != null) {
                    rpdPathLine2.setVisibility(GONE);
                }

            } else {
                if (rpdDsView != null) {
                    rpdDsView.setVisibility(VISIBLE);
                }
                if (rpdPathLine1 != null) {
                    rpdPathLine1.setVisibility(VISIBLE);
                }
                if (rpdPathLine2 != null) {
                    rpdPathLine2.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on the module type text from the reply.
     */
    private boolean isSingleOutputModule(String moduleType) {
        if (moduleType.equals("AC6120")) {
            return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive match on the module type text from the reply.
     */
    private boolean isSplitterModule(String moduleType) {
        if (moduleType.equals("AC6124")) {
            return true;
        }
        return false;
    }

    /**
     * True if the text equals any of the four listed type strings.
     */
    private boolean isPartialSplitterModule(String moduleType) {
        return moduleType.equals("AC6113") ||
            moduleType.equals("AC6114") ||
            moduleType.equals("AC6115") ||
            moduleType.equals("AC6117");
    }

    private void setOutput34Enabled(boolean enabling) {
        if (this.output34Enabled != enabling) {
            if (enabling) {
                output34Arrow.setImageResource(R.drawable.selvonix_arrow_bottom);
                interstageGain2.setNaState(false);
                interstageSlope2.setNaState(false);

            } else {
                output34Arrow.setImageResource(R.drawable.selvonix_off_control);
                interstageGain2.setNaState(true);
                interstageSlope2.setNaState(true);
            }
            this.output34Enabled = enabling;
        }
        evaluateAdjustmentMode();
    }

    private void evaluateAdjustmentMode() {
        boolean enable34 = output34Enabled;
        // Nothing is applied until adjustmentMode has been set, since switching on a null enum
        // fails; setAdjustmentMode only stores AdjustmentMode values, so it is null or that
        // type.
        if (adjustmentMode == null) {
            return;
        }
        switch ((AdjustmentMode) adjustmentMode) {
            case MANUAL:
                if (inputLevel1 != null) {
                    inputLevel1.setEnabled(rx1Active);
                }
                if (inputLevel2 != null) {
                    inputLevel2.setEnabled(rx2Active);
                }
                interstageGain1.setEnabled(true);
                interstageGain2.setEnabled(enable34);
                interstageSlope1.setEnabled(true);
                interstageSlope2.setEnabled(enable34);
                break;
            case OLC:
                if (inputLevel1 != null) {
                    inputLevel1.setEnabled(false);
                }
                if (inputLevel2 != null) {
                    inputLevel2.setEnabled(false);
                }
                interstageGain1.setEnabled(true);
                interstageGain2.setEnabled(enable34);
                interstageSlope1.setEnabled(true);
                interstageSlope2.setEnabled(enable34);
                break;
            case ALC_OLC:
                if (inputLevel1 != null) {
                    inputLevel1.setEnabled(false);
                }
                if (inputLevel2 != null) {
                    inputLevel2.setEnabled(false);
                }
                interstageGain1.setEnabled(false);
                interstageGain2.setEnabled(false);
                interstageSlope1.setEnabled(true);
                interstageSlope2.setEnabled(enable34);
                break;
            default:
                break;
        }
    }

    /**
     * Notifies the dialog listener and then opens the routing options with the last routing code,
     * which is null before any routing reply. openDialogListener must be set before the first
     * click.
     */
    private final OnClickListener onRoutingClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openDialogListener.openingDialog();
            mainActivity.pushFragment(FwdRoutingOptionsFragment.newInstance(routingModeInt));
        }
    };
}
