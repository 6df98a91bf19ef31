/*
 * Shows a forward-path panel whose layout switches between a single-RF variant and a double-RF
 * variant (splitter or straight lines), and fills in an output level and up to two gain values
 * from device replies. sendMessage builds an "fp_common_1x2" request and remembers its app id.
 * messageReceived accepts only the reply carrying that id, parses it into a map, updates rfMode,
 * the text fields and rpdModelType, and calls updateLayout only when the mode or model type
 * changed. rfMode and rpdModelType persist between replies, so each reply's texts are routed by
 * the mode from that reply or an earlier one.
 */
package com.selvonix.ace8android.view.special.DAN3;

import android.content.Context;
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
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentDAN3;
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

public class ForwardPath extends BaseElement implements ForwardPathElement,
        CustomSettingsElement, AdjustmentElement {

    /**
     * Maps the numeric RPD_TYPE field of a reply to a model variant. The constructor values 1, 2,
     * 3 and 5 match the numbers getType recognises, except that getType sends 1 and every unknown
     * number alike to NONE.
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
            return value;
        }

        /**
         * Any number other than 2, 3 or 5 yields NONE, including 1, 4 and negative values, and
         * updateLayout then hides the model icons. Example: 5 gives DS2_US2, 4 gives NONE.
         */
        public static RPD_TYPE getType(int value) {
            switch (value) {
                case 2:
                    return DS1_US1;
                case 3:
                    return DS1_US2;
                case 5:
                    return DS2_US2;
                default:
                    return NONE;
            }
        }
    }

    /**
     * Layout variant decoded from the reply's RF_OPERATION_MODE field. UNKNOWN is only the
     * starting state: once any reply carries that field, messageReceived never sets UNKNOWN again,
     * because unmatched numbers fall back to the single-port variant.
     */
    private enum RF_OPERATION_MODE {
        UNKNOWN,
        MODE_RF_PORTS_1_MODULES_1,
        MODE_RF_PORTS_2_MODULES_1,
        MODE_RF_PORTS_2_MODULES_2,

    }

    private Button settingsButton;
    private TextView output1Level;
    private TextView retGainCalcSingleRf;
    private TextView retGainSplitterCalcDoubleRF_1;
    private TextView retGainSplitterCalcDoubleRF_2;
    private TextView retGainStraightCalcDoubleRf_1;
    private TextView retGainStraightCalcDoubleRf_2;
    private RelativeLayout singleRfContainer;
    private RelativeLayout doubleRfContainer;
    private ImageView singleRfRpdUs1Icon;
    private ImageView singleRfRpdUs2Icon;
    private TextView doubleOutputLevel;
    private RelativeLayout doubleRfSplitterContainer;
    private ImageView doubleRfSplitterRpd1Icon;
    private ImageView doubleRfSplitterRpd2Icon;
    private RelativeLayout doubleRfStraightLinesContainer;
    private ImageView doubleRfStraightRpd1Icon;
    private ImageView doubleRfStraightRpd2Icon;

    /**
     * Holds the listener passed to setSaveValueChangedListener; saveValue and onValueChange in
     * this class have empty bodies.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    private MainActivity mainActivity;
    private OpenDialogListener openDialogListener;
    /**
     * App id of the outstanding fp_common_1x2 request, or -1 when none is pending; a reply is
     * processed only if its app id equals this value.
     */
    private int commonAppId = -1;
    /**
     * Last model type and RF mode decoded from replies. Both survive across replies and are
     * compared with each new value to decide whether updateLayout must run.
     */
    private RPD_TYPE rpdModelType = RPD_TYPE.NONE;
    private RF_OPERATION_MODE rfMode = RF_OPERATION_MODE.UNKNOWN;

    /**
     * Each constructor casts the context to MainActivity, so the view must be created with a
     * MainActivity context or the cast throws ClassCastException. Each then runs setup to cache
     * the child views.
     */
    public ForwardPath(Context context) {
        super(context);
        this.mainActivity = (MainActivity) context;
        this.setup();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mainActivity = (MainActivity) context;
        this.setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mainActivity = (MainActivity) context;
        this.setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mainActivity = (MainActivity) context;
        this.setup();
    }


    /**
     * Looks up child views by id once and keeps them in fields, so later updates reuse the
     * references instead of searching the view tree again.
     */
    private void setup(){

        this.settingsButton = (Button) findViewById(R.id.settings_button);
        this.output1Level = (TextView) findViewById(R.id.output1Level);
        this.retGainCalcSingleRf = (TextView) findViewById(R.id.single_us1_gain_value);

        //retGain texts
        this.retGainStraightCalcDoubleRf_1 = (TextView) findViewById(R.id.double_us1_straight_gain_value);
        this.retGainStraightCalcDoubleRf_2 = (TextView) findViewById(R.id.double_us2_straight_gain_value);
        this.retGainSplitterCalcDoubleRF_1 = (TextView) findViewById(R.id.double_us1_splitter_gain_value);
        this.retGainSplitterCalcDoubleRF_2 = (TextView) findViewById(R.id.double_us2_splitter_gain_value);

        //top level layout
        this.singleRfContainer = (RelativeLayout) findViewById(R.id.single_rf_container);
        this.doubleRfContainer = (RelativeLayout) findViewById(R.id.double_rf_container);

        //single rf layout
        this.singleRfRpdUs1Icon = (ImageView) findViewById(R.id.rpd_us_icon);
        this.singleRfRpdUs2Icon = (ImageView) findViewById(R.id.rpd_us_2_icon);

        //double rf layout
        this.doubleOutputLevel = (TextView) findViewById(R.id.double_outputLevel);
        this.doubleRfSplitterContainer = (RelativeLayout) findViewById(R.id.double_rf_splitter_container);
        this.doubleRfSplitterRpd1Icon = (ImageView) findViewById(R.id.double_rf_splitter_module_1);
        this.doubleRfSplitterRpd2Icon = (ImageView) findViewById(R.id.double_rf_splitter_module_2);

        this.doubleRfStraightLinesContainer = (RelativeLayout) findViewById(R.id.double_rf_straight_container);
        this.doubleRfStraightRpd1Icon = (ImageView) findViewById(R.id.double_rf_straight_module_1);
        this.doubleRfStraightRpd2Icon = (ImageView) findViewById(R.id.double_rf_straight_module_2);
    }

    @Override
    public void openSettings() {
        // Pushes the settings fragment, then notifies the listener. setOpenDialogListener must
        // have been called first, because openDialogListener starts out null.
        getMainActivity().pushFragment(FwdSettingsFragmentDAN3.class);
        openDialogListener.openingDialog();
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        // Builds a new list on each call, holding container1 and container2 in that order, found
        // by id at call time.
        List<ViewGroup> groups = new ArrayList<>();
        groups.add((ViewGroup) findViewById(R.id.container1));
        groups.add((ViewGroup) findViewById(R.id.container2));
        return groups;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;
    }

    @Override
    public void setSettingsEnabled(boolean state) {
        settingsButton.setEnabled(state);
    }

    @Override
    public int getCommonControlOffset() {
        return 0;
    }

    @Override
    public void onResume() {

    }

    /**
     * These adjustment callbacks are empty; this panel only displays values read from replies.
     */
    @Override
    public void setAdjustmentMode(ValueIndexedEnum adjustmentMode) {

    }

    @Override
    public void setValueChanging(boolean changing) {

    }

    @Override
    public void resetChanged() {

    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public void sendMessage() {
        // If createMessage returns null, nothing is sent and commonAppId keeps its previous value,
        // so a reply to an earlier request that is still pending can still be matched.
        EMSMessage message = mainActivity.createMessage("fp_common_1x2");

        if(message != null) {
            // The id is stored before sending so that messageReceived can recognise the reply to
            // this request.
            commonAppId = message.getAppId();
            mainActivity.sendMessage(message, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Replies that fail isMessageOk are ignored entirely, including any layout update.
        if (MessageHelper.isMessageOk(message)) {
            Double gainValue1 = null;
            Double gainValue2 = null;
            boolean layoutChanged = false;

            // Replies to other requests skip parsing; layoutChanged stays false, so the layout is
            // left alone.
            if (commonAppId == message.getAppId()) {

                // Resetting to -1 lets only the first matching reply through; a repeat with the
                // same id is ignored until sendMessage stores a new id.
                commonAppId = -1;
                Map<String, Object> dataMap = mainActivity.parseMessage(message);

                if (dataMap != null) {
                    //RF operation mode
                    Integer numericOperationMode = StringUtils.numberValueOf(dataMap.get("RF_OPERATION_MODE"), Integer.class);
                    // 111 gives the single-port mode explicitly, 112 gives PORTS_2_MODULES_1 and
                    // 122 gives PORTS_2_MODULES_2. Any other number, for example 121, falls back
                    // to the single-port default set below. A null value leaves rfMode unchanged.
                    if(numericOperationMode != null) {
                        RF_OPERATION_MODE newOperationMode = RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1;
                        if(numericOperationMode == 111) {
                            newOperationMode = RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1;
                        }
                        else if(numericOperationMode == 112) {
                            newOperationMode = RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_1;
                        }
                        else if(numericOperationMode == 122) {
                            newOperationMode = RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_2;
                        }
                        // The mode is decoded before any text is written because the output and
                        // gain fields below are routed by rfMode. The first decoded mode always
                        // differs from UNKNOWN and so marks the layout as changed.
                        layoutChanged = (newOperationMode != rfMode);
                        rfMode = newOperationMode;
                    }

                    //Output and conversion to dBmuV
                    Integer outputs = StringUtils.numberValueOf(dataMap.get("OUTPUT"), Integer.class);
                    // The level is shown only when both OUTPUT and OUTPUT_LEVEL yield numbers.
                    if (outputs != null) {
                        boolean valueIsAgcOriented = OutputHelper.isOutputEnabled(outputs, 2);
                        Double power = StringUtils.numberValueOf(dataMap.get("OUTPUT_LEVEL"), Double.class);
                        if (power != null) {
                            double powerValue;
                            // When isOutputEnabled(outputs, 2) is true, the shown level is 4.0
                            // lower than reported. Example: OUTPUT_LEVEL 60.0 with the flag set
                            // gives 56.0, formatted with one decimal in Constants.LOCALE as "56.0
                            // dBμV" and then passed through the DBUV localization.
                            if (valueIsAgcOriented) {
                                powerValue = power - 4.0;
                            }
                            else {
                                powerValue = power;
                            }
                            String powerString = String.format(Constants.LOCALE, "%.1f dB\u03bcV", powerValue);
                            powerString = UnitLocalization.DBUV.localize(powerString, true);

                            // Every mode other than the single-port one writes to the double-RF
                            // output field, including UNKNOWN before any mode has arrived.
                            if(rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1) {
                                output1Level.setText(powerString);
                            }
                            else {
                                doubleOutputLevel.setText(powerString);
                            }
                        }
                    }

                    //Ret gain
                    gainValue1 = StringUtils.numberValueOf(dataMap.get("US1_GAIN_VALUE"), Double.class);
                    if (gainValue1 != null) {
                        String gain = String.format(Constants.LOCALE, "%.1f dB", gainValue1);
                        // The US1 gain goes to the field of the current layout variant; while
                        // rfMode is UNKNOWN the value is formatted but not shown. Example: 12.345
                        // is shown as "12.3 dB".
                        switch (rfMode) {
                            case MODE_RF_PORTS_1_MODULES_1:
                                retGainCalcSingleRf.setText(gain);
                                break;
                            case MODE_RF_PORTS_2_MODULES_1:
                                retGainSplitterCalcDoubleRF_1.setText(gain);
                                break;
                            case MODE_RF_PORTS_2_MODULES_2:
                                retGainStraightCalcDoubleRf_1.setText(gain);
                                break;
                            default:
                                break;
                        }
                    }

                    gainValue2 = StringUtils.numberValueOf(dataMap.get("US2_GAIN_VALUE"), Double.class);
                    if (gainValue2 != null) {
                        String gain = String.format(Constants.LOCALE, "%.1f dB", gainValue2);
                        // The single-port layout has no field for the US2 gain, so it is shown
                        // only in the two double-RF variants.
                        switch (rfMode) {
                            case MODE_RF_PORTS_2_MODULES_1:
                                retGainSplitterCalcDoubleRF_2.setText(gain);
                                break;
                            case MODE_RF_PORTS_2_MODULES_2:
                                retGainStraightCalcDoubleRf_2.setText(gain);
                                break;
                            default:
                                break;
                        }
                    }

                    //Model type
                    Integer rpdType = StringUtils.numberValueOf(dataMap.get("RPD_TYPE"), Integer.class);
                    if(rpdType != null) {
                        RPD_TYPE newRpdType = RPD_TYPE.getType(rpdType);
                        // The result is ORed with the mode result so that a change in either value
                        // triggers a single updateLayout call.
                        layoutChanged = layoutChanged || (rpdModelType != newRpdType);
                        rpdModelType = newRpdType;
                    }
                }
            }

            // updateLayout runs only on a change, so the view state it sets is kept across replies
            // that repeat the same mode and type.
            if(layoutChanged) {
                updateLayout();
            }
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener saveValueChangedListener) {
        saveValueChangedSupport.setListener(saveValueChangedListener);
    }

    /**
     * saveValue and onValueChange are empty; nothing in this class writes values back to the
     * device.
     */
    @Override
    public void saveValue() {

    }

    @Override
    public void onValueChange() {

    }

    /**
     * Shows one of the two top-level containers for the current rfMode and, inside the double-RF
     * container, one of the splitter and straight containers, hiding the other; then sets the
     * model icons. While rfMode is UNKNOWN, no view is touched. Container visibility is set only
     * where it differs from the target, while the second icons are set without that check.
     */
    private void updateLayout() {
        //setup layout to correct variant
        //single rf
        if (rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_1_MODULES_1) {
            //show simplified single rf layout
            if (doubleRfContainer.getVisibility() != View.GONE) {
                doubleRfContainer.setVisibility(View.GONE);
            }

            if (singleRfContainer.getVisibility() != View.VISIBLE) {
                singleRfContainer.setVisibility(View.VISIBLE);
            }

            // DS1_US1 shows only the first icon with one image. DS1_US2 and DS2_US2 show both
            // icons and give the first icon a different image. NONE hides both icons.
            if (rpdModelType == RPD_TYPE.DS1_US1) {
                //single us module
                singleRfRpdUs1Icon.setImageResource(R.drawable.selvonix_rpd_us);
                if (singleRfRpdUs1Icon.getVisibility() != View.VISIBLE) {
                    singleRfRpdUs1Icon.setVisibility(View.VISIBLE);
                }

                singleRfRpdUs2Icon.setVisibility(View.GONE);
            }
            else if (rpdModelType == RPD_TYPE.DS1_US2 || rpdModelType == RPD_TYPE.DS2_US2) {
                //dual us module
                singleRfRpdUs1Icon.setImageResource(R.drawable.selvonix_rpd_us_1);
                if (singleRfRpdUs1Icon.getVisibility() != View.VISIBLE) {
                    singleRfRpdUs1Icon.setVisibility(View.VISIBLE);
                }

                singleRfRpdUs2Icon.setVisibility(View.VISIBLE);
            }
            else {
                singleRfRpdUs1Icon.setVisibility(View.GONE);
                singleRfRpdUs2Icon.setVisibility(View.GONE);
            }

        }
        else if (rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_1 || rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_2) {
            //double rf
            if (singleRfContainer.getVisibility() != View.GONE) {
                singleRfContainer.setVisibility(View.GONE);
            }

            if (doubleRfContainer.getVisibility() != View.VISIBLE) {
                doubleRfContainer.setVisibility(View.VISIBLE);
            }

            // PORTS_2_MODULES_1 uses the splitter drawing and PORTS_2_MODULES_2 the straight-lines
            // drawing; the other container is hidden so that only one of them is visible.
            if (rfMode == RF_OPERATION_MODE.MODE_RF_PORTS_2_MODULES_1) {
                //rf splitter
                if (doubleRfStraightLinesContainer.getVisibility() != View.GONE) {
                    doubleRfStraightLinesContainer.setVisibility(View.GONE);
                }

                if (doubleRfSplitterContainer.getVisibility() != View.VISIBLE) {
                    doubleRfSplitterContainer.setVisibility(View.VISIBLE);
                }

                // Same icon rules as the single-RF layout, applied to the splitter icons.
                if (rpdModelType == RPD_TYPE.DS1_US1) {
                    //single us
                    doubleRfSplitterRpd2Icon.setVisibility(View.GONE);

                    doubleRfSplitterRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us);
                    if (doubleRfSplitterRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfSplitterRpd1Icon.setVisibility(View.VISIBLE);
                    }
                }
                else if (rpdModelType == RPD_TYPE.DS1_US2 || rpdModelType == RPD_TYPE.DS2_US2) {
                    //dual us module
                    doubleRfSplitterRpd2Icon.setVisibility(View.VISIBLE);

                    doubleRfSplitterRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us_1);
                    if (doubleRfSplitterRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfSplitterRpd1Icon.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    doubleRfSplitterRpd2Icon.setVisibility(View.GONE);
                    doubleRfSplitterRpd1Icon.setVisibility(View.GONE);
                }

            }
            else {
                //straight lines
                if (doubleRfSplitterContainer.getVisibility() != View.GONE) {
                    doubleRfSplitterContainer.setVisibility(View.GONE);
                }

                if (doubleRfStraightLinesContainer.getVisibility() != View.VISIBLE) {
                    doubleRfStraightLinesContainer.setVisibility(View.VISIBLE);
                }

                // Same icon rules again, applied to the straight-lines icons.
                if (rpdModelType == RPD_TYPE.DS1_US1) {
                    //single us
                    doubleRfStraightRpd2Icon.setVisibility(View.GONE);

                    doubleRfStraightRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us);
                    if (doubleRfStraightRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfStraightRpd1Icon.setVisibility(View.VISIBLE);
                    }
                }
                else if (rpdModelType == RPD_TYPE.DS1_US2 || rpdModelType == RPD_TYPE.DS2_US2) {
                    //dual us module
                    doubleRfStraightRpd2Icon.setVisibility(View.VISIBLE);

                    doubleRfStraightRpd1Icon.setImageResource(R.drawable.selvonix_rpd_us_1);
                    if (doubleRfStraightRpd1Icon.getVisibility() != View.VISIBLE) {
                        doubleRfStraightRpd1Icon.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    doubleRfStraightRpd2Icon.setVisibility(View.GONE);
                    doubleRfStraightRpd1Icon.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Reports false on back press, as ExitBlockTask does.
     */
    @Override
    public boolean OnBackPressExit() {
        return false;
    }
}
