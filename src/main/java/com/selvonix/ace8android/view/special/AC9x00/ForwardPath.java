/*
 * Shows and edits two forward-path lines (1 and 2) of a device and keeps their controls in step
 * with device status messages. sendMessage requests the routing mode and the output-control word,
 * storing each request's app id. messageReceived matches replies by those ids to update the
 * routing views, the receiver-active flags and the output buttons, then reapplies the adjustment
 * mode so slider enablement follows. User edits to the output buttons fire the save-change
 * support; saveValue then rebuilds the output word from the last device value and sends it, after
 * a warning dialog when an output would turn off. Tapping a slider's text focuses its line until
 * back is pressed.
 */
package com.selvonix.ace8android.view.special.AC9x00;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.RoutingMode;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragment;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.commonViews.FourStateButton;
import com.selvonix.ace8android.view.fwdPathViews.FwdOePropertyTextView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.routingViews.FwdPathRoutingView;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForwardPath extends RelativeLayout implements ForwardPathElement, AdjustmentElement {
    /**
     * Name of the request that reads the routing mode; the reply's "value" is decoded as an
     * integer in messageReceived.
     */
    private static final String ROUTING_MESSAGE = "forward_path_routing_mode_status";
    /**
     * Name of the request that reads the output-control word; saveValue appends "_save" to it to
     * build the write message.
     */
    private static final String OUTPUT_CONTROL_MESSAGE = "forward_path_output2";
    /**
     * Receives fire(true) from both output listeners whenever a user changes an output button;
     * messageReceived and the dialog's cancel path disable it around programmatic button updates.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    /**
     * Last mode passed to setAdjustmentMode; reapplied after each routing or output reply so
     * enablement follows the new rx and output-3 state.
     */
    private ValueIndexedEnum adjustmentMode;
    private FwdPathRoutingView fwdPathRouting1;
    private FwdPathRoutingView fwdPathRouting2;
    private SliderAdjustmentView interstageGain1;
    private SliderAdjustmentView interstageGain2;
    private SliderAdjustmentView interstageSlope1;
    private SliderAdjustmentView interstageSlope2;
    private SliderAdjustmentView inputLevel1;
    private SliderAdjustmentView inputLevel2;
    private View controls1;
    private View controls2;
    private View rpdDsView;
    private View rpdPathLine1;
    private View rpdPathLine2;

    private FwdOePropertyTextView inputModule1;
    private FwdOePropertyTextView inputModule2;

    private CompoundButton output12CheckBox;
    private CompoundButton output34CheckBox;
    private MainActivity mainActivity;

    /**
     * App ids of the pending routing, output and save requests; -1 means none pending, and
     * messageReceived compares incoming ids against them.
     */
    private int routingAppId = -1;
    private int outputAppId = -1;
    private int saveAppId = -1;
    /**
     * Output word and its bits 0x02, 0x04 and 0x08 as last read from the device; all stay null
     * until the first output reply, so saveValue does nothing before then and stage 2 counts as
     * enabled.
     */
    private Short orgOutputValue = null;
    private Boolean orgOut2Enabled = null;
    private Boolean orgOut3Enabled = null;
    private Boolean orgOut4Enabled = null;

    /**
     * Set while the user is editing or has an unsaved change; while either is true, output replies
     * do not overwrite the buttons.
     */
    private boolean valueChanging = false;
    private boolean valueChanged = false;

    /**
     * 0 shows both lines at full weight; 1 or 2 means that line is focused and the other line's
     * controls are collapsed.
     */
    private int focusedLine = 0;

    private OpenDialogListener openDialogListener;
    /**
     * Routing code from the last routing reply, passed to the routing options fragment; null until
     * a reply has been parsed.
     */
    private Integer routingModeInt;

    private boolean isRpd = false;

    /**
     * Whether output 3 is user-controllable; when false, stage 2 is never disabled by output 3 and
     * turning output 3 off raises no warning.
     */
    private boolean controllableOutput3 = true;

    /**
     * Both start true so that, before any routing reply, MANUAL mode enables both input level
     * sliders.
     */
    private boolean rx1Active = true;
    private boolean rx2Active = true;

    public ForwardPath(Context context) {
        super(context);
        // Each constructor casts the context to MainActivity, so the view can only be created
        // inside that activity; a different context throws ClassCastException.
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
     * Inflates the layout named in the UI settings into this view, looks up and wires all child
     * views, then derives the RPD, second-receiver and output-3 flags. Child lookups run after
     * inflation, so they find the inflated views.
     */
    private void setup() {
        DeviceConfigurationDefinition.ForwardPathLayoutEx forwardPathLayoutEx = UISettings.getSettings().getForwardPathLayoutEx();
        if (forwardPathLayoutEx != null) {
            // The layout is resolved by its resource name at runtime, so the settings decide which
            // layout variant is used.
            int res = getResources().getIdentifier(forwardPathLayoutEx.getViewEx(), "layout", getContext().getPackageName());
            inflate(getContext(), res, this);
        }
        controls1 = findViewById(R.id.controls_1);
        controls2 = findViewById(R.id.controls_2);

        interstageGain1 = (SliderAdjustmentView) findViewById(R.id.interstage_gain_1);
        interstageGain2 = (SliderAdjustmentView) findViewById(R.id.interstage_gain_2);
        interstageSlope1 = (SliderAdjustmentView) findViewById(R.id.interstage_slope_1);
        interstageSlope2 = (SliderAdjustmentView) findViewById(R.id.interstage_slope_2);

        interstageGain1.setOnEditTextClickedListener(onEditTextClickedListener);
        interstageSlope1.setOnEditTextClickedListener(onEditTextClickedListener);
        interstageGain2.setOnEditTextClickedListener(onEditTextClickedListener);
        interstageSlope2.setOnEditTextClickedListener(onEditTextClickedListener);

        fwdPathRouting1 = (FwdPathRoutingView) findViewById(R.id.routing_view1);
        fwdPathRouting2 = (FwdPathRoutingView) findViewById(R.id.routing_view2);

        if (fwdPathRouting1 != null && fwdPathRouting2 != null) {
            fwdPathRouting1.setOnClickListener(onRoutingClickListener);
            fwdPathRouting2.setOnClickListener(onRoutingClickListener);
        }

        inputModule1 = (FwdOePropertyTextView) findViewById(R.id.oe1_view);
        inputModule2 = (FwdOePropertyTextView) findViewById(R.id.oe2_view);

        inputLevel1 = (SliderAdjustmentView) findViewById(R.id.input_level_1);
        inputLevel2 = (SliderAdjustmentView) findViewById(R.id.input_level_2);

        output12CheckBox = (CompoundButton) findViewById(R.id.output_control_12);
        output34CheckBox = (CompoundButton) findViewById(R.id.output_control_34);

        setOutputStateListener(output12CheckBox);
        setOutputStateListener(output34CheckBox);

        rpdDsView = findViewById(R.id.rpd_ds);
        rpdPathLine1 = findViewById(R.id.rpd_path_line_1);
        rpdPathLine2 = findViewById(R.id.rpd_path_line_2);

        // RPD mode comes from the TX2 driver in the system config and is refreshed on each
        // sendMessage.
        isRpd = DriverHelper.TX2.getDriverEnum(mainActivity.getSysConfig()).isRpd();
        showRpd(isRpd, focusedLine);

        Map<String, Object> sysConfig = mainActivity.getSysConfig();
        Driver driver = DriverHelper.STATION.getDriverEnum(sysConfig);
        // Only the four AC9000 drivers listed here show a second receiver; for every other driver
        // the second input module gets the PKF check with key "RX2_PKF".
        boolean show2ndRx = ACDriver.AC9000.equals(driver) || ACDriver.AC9000_USB.equals(driver) ||
                ACDriver.AC9000_PLUS.equals(driver) || ACDriver.AC9000_PLUS_USB.equals(driver);
        if (!show2ndRx) {
            inputModule2.setPKFCheck(true, "RX2_PKF");
        }

        boolean[] controlOutputs = UISettings.getSettings().getForwardPathLayoutEx().getControlOutputs();
        // With && binding tighter than ||, output 3 is controllable when no array is configured,
        // or when it has a third entry that is true; for example {true, true} gives false and
        // {false, false, true} gives true.
        controllableOutput3 = controlOutputs == null || controlOutputs.length >= 3 && controlOutputs[2];
    }

    /**
     * FourStateButton reports changes through its own state listener, while any other
     * CompoundButton uses the checked listener; a null button is skipped.
     */
    private void setOutputStateListener(CompoundButton compoundButton) {
        if (compoundButton != null) {
            if (compoundButton instanceof FourStateButton) {
                ((FourStateButton) compoundButton).setOnStateChangedListener(onStateChangedListener);
            } else
                compoundButton.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * Opens the routing options fragment with the last decoded routing code, after telling the
     * dialog listener a dialog is opening.
     */
    private final View.OnClickListener onRoutingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openDialogListener.openingDialog();
            mainActivity.pushFragment(FwdRoutingOptionsFragment.newInstance(routingModeInt));
        }
    };

    private final SliderAdjustmentView.OnEditTextClickedListener onEditTextClickedListener = new SliderAdjustmentView.OnEditTextClickedListener() {
        @Override
        public void onClicked(SliderAdjustmentView sliderAdjustmentView) {
            if (sliderAdjustmentView == null)
                return;

            if (sliderAdjustmentView == interstageGain1 || sliderAdjustmentView == interstageSlope1)
                setFocus(1);
            else if (sliderAdjustmentView == interstageGain2 || sliderAdjustmentView == interstageSlope2)
                setFocus(2);
            else
                setFocus(0);
        }
    };

    private final FourStateButton.OnStateChangedListener onStateChangedListener = new FourStateButton.OnStateChangedListener() {
        @Override
        public void onStateChanged(FourStateButton button, FourStateButton.State state) {
            saveValueChangedSupport.fire(true);
        }
    };

    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            saveValueChangedSupport.fire(true);
        }
    };

    /**
     * Does nothing if the line is already focused. Focusing a line sets its sliders' focus and
     * sets the other line's controls and input module to weight 0, so the focused line fills the
     * row; focus 0 clears slider focus and gives all four views weight 1 again. The RPD overlay is
     * redrawn for the new focus.
     */
    private void setFocus(int focus) {
        if (focusedLine != focus) {
            if (focus == 1) {
                if (inputLevel1 != null)
                    inputLevel1.setFocus(true);
                interstageGain1.setFocus(true);
                interstageSlope1.setFocus(true);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controls2.getLayoutParams();
                layoutParams.weight = 0;
                controls2.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) inputModule2.getLayoutParams();
                layoutParams.weight = 0;
                inputModule2.setLayoutParams(layoutParams);

                showRpd(isRpd, focus);
            } else if (focus == 2) {
                if (inputLevel2 != null)
                    inputLevel2.setFocus(true);
                interstageGain2.setFocus(true);
                interstageSlope2.setFocus(true);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controls1.getLayoutParams();
                layoutParams.weight = 0;
                controls1.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) inputModule1.getLayoutParams();
                layoutParams.weight = 0;
                inputModule1.setLayoutParams(layoutParams);

                showRpd(isRpd, focus);
            } else {
                interstageGain1.setFocus(false);
                interstageSlope1.setFocus(false);
                interstageGain2.setFocus(false);
                interstageSlope2.setFocus(false);

                if (inputLevel1 != null)
                    inputLevel1.setFocus(false);
                if (inputLevel2 != null)
                    inputLevel2.setFocus(false);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controls1.getLayoutParams();
                layoutParams.weight = 1;
                controls1.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) controls2.getLayoutParams();
                layoutParams.weight = 1;
                controls2.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) inputModule1.getLayoutParams();
                layoutParams.weight = 1;
                inputModule1.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) inputModule2.getLayoutParams();
                layoutParams.weight = 1;
                inputModule2.setLayoutParams(layoutParams);

                showRpd(isRpd, focus);
            }
            // Stored only after the layout change, so the equality check above compares against
            // the previously applied focus.
            focusedLine = focus;
        }
    }

    /**
     * Replies are matched by app id. A save reply is checked before isMessageOk, so even a failed
     * save clears the pending id and the change flags. After that, a routing reply updates the
     * routing views and rx flags. An output reply updates the buttons only when no user edit is in
     * progress or pending.
     */
    @Override
    public void messageReceived(EMSMessage emsMessage) {
        if (emsMessage.getAppId() == saveAppId) {
            saveAppId = -1;
            resetChanged();
            return;
        }

        if (!MessageHelper.isMessageOk(emsMessage)) {
            return;
        }

        Map<String, Object> map = mainActivity.parseMessage(emsMessage);
        int appId = emsMessage.getAppId();
        String value = (String) map.get("value");
        if (routingAppId == appId) {
            // Cleared before parsing, so a malformed value is dropped and not retried;
            // NumberFormatException leaves the previous routing state unchanged.
            routingAppId = -1;
            if (value != null) {
                try {
                    // Integer.decode accepts decimal or "0x"-prefixed hex, so "0x3" and "3" both
                    // give 3.
                    Integer routingModeTemp = Integer.decode(value);
                    fwdPathRouting1.setState(routingModeTemp);
                    fwdPathRouting2.setState(routingModeTemp);

                    RoutingMode rm = RoutingMode.getRoutingMode(routingModeTemp);
                    routingModeInt = rm.getCode();

                    // Each receiver is active when the routing mode selects it alone or selects
                    // DUAL; any other mode disables both input level sliders in MANUAL.
                    rx1Active = RoutingMode.RX_1_ONLY.equals(rm) ||
                            RoutingMode.DUAL.equals(rm);
                    rx2Active = RoutingMode.RX_2_ONLY.equals(rm) ||
                            RoutingMode.DUAL.equals(rm);

                    setAdjustmentMode(adjustmentMode);
                } catch (NumberFormatException ignored) {
                }
            }
        } else if (outputAppId == appId && value != null && !valueChanging && !valueChanged) {
            // Disabled so that the listener callbacks caused by setOutputState below do not mark
            // the value as changed by the user.
            saveValueChangedSupport.setEnabled(false);
            try {
                // Bits 1..3 hold the enabled state of outputs 2..4
                orgOutputValue = Short.decode(value);
                orgOut2Enabled = (orgOutputValue & 0x02) > 0;
                orgOut3Enabled = (orgOutputValue & 0x04) > 0;
                orgOut4Enabled = (orgOutputValue & 0x08) > 0;

                // The first button carries only output 2 in its second half (null first half reads
                // as false); the second button carries output 3 in its first half and output 4 in
                // its second.
                setOutputState(output12CheckBox, null, orgOut2Enabled);
                setOutputState(output34CheckBox, orgOut3Enabled, orgOut4Enabled);

                // Reapply the adjustment mode so stage 2 follows the new output 3 state.
                setAdjustmentMode(adjustmentMode);
            } catch (NumberFormatException ignored) {
            }
            saveValueChangedSupport.setEnabled(true);
        }
    }

    /**
     * A FourStateButton gets a state built from both flags, with null treated as false; a CheckBox
     * reflects only state2; any other button type is left unchanged.
     */
    private void setOutputState(CompoundButton compoundButton, Boolean state1, Boolean state2) {
        if (compoundButton instanceof FourStateButton) {
            ((FourStateButton) compoundButton).setState(FourStateButton.State.getState(Boolean.TRUE.equals(state1), Boolean.TRUE.equals(state2)));
        } else if (compoundButton instanceof CheckBox) {
            compoundButton.setChecked(Boolean.TRUE.equals(state2));
        }
    }

    /**
     * Requests routing status when both routing views exist. It requests the output word only when
     * both output buttons exist and neither is a CommunicatingElement. The app ids are stored for
     * matching in messageReceived.
     */
    @Override
    public void sendMessage() {
        if (fwdPathRouting1 != null && fwdPathRouting2 != null) {
            EMSMessage msg = mainActivity.createMessage(ROUTING_MESSAGE);
            if (msg != null) {
                routingAppId = msg.getAppId();
                mainActivity.sendMessage(msg, this);
            }
        }
        if (output12CheckBox != null && output34CheckBox != null) {
            if (!(output12CheckBox instanceof CommunicatingElement) &&
                    !(output34CheckBox instanceof CommunicatingElement)) {
                EMSMessage message2 = mainActivity.createMessage(OUTPUT_CONTROL_MESSAGE);
                if (message2 != null) {
                    outputAppId = message2.getAppId();
                    mainActivity.sendMessage(message2, this);
                }
            }
        }

        isRpd = DriverHelper.TX2.getDriverEnum(mainActivity.getSysConfig()).isRpd();
        showRpd(isRpd, focusedLine);
    }

    @Override
    public void onResume() {

    }

    /**
     * Values that are not AdjustmentMode, including null, are ignored and the stored mode is kept.
     * Stage 2 sliders are enabled when output 3 is not controllable, its state is still unknown,
     * or it is enabled. MANUAL ties the input levels to the rx flags; OLC disables the input
     * levels; ALC_OLC also disables both interstage gains. Slope 1 stays enabled in every listed
     * mode.
     */
    @Override
    public void setAdjustmentMode(ValueIndexedEnum adjustmentMode) {
        if (adjustmentMode instanceof AdjustmentMode) {
            boolean stage2enabled = !controllableOutput3 || orgOut3Enabled == null || Boolean.TRUE.equals(orgOut3Enabled);
            this.adjustmentMode = adjustmentMode;
            switch ((AdjustmentMode) adjustmentMode) {
                case MANUAL:
                    if (inputLevel1 != null)
                        inputLevel1.setEnabled(rx1Active);
                    if (inputLevel2 != null)
                        inputLevel2.setEnabled(rx2Active);

                    interstageGain1.setEnabled(true);
                    interstageGain2.setEnabled(stage2enabled);
                    interstageSlope1.setEnabled(true);
                    interstageSlope2.setEnabled(stage2enabled);
                    break;
                case OLC:
                    if (inputLevel1 != null)
                        inputLevel1.setEnabled(false);
                    if (inputLevel2 != null)
                        inputLevel2.setEnabled(false);

                    interstageGain1.setEnabled(true);
                    interstageGain2.setEnabled(stage2enabled);
                    interstageSlope1.setEnabled(true);
                    interstageSlope2.setEnabled(stage2enabled);
                    break;
                case ALC_OLC:
                    if (inputLevel1 != null)
                        inputLevel1.setEnabled(false);
                    if (inputLevel2 != null)
                        inputLevel2.setEnabled(false);

                    interstageGain1.setEnabled(false);
                    interstageGain2.setEnabled(false);
                    interstageSlope1.setEnabled(true);
                    interstageSlope2.setEnabled(stage2enabled);
                    break;
            }
        }
    }

    /**
     * Passes the current mode and the layout flags to the settings fragment; boolean keys are
     * added only when true, so the fragment sees an absent key for false.
     */
    @Override
    public void openSettings() {
        Bundle arguments = new Bundle();

        if (adjustmentMode != null)
            arguments.putInt("adjustmentMode", adjustmentMode.enumerationValue());

        if (UISettings.getSettings().getForwardPathLayoutEx().isTreatOLCasManual()) {
            arguments.putBoolean("showOnlyALC", true);
        }
        if (UISettings.getSettings().getForwardPathLayoutEx().isShowOutputSettings()) {
            arguments.putBoolean("showOutputSettings", true);
        }
        boolean[] controlOutputs = UISettings.getSettings().getForwardPathLayoutEx().getControlOutputs();
        if (controlOutputs != null) {
            arguments.putBooleanArray("controlOutputs", controlOutputs);
        }
        if (UISettings.getSettings().getForwardPathLayoutEx().isRpdOffset()) {
            arguments.putBoolean("rpdOffset", true);
        }
        if (UISettings.getSettings().getForwardPathLayoutEx().isOlcOffset()) {
            arguments.putBoolean("olcOffset", true);
        }
        mainActivity.pushFragment(FwdSettingsFragment.class, arguments);
    }

    /**
     * Returns the five control containers in a fixed order; findViewById yields null for any id
     * the inflated layout lacks.
     */
    @Override
    public List<ViewGroup> getViewGroups() {
        List<ViewGroup> list = new ArrayList<>();
        list.add((ViewGroup) findViewById(R.id.control_container3));
        list.add((ViewGroup) findViewById(R.id.control_container4));
        list.add((ViewGroup) findViewById(R.id.routing_controls));
        list.add((ViewGroup) findViewById(R.id.controls_1));
        list.add((ViewGroup) findViewById(R.id.controls_2));
        return list;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    /**
     * Back first returns a focused line to the two-line view and reports the press as handled;
     * only with no line focused does it return false.
     */
    @Override
    public boolean ExitBlockTask() {
        if (focusedLine != 0) {
            setFocus(0);
            return true;
        }
        return false;
    }

    @Override
    public int getCommonControlOffset() {
        return -144;
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    /**
     * A completed user edit leaves valueChanged set until resetChanged runs after a save reply or
     * a cancelled warning.
     */
    @Override
    public void onValueChange() {
        valueChanged = true;
        valueChanging = false;
    }

    @Override
    public void setValueChanging(boolean changing) {
        valueChanging = changing;
    }

    @Override
    public void resetChanged() {
        valueChanging = false;
        valueChanged = false;
    }

    /**
     * Builds the new output word from the last device value by overlaying the button states: the
     * first button owns bits 0-1 and the second owns bits 2-3. Nothing is sent when no device
     * value has been read or when the word is unchanged.
     */
    @Override
    public void saveValue() {
        if (orgOutputValue == null)
            return;

        Short modifiedOutput = orgOutputValue;
        modifiedOutput = getModifiedValue(output12CheckBox, modifiedOutput, 0);
        modifiedOutput = getModifiedValue(output34CheckBox, modifiedOutput, 2);

        // An output counts as turned off only if its bit was set in the device value and is now
        // clear. For example, 0x0E with the first CheckBox unchecked gives 0x0C, so only output 2
        // is reported.
        boolean output2Off = (orgOutputValue & 0x02) > 0 && (modifiedOutput & 0x02) == 0;
        boolean output3Off = controllableOutput3 && (orgOutputValue & 0x04) > 0 && (modifiedOutput & 0x04) == 0;
        boolean output4Off = (orgOutputValue & 0x08) > 0 && (modifiedOutput & 0x08) == 0;

        String offOutputs = null;

        if (output2Off || output3Off || output4Off) {
            List<Integer> list = new ArrayList<>();
            if (output2Off)
                list.add(2);
            if (output3Off)
                list.add(3);
            if (output4Off)
                list.add(4);
            offOutputs = StringUtils.toHumanReadableList(list);
        }

        if (!orgOutputValue.equals(modifiedOutput)) {
            Map<String, Object> data = new HashMap<>();
            data.put("data", modifiedOutput);
            final EMSMessage message = mainActivity.createMessage(OUTPUT_CONTROL_MESSAGE + "_save", data);
            if (message != null) {
                // The save is sent only from the dialog's OK. Cancel restores the buttons from the
                // stored flags with change events disabled and clears the change flags, so the
                // view matches the device again.
                if (offOutputs != null) {
                    ActionDialog actionDialog = new ActionDialog(getContext(), "Warning",
                            String.format("Turning off output(s) %s might have consequences.", offOutputs));
                    actionDialog.setOnFinishedListener(new OnFinishedListener() {
                        @Override
                        public void OnOK(String text) {
                            saveAppId = message.getAppId();
                            mainActivity.sendMessage(message, ForwardPath.this);
                        }

                        @Override
                        public void OnCancel() {
                            saveValueChangedSupport.setEnabled(false);
                            setOutputState(output12CheckBox, null, orgOut2Enabled);
                            setOutputState(output34CheckBox, orgOut3Enabled, orgOut4Enabled);
                            saveValueChangedSupport.setEnabled(true);
                            resetChanged();
                        }
                    });
                    actionDialog.show();
                } else {
                    saveAppId = message.getAppId();
                    mainActivity.sendMessage(message, this);
                }
            }
        }
    }

    /**
     * Dispatches on the button type; a button that is neither a FourStateButton nor a CheckBox
     * leaves the word unchanged.
     */
    private Short getModifiedValue(CompoundButton compoundButton, Short origValue, int offset) {
        if (compoundButton instanceof FourStateButton) {
            return getModifiedValue(((FourStateButton) compoundButton).getState(), origValue, offset);
        } else if (compoundButton instanceof CheckBox) {
            return getModifiedValue(compoundButton.isChecked(), origValue, offset);
        }
        return origValue;
    }

    /**
     * Rewrites the two-bit field at offset from the four states: None clears both bits, FirstHalf
     * sets only the low bit, SecondHalf only the high bit, and Full both. Masking with 0xffff
     * avoids sign extension and shortValue truncates back; for example 0x02 with offset 2 and Full
     * gives 0x0E.
     */
    private Short getModifiedValue(FourStateButton.State state, Short origValue, int offset) {
        Integer modified = origValue & 0xffff;
        switch (state) {
            case None:
                modified &= ~(3 << offset);
                break;
            case FirstHalf:
                modified = (modified & ~(3 << offset)) | (1 << offset);
                break;
            case SecondHalf:
                modified = (modified & ~(3 << offset)) | (2 << offset);
                break;
            case Full:
                modified |= 3 << offset;
                break;
        }
        return modified.shortValue();
    }

    /**
     * A CheckBox controls only the high bit of its pair (2 << offset), so offset 0 toggles 0x02
     * and offset 2 toggles 0x08, matching setOutputState's use of state2.
     */
    private Short getModifiedValue(boolean checked, Short origValue, int offset) {
        Integer modified = origValue & 0xffff;
        modified = checked ? (modified | (2 << offset)) : (modified & ~(2 << offset));
        return modified.shortValue();
    }

    /**
     * Without RPD, all three RPD views are hidden. With RPD, focus 1 shows only the second path
     * line, focus 2 hides all three, and no focus shows all three; views missing from the layout
     * are skipped.
     */
    private void showRpd(boolean isRpd, int focusedLine) {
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
        } else if (focusedLine == 1) {
            if (rpdDsView != null) {
                rpdDsView.setVisibility(GONE);
            }
            if (rpdPathLine1 != null) {
                rpdPathLine1.setVisibility(GONE);
            }
            if (rpdPathLine2 != null) {
                rpdPathLine2.setVisibility(VISIBLE);
            }
        } else if (focusedLine == 2) {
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
