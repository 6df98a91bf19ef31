/*
 * Shows a four-port return path: a gain slider and an ingress switch per port, two routing views,
 * transmitter and RPD indicators, and per-port labels with the level each port gives an RPD.
 * Device values arrive as a map in getResponseReceived. It decodes the routing mode, RPD type,
 * gains, ingress modes and attenuations, then drives invalidateRpdsAndReceivers,
 * setRpdPortVisibilities and setPortToRpdValue. Tapping a gain image focuses one port line through
 * setFocus, which reweights the control containers and realigns the outputs; ExitBlockTask clears
 * that focus. The routing views and openSettings push popup fragments and then call the dialog
 * listener, so setOpenDialogListener must run before either is used.
 */
package com.selvonix.ace8android.view.special.ICON;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.IngressModeACX;
import com.selvonix.ace8android.communication.enums.RoutingMode2;
import com.selvonix.ace8android.communication.enums.RpdType;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetOldRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetSettingsFragmentICON;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.RetOePropertyTextView;
import com.selvonix.ace8android.view.routingViews.RoutingView;
import com.selvonix.ace8android.view.special.AC9x00.RoutingCombinerView;
import com.selvonix.ace8android.view.special.BaseElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturnPath extends BaseElement implements ReturnPathElement {

    private static final Logger logger = LoggerFactory.getLogger(ReturnPath.class);

    /**
     * One gain slider per port, 1 to 4; its image click toggles focus on that port's line.
     */
    private IngressSliderAdjustmentView retGain1;
    private IngressSliderAdjustmentView retGain2;
    private IngressSliderAdjustmentView retGain3;
    private IngressSliderAdjustmentView retGain4;

    /**
     * Ingress switches for ports 1 to 4; setFocus marks the one on the focused line as focused.
     */
    private IngressSelectionAdjustmentView ingressSwitch1;
    private IngressSelectionAdjustmentView ingressSwitch2;
    private IngressSelectionAdjustmentView ingressSwitch3;
    private IngressSelectionAdjustmentView ingressSwitch4;

    /**
     * Combiner graphics for ports 1+2 and 3+4; they are drawn centered with no focus and
     * uncentered while any line is focused.
     */
    private RoutingCombinerView combiner12;
    private RoutingCombinerView combiner34;

    /**
     * Both routing views open the routing options popup on click and are set to the decoded
     * routing mode.
     */
    private RoutingView routing1;
    private RoutingView routing2;

    /**
     * Labels for ports 1 to 4 on the first RPD row; setPortToRpdValue sets their text and color,
     * and setRpdPortVisibilities sets whether they show.
     */
    private TextView portToRpd_1_1;
    private TextView portToRpd_1_2;
    private TextView portToRpd_1_3;
    private TextView portToRpd_1_4;

    /**
     * Labels for ports 1 to 4 on the second RPD row; they get the same text and color as the first
     * row, and only their visibility differs.
     */
    private TextView portToRpd_2_1;
    private TextView portToRpd_2_2;
    private TextView portToRpd_2_3;
    private TextView portToRpd_2_4;

    /**
     * Per-port containers whose layout weight setFocus changes, and the last four groups
     * getViewGroups returns.
     */
    private View controls1Container;
    private View controls2Container;
    private View controls3Container;
    private View controls4Container;

    /**
     * Per-port output views whose horizontal alignment setFocus changes.
     */
    private View output1;
    private View output2;
    private View output3;
    private View output4;

    /**
     * Stays null until setOpenDialogListener is called, and both popup paths call it without a
     * null check.
     */
    private OpenDialogListener openDialogListener = null;

    /**
     * Transmitter and RPD indicators, swapped in and out by invalidateRpdsAndReceivers for the
     * reported RPD type.
     */
    private RetOePropertyTextView tx1;
    private RetOePropertyTextView rpd1;
    private RetOePropertyTextView tx2;
    private RetOePropertyTextView rpd2;

    //0 = off, 1 = first, 2 = second etc.
    private int focusedLine = 0;

    /**
     * Raw routing code from the last ROUTING value that decoded; null until then, and kept as is
     * when a later value fails to decode.
     */
    private Integer routingMode;


    /**
     * Every constructor calls setup after super. setup looks up children with findViewById and
     * calls methods on them, so those child views must exist once super returns.
     */
    public ReturnPath(Context context) {
        super(context);
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    /**
     * Caches the child views and wires the click listeners; it must run before any other method
     * here touches a field.
     */
    private void setup() {
        controls1Container = findViewById(R.id.controls_1_container);
        controls2Container = findViewById(R.id.controls_2_container);
        controls3Container = findViewById(R.id.controls_3_container);
        controls4Container = findViewById(R.id.controls_4_container);

        retGain1 = (IngressSliderAdjustmentView)findViewById(R.id.ret_gain_1);
        retGain2 = (IngressSliderAdjustmentView)findViewById(R.id.ret_gain_2);
        retGain3 = (IngressSliderAdjustmentView)findViewById(R.id.ret_gain_3);
        retGain4 = (IngressSliderAdjustmentView)findViewById(R.id.ret_gain_4);

        ingressSwitch1 = (IngressSelectionAdjustmentView) findViewById(R.id.ics1);
        ingressSwitch2 = (IngressSelectionAdjustmentView) findViewById(R.id.ics2);
        ingressSwitch3 = (IngressSelectionAdjustmentView) findViewById(R.id.ics3);
        ingressSwitch4 = (IngressSelectionAdjustmentView) findViewById(R.id.ics4);

        output1 = findViewById(R.id.output_1);
        output2 = findViewById(R.id.output_2);
        output3 = findViewById(R.id.output_3);
        output4 = findViewById(R.id.output_4);

        tx1 = (RetOePropertyTextView) findViewById(R.id.tx1_view);
        rpd1 = (RetOePropertyTextView) findViewById(R.id.rpd1_view);
        tx2 = (RetOePropertyTextView) findViewById(R.id.tx2_view);
        rpd2 = (RetOePropertyTextView) findViewById(R.id.rpd2_view);

        // Both RPD indicators start visible, and onResume then hides them until an RPD type is
        // reported.
        rpd1.setVisibility(VISIBLE);
        rpd2.setVisibility(VISIBLE);

        combiner12 = (RoutingCombinerView) findViewById(R.id.routingCombiner12);
        combiner34 = (RoutingCombinerView) findViewById(R.id.routingCombiner34);

        routing1 = (RoutingView)findViewById(R.id.routing_1);
        // The same listener serves both routing views, so either one opens an identical popup.
        routing1.setOnClickListener(onRoutingClickListener);
        routing2 = (RoutingView)findViewById(R.id.routing_2);
        routing2.setOnClickListener(onRoutingClickListener);

        retGain1.setImageClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                if(focusedLine == 0) setFocus(1);
                else if(focusedLine == 1) setFocus(0);
            }
        });

        retGain2.setImageClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                if(focusedLine == 0) setFocus(2);
                else if(focusedLine == 2) setFocus(0);
            }
        });

        retGain3.setImageClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                if(focusedLine == 0) setFocus(3);
                else if(focusedLine == 3) setFocus(0);
            }
        });

        retGain4.setImageClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                if(focusedLine == 0) setFocus(4);
                else if(focusedLine == 4) setFocus(0);
            }
        });

        portToRpd_1_1 = (TextView) findViewById(R.id.port_to_rpd_1_1);
        portToRpd_1_2 = (TextView) findViewById(R.id.port_to_rpd_1_2);
        portToRpd_1_3 = (TextView) findViewById(R.id.port_to_rpd_1_3);
        portToRpd_1_4 = (TextView) findViewById(R.id.port_to_rpd_1_4);

        portToRpd_2_1 = (TextView) findViewById(R.id.port_to_rpd_2_1);
        portToRpd_2_2 = (TextView) findViewById(R.id.port_to_rpd_2_2);
        portToRpd_2_3 = (TextView) findViewById(R.id.port_to_rpd_2_3);
        portToRpd_2_4 = (TextView) findViewById(R.id.port_to_rpd_2_4);
    }

    @Override
    public void onResume() {
        // Resets to the no-RPD layout on resume: both transmitters shown and both RPD indicators
        // hidden, until a response reports a type.
        invalidateRpdsAndReceivers(RpdType.NONE);
    }

    private void setFocus(int line) {
        // Stored first so the image click listeners and ExitBlockTask see the new state.
        focusedLine = line;

        if (line == 0) {
            ViewHelper.setWeight(controls1Container, 1);
            ViewHelper.setWeight(controls2Container, 1);
            ViewHelper.setWeight(controls3Container, 1);
            ViewHelper.setWeight(controls4Container, 1);

            retGain1.setFocus(false, true);
            retGain2.setFocus(false, true);
            retGain3.setFocus(false, true);
            retGain4.setFocus(false, true);

            ingressSwitch1.setFocus(false, true);
            ingressSwitch2.setFocus(false, true);
            ingressSwitch3.setFocus(false, true);
            ingressSwitch4.setFocus(false, true);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiner12.showDoubleCombined();
            combiner34.showDoubleCombined();

        } else if (line == 1) {
            ViewHelper.setWeight(controls1Container, 0);
            ViewHelper.setWeight(controls2Container, 1);
            ViewHelper.setWeight(controls3Container, 1);
            ViewHelper.setWeight(controls4Container, 1);

            // The two flags are opposite for the focused view, (true, false), and for every other
            // view, (false, true).
            retGain1.setFocus(true, false);
            retGain2.setFocus(false, true);
            retGain3.setFocus(false, true);
            retGain4.setFocus(false, true);

            ingressSwitch1.setFocus(true, false);
            ingressSwitch2.setFocus(false, true);
            ingressSwitch3.setFocus(false, true);
            ingressSwitch4.setFocus(false, true);

            ViewHelper.setAlignment(output1, ViewHelper.Align.RIGHT);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiner12.showDoubleCombinedUncentered();
            combiner34.showDoubleCombinedUncentered();

        } else if (line == 2) {
            ViewHelper.setWeight(controls1Container, 1);
            ViewHelper.setWeight(controls2Container, 0);
            ViewHelper.setWeight(controls3Container, 1);
            ViewHelper.setWeight(controls4Container, 1);

            retGain1.setFocus(false, true);
            retGain2.setFocus(true, false);
            retGain3.setFocus(false, true);
            retGain4.setFocus(false, true);

            ingressSwitch1.setFocus(false, true);
            ingressSwitch2.setFocus(true, false);
            ingressSwitch3.setFocus(false, true);
            ingressSwitch4.setFocus(false, true);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.RIGHT);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiner12.showDoubleCombinedUncentered();
            combiner34.showDoubleCombinedUncentered();
        } else if (line == 3) {
            ViewHelper.setWeight(controls1Container, 1);
            ViewHelper.setWeight(controls2Container, 1);
            ViewHelper.setWeight(controls3Container, 0);
            ViewHelper.setWeight(controls4Container, 1);

            retGain1.setFocus(false, true);
            retGain2.setFocus(false, true);
            retGain3.setFocus(true, false);
            retGain4.setFocus(false, true);

            ingressSwitch1.setFocus(false, true);
            ingressSwitch2.setFocus(false, true);
            ingressSwitch3.setFocus(true, false);
            ingressSwitch4.setFocus(false, true);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.LEFT);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiner12.showDoubleCombinedUncentered();
            combiner34.showDoubleCombinedUncentered();
        } else if (line == 4) {
            ViewHelper.setWeight(controls1Container, 1);
            ViewHelper.setWeight(controls2Container, 1);
            ViewHelper.setWeight(controls3Container, 1);
            ViewHelper.setWeight(controls4Container, 0);

            retGain1.setFocus(false, true);
            retGain2.setFocus(false, true);
            retGain3.setFocus(false, true);
            retGain4.setFocus(true, false);

            ingressSwitch1.setFocus(false, true);
            ingressSwitch2.setFocus(false, true);
            ingressSwitch3.setFocus(false, true);
            ingressSwitch4.setFocus(true, false);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.LEFT);

            combiner12.showDoubleCombinedUncentered();
            combiner34.showDoubleCombinedUncentered();
        }
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        List<ViewGroup> list = new ArrayList<>();
        list.add((ViewGroup) this.findViewById(R.id.transmitter_container));
        list.add((ViewGroup) this.findViewById(R.id.controls_1_container));
        list.add((ViewGroup) this.findViewById(R.id.controls_2_container));
        list.add((ViewGroup) this.findViewById(R.id.controls_3_container));
        list.add((ViewGroup) this.findViewById(R.id.controls_4_container));
        return list;
    }

    @Override
    public void setResponseReceived(Map<String, Object> data) {
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener listener) {
        openDialogListener = listener;
    }

    @Override
    public void openSettings() {
        getMainActivity().pushFragment(RetSettingsFragmentICON.class);
        openDialogListener.openingDialog();
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public boolean ExitBlockTask() {
        if (focusedLine != 0) {
            setFocus(0);
            return true;
        }
        return false;
    }

    private final OnClickListener onRoutingClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {

            // Passes the current routingMode, which is still null if no ROUTING value has decoded
            // yet.
            getMainActivity().pushFragment(RetOldRoutingOptionsFragment.newInstance(routingMode, false));
            openDialogListener.openingDialog();
        }

    };

    /**
     * Switches indicators for the reported RPD type; null leaves every view untouched. Both
     * transmitters have checkStatus called every time, but only tx2's result is used, and only for
     * DS1_US1, where tx2 turns invisible rather than gone when the check returns false. DS1_US2
     * and DS2_US2 share one branch: the rpd_us_1 icon, both RPDs shown and both transmitters
     * hidden. Any other type leaves visibility as it was after the status checks.
     */
    private void invalidateRpdsAndReceivers(RpdType rpdType){
        if(rpdType == null){
            return;
        }
        tx1.checkStatus();
        boolean tx2Status = tx2.checkStatus();

        switch (rpdType) {
            case NONE:
                rpd1.setVisibility(View.GONE);
                rpd2.setVisibility(View.GONE);
                tx1.setVisibility(View.VISIBLE);
                tx2.setVisibility(View.VISIBLE);
                break;
            case DS1_US1:
                rpd1.setIconImage(R.drawable.selvonix_rpd_us);
                rpd1.setVisibility(View.VISIBLE);
                rpd2.setVisibility(View.GONE);
                tx1.setVisibility(View.GONE);
                tx2.setVisibility(tx2Status ? View.VISIBLE : View.INVISIBLE);
                break;
            case DS1_US2:
            case DS2_US2:
                rpd1.setIconImage(R.drawable.selvonix_rpd_us_1);
                rpd1.setVisibility(View.VISIBLE);
                rpd2.setVisibility(View.VISIBLE);
                tx1.setVisibility(View.GONE);
                tx2.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Sets which port labels show. Row 1 shows for any type other than NONE, and row 2 only for
     * DS1_US2 or DS2_US2. In SEPARATE mode row 1 keeps ports 1 and 2, row 2 keeps ports 3 and 4,
     * and the other four labels are hidden. In COMBINED mode every port follows its row's flag.
     * For example, DS1_US1 with COMBINED shows ports 1 to 4 on row 1 and hides all of row 2. Other
     * modes change nothing.
     */
    private void setRpdPortVisibilities(RoutingMode2 routingMode, RpdType rpdType) {
        boolean isRpd1 = rpdType != RpdType.NONE;
        boolean isRpd2 = rpdType == RpdType.DS1_US2 || rpdType == RpdType.DS2_US2;
        int visibilityRpd1 = isRpd1 ? View.VISIBLE : View.GONE;
        int visibilityRpd2 = isRpd2 ? View.VISIBLE : View.GONE;

        switch (routingMode) {
            case SEPARATE:
                portToRpd_1_1.setVisibility(visibilityRpd1);
                portToRpd_1_2.setVisibility(visibilityRpd1);
                portToRpd_1_3.setVisibility(View.GONE);
                portToRpd_1_4.setVisibility(View.GONE);
                portToRpd_2_1.setVisibility(View.GONE);
                portToRpd_2_2.setVisibility(View.GONE);
                portToRpd_2_3.setVisibility(visibilityRpd2);
                portToRpd_2_4.setVisibility(visibilityRpd2);
            break;
            case COMBINED:
                portToRpd_1_1.setVisibility(visibilityRpd1);
                portToRpd_1_2.setVisibility(visibilityRpd1);
                portToRpd_1_3.setVisibility(visibilityRpd1);
                portToRpd_1_4.setVisibility(visibilityRpd1);
                portToRpd_2_1.setVisibility(visibilityRpd2);
                portToRpd_2_2.setVisibility(visibilityRpd2);
                portToRpd_2_3.setVisibility(visibilityRpd2);
                portToRpd_2_4.setVisibility(visibilityRpd2);
            break;
            default:
            break;
        }
    }

    /**
     * Writes one port label as "n: X dB", where X = inputGain + 5 + attenuation, rounded to a
     * whole number. LOW forces attenuation to 0. PAD and any mode other than LOW and HIGH keep the
     * attenuation they were given. HIGH writes "n: OFF" instead. Example: gain 12.4, PAD,
     * attenuation -6 gives 11.4, shown as "3: 11 dB" for port 3.
     */
    private void setPortToRpdValue(TextView textView, int portNumber, double inputGain,
            int attenuation, IngressModeACX ingressMode) {
        if(ingressMode == IngressModeACX.LOW){
            attenuation = 0;
        } else if (ingressMode == IngressModeACX.HIGH){
            attenuation = -50;
        }

        double rpdOddsValue = inputGain + 5;

        // For HIGH this sum includes -50, but it is never displayed because HIGH takes the OFF
        // branch.
        rpdOddsValue = rpdOddsValue + attenuation;
        if(ingressMode == IngressModeACX.HIGH){
            textView.setText(String.format(Locale.ENGLISH, "%d: OFF", portNumber));
        }
        else{
            // round half away from zero
            int text = 0;
            // A cast to int truncates toward zero, so each sign checks the dropped fraction by
            // itself. For 7.5 the cast gives 7 and the fraction is 0.5, so the label shows 8.
            if (rpdOddsValue > 0) {
                text = (int) rpdOddsValue;
                double decimal = rpdOddsValue - text;
                if (decimal >= 0.5)
                    text++;
            } else if (rpdOddsValue < 0) {
                // For -2.7 the cast gives -2 and the fraction is -0.7, so text drops to -3; for
                // -2.3 it stays -2.
                text = (int) rpdOddsValue;
                double decimal = rpdOddsValue + (-1) * text;
                if (decimal <= -0.5)
                    text--;
            } else {
                text = (int) rpdOddsValue;
            }
            textView.setText(String.format(Locale.ENGLISH, "%d: %d dB", portNumber, text));
        }

        // The color follows only the ingress mode: LOW gets no warning, PAD gets WARNING, and HIGH
        // or any other mode gets ERROR.
        WarningLevel warningLevel;
        if(ingressMode == IngressModeACX.LOW){
            warningLevel = WarningLevel.NO_WARNING_LEVEL;
        } else if(ingressMode == IngressModeACX.PAD){
            warningLevel = WarningLevel.WARNING;
        } else{
            warningLevel = WarningLevel.ERROR;
        }

        textView.setTextColor(getResources().getColor(warningLevel.getColor()));
    }

    @Override
    public void getResponseReceived(Map<String, Object> data){
        if (data != null) {
            String routingStr = ObjectConvertUtils.convertInstanceOfObject(data.get("ROUTING"), String.class);
            if (routingStr != null) {
                try {
                    // Integer.decode also accepts hexadecimal "0x" or "#" prefixes and treats a
                    // leading zero as octal. On failure the error is logged and the earlier
                    // routingMode and view modes stay in place.
                    routingMode = Integer.decode(routingStr);
                    routing1.setMode(routingMode);
                    routing2.setMode(routingMode);
                } catch (NumberFormatException e) {
                    logger.error("Exception while decoding routing mode ({})", routingStr, e);
                }
            }

            // Only a value that converts to an RpdType changes the indicators; otherwise the last
            // layout stays.
            RpdType rpdType = ObjectConvertUtils.convertInstanceOfObject(data.get("RPD_TYPE"), RpdType.class);
            if(rpdType != null){
                invalidateRpdsAndReceivers(rpdType);
            }

            Double gain1, gain2, gain3, gain4;
            IngressModeACX ingressMode1, ingressMode2, ingressMode3, ingressMode4;
            Integer attenuation1, attenuation2, attenuation3, attenuation4;

            gain1 = StringUtils.numberValueOf(data.get("GAIN_1"), Double.class);
            gain2 = StringUtils.numberValueOf(data.get("GAIN_2"), Double.class);
            gain3 = StringUtils.numberValueOf(data.get("GAIN_3"), Double.class);
            gain4 = StringUtils.numberValueOf(data.get("GAIN_4"), Double.class);

            ingressMode1 = ObjectConvertUtils.convertInstanceOfObject(data.get("ICS_1_MODE"), IngressModeACX.class);
            ingressMode2 = ObjectConvertUtils.convertInstanceOfObject(data.get("ICS_2_MODE"), IngressModeACX.class);
            ingressMode3 = ObjectConvertUtils.convertInstanceOfObject(data.get("ICS_3_MODE"), IngressModeACX.class);
            ingressMode4 = ObjectConvertUtils.convertInstanceOfObject(data.get("ICS_4_MODE"), IngressModeACX.class);

            attenuation1 = StringUtils.numberValueOf(data.get("ICS_1_ATT"), Integer.class);
            attenuation2 = StringUtils.numberValueOf(data.get("ICS_2_ATT"), Integer.class);
            attenuation3 = StringUtils.numberValueOf(data.get("ICS_3_ATT"), Integer.class);
            attenuation4 = StringUtils.numberValueOf(data.get("ICS_4_ATT"), Integer.class);

            // Uses routingMode as it stands after the decode above, so a failed decode falls back
            // to the previous mode.
            RoutingMode2 routingMode2 = RoutingMode2.getRoutingMode(routingMode);

            // Label visibility is refreshed only when this snapshot carries an RPD type and the
            // mode maps to a RoutingMode2; otherwise the last visibility is kept.
            if(rpdType != null && routingMode2 != null){
                setRpdPortVisibilities(routingMode2, rpdType);
            }

            // A port label is rewritten only when its gain, attenuation and ingress mode all
            // arrived. Both rows get the same text whether or not they are currently visible.
            if(gain1 != null && attenuation1 != null && ingressMode1 != null){
                setPortToRpdValue(portToRpd_1_1, 1, gain1, attenuation1, ingressMode1);
                setPortToRpdValue(portToRpd_2_1, 1, gain1, attenuation1, ingressMode1);
            }
            if(gain2 != null && attenuation2 != null && ingressMode2 != null){
                setPortToRpdValue(portToRpd_1_2, 2, gain2, attenuation2, ingressMode2);
                setPortToRpdValue(portToRpd_2_2, 2, gain2, attenuation2, ingressMode2);
            }
            if(gain3 != null && attenuation3 != null && ingressMode3 != null){
                setPortToRpdValue(portToRpd_1_3, 3, gain3, attenuation3, ingressMode3);
                setPortToRpdValue(portToRpd_2_3, 3, gain3, attenuation3, ingressMode3);
            }
            if(gain4 != null && attenuation4 != null && ingressMode4 != null){
                setPortToRpdValue(portToRpd_1_4, 4, gain4, attenuation4, ingressMode4);
                setPortToRpdValue(portToRpd_2_4, 4, gain4, attenuation4, ingressMode4);
            }
        }
    }
}
