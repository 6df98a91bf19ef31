/*
 * Shows the forward path for a 1x2 device in one of three RF layouts and keeps it in step with the
 * device by request and reply. sendMessage builds an "fp_common_1x2" message, stores its app id in
 * commonAppId and sends it with this element as receiver. messageReceived parses only the reply
 * whose id matches, updates rfMode and rpdModelType, and gathers the formatted output and gain
 * strings. If the mode or the RPD type changed, updateLayout shows the single or double RF
 * container, picks the splitter or straight sub-layout and sets the RPD icons. Only after that are
 * the strings written into the labels of the current mode.
 */
package com.selvonix.ace8android.view.special.DAN300_1x2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentDAN300_1x2;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.OutputHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.view.special.BaseElement;
import com.selvonix.ace8android.view.special.CustomSettingsElement;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForwardPath extends BaseElement implements ForwardPathElement, CustomSettingsElement, AdjustmentElement {

    private Button settingsButton;
    private TextView output1Level;
    private TextView doubleOutputLevel;
    private TextView retGainCalcSingleRf;
    private TextView retGainStraightCalcDoubleRf_1;
    private TextView retGainStraightCalcDoubleRf_2;
    private TextView retGainSplitterCalcDoubleRF_1;
    private TextView retGainSplitterCalcDoubleRF_2;
    private OpenDialogListener openDialogListener;

    private MainActivity mainActivity;

    private RelativeLayout singleRfContainer;
    private RelativeLayout doubleRfContainer;

    private RelativeLayout doubleRfSplitterContainer;
    private RelativeLayout doubleRfStraightLinesContainer;

    private ImageView singleRfRpdUs1Icon;
    private ImageView singleRfRpdUs2Icon;

    private ImageView doubleRfSplitterRpd1Icon;
    private ImageView doubleRfSplitterRpd2Icon;
    private ImageView doubleRfStraightRpd1Icon;
    private ImageView doubleRfStraightRpd2Icon;

    /**
     * A value of -1 means no request is awaited; sendMessage sets it and a matching reply resets
     * it to -1.
     */
    private int commonAppId = -1;
    /**
     * NONE and UNKNOWN are the starting values, and parsing never produces UNKNOWN. The first
     * reply carrying RF_OPERATION_MODE therefore always counts as a change and runs updateLayout.
     */
    private RPD_TYPE rpdModelType = RPD_TYPE.NONE;
    private RF_OPERATION_MODE rfMode = RF_OPERATION_MODE.UNKNOWN;

    private enum RF_OPERATION_MODE {
        UNKNOWN,
        MODE_RF_PORTS_1_MODULES_1,
        MODE_RF_PORTS_2_MODULES_1,
        MODE_RF_PORTS_2_MODULES_2
    }

    /**
     * Each constant carries an int code; codes outside the three listed ones map to NONE through
     * getType.
     */
    private enum RPD_TYPE {
        NONE(1),
        DS1_US1(2),
        DS1_US2(3),
        DS2_US2(5);

        private final int value;

        RPD_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * For example, 3 gives DS1_US2, while 1, 4 or any other unlisted code gives NONE.
         */
        public static RPD_TYPE getType(int value) {
            RPD_TYPE type;
            switch (value) {
                case 2:
                    type = DS1_US1;
                    break;
                case 3:
                    type = DS1_US2;
                    break;
                case 5:
                    type = DS2_US2;
                    break;
                default:
                    type = NONE;
                    break;
            }

            return type;
        }
    }

    /**
     * Each constructor casts the context to MainActivity, so creating this view with any other
     * Context throws ClassCastException.
     */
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


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mainActivity = (MainActivity) context;
        setup();
    }

    /**
     * Binds all labels, containers and icons for the three layouts at once; updateLayout later
     * only toggles their visibility and images.
     */
    private void setup() {
        settingsButton = (Button) findViewById(R.id.settings_button);
        output1Level = (TextView) findViewById(R.id.output1Level);
        retGainCalcSingleRf = (TextView) findViewById(R.id.single_us1_gain_value);
        retGainStraightCalcDoubleRf_1 = (TextView) findViewById(R.id.double_us1_straight_gain_value);
        retGainStraightCalcDoubleRf_2 = (TextView) findViewById(R.id.double_us2_straight_gain_value);
        retGainSplitterCalcDoubleRF_1 = (TextView) findViewById(R.id.double_us1_splitter_gain_value);
        retGainSplitterCalcDoubleRF_2 = (TextView) findViewById(R.id.double_us2_splitter_gain_value);
        singleRfContainer = (RelativeLayout) findViewById(R.id.single_rf_container);
        doubleRfContainer = (RelativeLayout) findViewById(R.id.double_rf_container);
        singleRfRpdUs1Icon = (ImageView) findViewById(R.id.rpd_us_icon);
        singleRfRpdUs2Icon = (ImageView) findViewById(R.id.rpd_us_2_icon);
        doubleOutputLevel = (TextView) findViewById(R.id.double_outputLevel);
        doubleRfSplitterContainer = (RelativeLayout) findViewById(R.id.double_rf_splitter_container);
        doubleRfSplitterRpd1Icon = (ImageView) findViewById(R.id.double_rf_splitter_module_1);
        doubleRfSplitterRpd2Icon = (ImageView) findViewById(R.id.double_rf_splitter_module_2);
        doubleRfStraightLinesContainer = (RelativeLayout) findViewById(R.id.double_rf_straight_container);
        doubleRfStraightRpd1Icon = (ImageView) findViewById(R.id.double_rf_straight_module_1);
        doubleRfStraightRpd2Icon = (ImageView) findViewById(R.id.double_rf_straight_module_2);
    }

    /**
     * Uses getMainActivity rather than the field set in the constructors. The listener is notified
     * after the fragment push and must already be set.
     */
    @Override
    public void openSettings() {
        final MainActivity mainActivity = getMainActivity();
        mainActivity.pushFragment(FwdSettingsFragmentDAN300_1x2.class);
        openDialogListener.openingDialog();
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        List<ViewGroup> viewGroups = new ArrayList<>();
        viewGroups.add((ViewGroup)findViewById(R.id.container1));
        viewGroups.add((ViewGroup)findViewById(R.id.container2));
        return viewGroups;
    }

    @Override
    public void setAdjustmentMode(ValueIndexedEnum mode) {

    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener){
        this.openDialogListener = openDialogListener;
    }

    @Override
    public void setSettingsEnabled(boolean enabled) {
        settingsButton.setEnabled(enabled);
    }

    @Override
    public void onResume() {

    }

    /**
     * When createMessage returns null nothing is sent and commonAppId keeps its earlier value, so
     * an outstanding id stays awaited.
     */
    @Override
    public void sendMessage() {
        final EMSMessage msg = mainActivity.createMessage("fp_common_1x2");
        if (msg != null) {
            commonAppId = msg.getAppId();
            mainActivity.sendMessage(msg, this);
        }
    }

    /**
     * Gathers everything the reply holds before touching the UI, so that updateLayout can switch
     * containers before any label is written.
     */
    @Override
    public void messageReceived(EMSMessage message) {
        // Replies that MessageHelper rejects change nothing, not even commonAppId.
        if  (!MessageHelper.isMessageOk(message)) {
            return;
        }

        // The flags record which values the payload carried; a message whose id does not match
        // leaves every flag false and the method then changes nothing.
        double us1GainParsed = 0;
        double us2GainParsed = 0;

        boolean modelChanged = false;
        boolean us1UpdateText = false;
        boolean us2UpdateText = false;
        boolean outputUpdateText = false;

        String edfaOutput1LevelString = "";
        String us1GainCalcString = "";
        String us2GainCalcString = "";

        // Resetting the id means a second reply with the same id no longer matches and is skipped.
        if (commonAppId == message.getAppId()) {
            commonAppId = -1;

            Map<String, Object> msgPayload = mainActivity.parseMessage(message);
            if (msgPayload != null) {
                Integer rfOperationMode = StringUtils.numberValueOf(msgPayload.get("RF_OPERATION_MODE"), Integer.class);
                if (rfOperationMode != null) {
                    // Codes other than 111, 112 and 122 fall back to the single-port,
                    // single-module mode; for example, 121 gives MODE_RF_PORTS_1_MODULES_1.
                    RF_OPERATION_MODE newValue = RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1;
                    if (rfOperationMode == 111) {
                        newValue = RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1;
                    } else if (rfOperationMode == 112) {
                        newValue = RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_1;
                    } else if (rfOperationMode == 122) {
                        newValue = RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_2;
                    }

                    if (newValue != rfMode) {
                        modelChanged = true;
                    }

                    rfMode = newValue;
                }

                Integer output = StringUtils.numberValueOf(msgPayload.get("OUTPUT"), Integer.class);
                if (output != null) {
                    // When output index 2 is enabled, the level is shown 4 dB lower.
                    boolean edfaA = OutputHelper.isOutputEnabled(output, 2);

                    Double edfaOutput1Level = StringUtils.numberValueOf(msgPayload.get("OUTPUT_LEVEL"), Double.class);
                    if (edfaOutput1Level != null) {
                        if (edfaA) {
                            // For example, OUTPUT_LEVEL 40.0 with the flag set becomes "36.0 dBμV"
                            // before localization.
                            edfaOutput1Level -= 4;
                        }
                        String outStringLevels = String.format(Constants.LOCALE, "%.1f dB\u03bcV", edfaOutput1Level);
                        String localizedOutput1 = UnitLocalization.DBUV.localize(outStringLevels, true);
                        edfaOutput1LevelString = localizedOutput1;
                        outputUpdateText = true;
                    }
                }

                // Gains are formatted to one decimal, so 12.34 becomes "12.3 dB". Each gain is
                // shown only if its key is present.
                Double us1Gain = StringUtils.numberValueOf(msgPayload.get("US1_GAIN_VALUE"), Double.class);
                if (us1Gain != null) {
                    us1GainParsed = us1Gain;
                    us1GainCalcString = String.format(Constants.LOCALE, "%.1f dB", us1GainParsed);
                    us1UpdateText = true;
                }

                Double us2Gain = StringUtils.numberValueOf(msgPayload.get("US2_GAIN_VALUE"), Double.class);
                if (us2Gain != null) {
                    us2GainParsed = us2Gain;
                    us2GainCalcString = String.format(Constants.LOCALE, "%.1f dB", us2GainParsed);
                    us2UpdateText = true;
                }

                // The RPD type is stored even when it is unchanged; only a change marks the layout
                // for rebuilding.
                Integer rpdType = StringUtils.numberValueOf(msgPayload.get("RPD_TYPE"), Integer.class);
                if (rpdType != null) {
                    RPD_TYPE type = RPD_TYPE.getType(rpdType);
                    if (rpdModelType != type) {
                        modelChanged = true;
                    }

                    rpdModelType = type;
                }
            }
        }

        // Runs before the label writes so that the container for the new mode is visible when its
        // labels are filled.
        if (modelChanged) {
            updateLayout();
        }

        // Only the single-port mode uses output1Level. Every other mode, including UNKNOWN before
        // any mode has arrived, writes doubleOutputLevel.
        if (outputUpdateText) {
            if (rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1) {
                output1Level.setText(edfaOutput1LevelString);
            } else {
                doubleOutputLevel.setText(edfaOutput1LevelString);
            }
        }

        // The gain lands in the US1 label of whichever layout is current; in UNKNOWN mode no case
        // matches and nothing is written.
        if (us1UpdateText) {
            switch (rfMode) {
                case MODE_RF_PORTS_1_MODULES_1:
                    retGainCalcSingleRf.setText(us1GainCalcString);
                    break;
                case MODE_RF_PORTS_2_MODULES_1:
                    retGainSplitterCalcDoubleRF_1.setText(us1GainCalcString);
                    break;
                case MODE_RF_PORTS_2_MODULES_2:
                    retGainStraightCalcDoubleRf_1.setText(us1GainCalcString);
                    break;
            }
        }

        // US2 has a label only in the two-port modes, so in single-port or UNKNOWN mode the parsed
        // US2 gain is dropped.
        if (us2UpdateText) {
            switch (rfMode) {
                case MODE_RF_PORTS_2_MODULES_1:
                    retGainSplitterCalcDoubleRF_2.setText(us2GainCalcString);
                    break;
                case MODE_RF_PORTS_2_MODULES_2:
                    retGainStraightCalcDoubleRf_2.setText(us2GainCalcString);
                    break;
            }
        }
    }

    /**
     * Chooses containers from rfMode and icons from rpdModelType; when rfMode is UNKNOWN neither
     * branch runs and the layout is left as it is. Visibility is set only when it differs from the
     * wanted state.
     */
    private void updateLayout() {
        if (rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1) {
            if (doubleRfContainer.getVisibility() != View.GONE) {
                doubleRfContainer.setVisibility(View.GONE);
            }

            if (singleRfContainer.getVisibility() != View.VISIBLE) {
                singleRfContainer.setVisibility(View.VISIBLE);
            }

            // One upstream icon for DS1_US1. Both icons for DS1_US2 and DS2_US2, with the first
            // switched to its numbered image. No icon for NONE.
            if (rpdModelType == RPD_TYPE.DS1_US1) {
                singleRfRpdUs1Icon.setImageResource(R.drawable.selvonix_rpd_us);
                if (singleRfRpdUs1Icon.getVisibility() != View.VISIBLE) {
                    singleRfRpdUs1Icon.setVisibility(View.VISIBLE);
                }

                singleRfRpdUs2Icon.setVisibility(View.GONE);
            } else if (rpdModelType == RPD_TYPE.DS1_US2 || rpdModelType == RPD_TYPE.DS2_US2) {
                singleRfRpdUs1Icon.setImageResource(R.drawable.selvonix_rpd_us_1);
                if (singleRfRpdUs1Icon.getVisibility() != View.VISIBLE) {
                    singleRfRpdUs1Icon.setVisibility(View.VISIBLE);
                }

                singleRfRpdUs2Icon.setVisibility(View.VISIBLE);
            } else {
                singleRfRpdUs1Icon.setVisibility(View.GONE);
                singleRfRpdUs2Icon.setVisibility(View.GONE);
            }
        } else if (rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_1 || rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_2) {
            if (singleRfContainer.getVisibility() != View.GONE) {
                singleRfContainer.setVisibility(View.GONE);
            }

            if (doubleRfContainer.getVisibility() != View.VISIBLE) {
                doubleRfContainer.setVisibility(View.VISIBLE);
            }

            // Two ports with one module use the splitter sub-layout; two modules use the
            // straight-lines one. The other sub-layout is always hidden.
            if (rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_1) {
                if (doubleRfStraightLinesContainer.getVisibility() != View.GONE) {
                    doubleRfStraightLinesContainer.setVisibility(View.GONE);
                }

                if (doubleRfSplitterContainer.getVisibility() != View.VISIBLE) {
                    doubleRfSplitterContainer.setVisibility(View.VISIBLE);
                }

                // Same icon rules as the single-port case, applied to the splitter icons.
                if (rpdModelType == RPD_TYPE.DS1_US1) {
                    doubleRfSplitterRpd2Icon.setVisibility(View.GONE);
                    doubleRfSplitterRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us);
                    if (doubleRfSplitterRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfSplitterRpd1Icon.setVisibility(View.VISIBLE);
                    }
                } else if (rpdModelType == RPD_TYPE.DS1_US2 || rpdModelType == RPD_TYPE.DS2_US2) {
                    doubleRfSplitterRpd2Icon.setVisibility(View.VISIBLE);
                    doubleRfSplitterRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us_1);
                    if (doubleRfSplitterRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfSplitterRpd1Icon.setVisibility(View.VISIBLE);
                    }
                } else {
                    doubleRfSplitterRpd1Icon.setVisibility(View.GONE);
                    doubleRfSplitterRpd2Icon.setVisibility(View.GONE);
                }
            } else {
                if (doubleRfSplitterContainer.getVisibility() != View.GONE) {
                    doubleRfSplitterContainer.setVisibility(View.GONE);
                }

                if (doubleRfStraightLinesContainer.getVisibility() != View.VISIBLE) {
                    doubleRfStraightLinesContainer.setVisibility(View.VISIBLE);
                }

                if (rpdModelType == RPD_TYPE.DS1_US1) {
                    doubleRfStraightRpd2Icon.setVisibility(View.GONE);
                    doubleRfStraightRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us);
                    if (doubleRfStraightRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfStraightRpd1Icon.setVisibility(View.VISIBLE);
                    }
                } else if (rpdModelType == RPD_TYPE.DS1_US2 || rpdModelType == RPD_TYPE.DS2_US2) {
                    doubleRfStraightRpd2Icon.setVisibility(View.VISIBLE);
                    doubleRfStraightRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us_1);
                    if (doubleRfStraightRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfStraightRpd1Icon.setVisibility(View.VISIBLE);
                    }
                } else {
                    doubleRfStraightRpd1Icon.setVisibility(View.GONE);
                    doubleRfStraightRpd2Icon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns a constant false, as does ExitBlockTask below; neither reads any state of this
     * element.
     */
    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public int getCommonControlOffset() {
        return 0;
    }

    /**
     * Left empty; this element sends no values of its own to save.
     */
    @Override
    public void saveValue() {

    }

    /**
     * The initializer runs during construction, before the constructor body assigns mainActivity,
     * so this object already exists when a listener is set.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    /**
     * Only forwards the listener to the support object, which was created with this element as its
     * source.
     */
    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener((listener));
    }

    /**
     * Left empty, as are resetChanged and setValueChanging below; no field in this class tracks a
     * pending change.
     */
    @Override
    public void onValueChange() {

    }

    @Override
    public void resetChanged() {

    }

    @Override
    public void setValueChanging(boolean changing) {

    }
}
