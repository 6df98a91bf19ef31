/*
 * Draws a forward-path diagram with four control columns and keeps it in step with polled device
 * responses. setup looks up all the views once and shares one click listener across the eight gain
 * and slope adjusters. That listener toggles setFocus, which widens one column, collapses the rest
 * and hides the combining lines; ExitBlockTask reads the same focusedLine state to undo focus
 * before allowing an exit. responseReceived takes the polled map: the adjustment mode enables or
 * disables the gain adjusters, and the decoded routing value updates both routing views and is
 * kept for the routing options dialog. In the same pass, the RPD type and receiver flags pick
 * which receivers, RPD spinners and connecting lines show, and the OUTPUT value sets the ON/OFF
 * state of outputs 2 to 4.
 */
package com.selvonix.ace8android.view.special.ICON;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.RpdType;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentICON;
import com.selvonix.ace8android.intergration.PollingElement;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.OutputHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.StateView;
import com.selvonix.ace8android.view.fwdPathViews.FwdOePropertyTextView;
import com.selvonix.ace8android.view.fwdPathViews.SpinnerAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressOffsetAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSliderAdjustmentView;
import com.selvonix.ace8android.view.routingViews.FwdPathRoutingView;
import com.selvonix.ace8android.view.special.BaseElement;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardPath extends BaseElement implements ForwardPathElement, PollingElement{
    private static final Logger logger = LoggerFactory.getLogger(ForwardPath.class);
    /**
     * These are passed as the two flags of each adjuster's setFocus call, meaning centering while
     * focused and centering while unfocused. The plain pair and the middle-view pair hold the same
     * values (false, true), so choosing one over the other gives the same result.
     */
    private static final boolean CENTERING_WHILE_FOCUSED = false;
    private static final boolean CENTERING_WHILE_UNFOCUSED = true;
    private static final boolean CENTERING_WHILE_FOCUSED_MIDDLE_VIEW = false;
    private static final boolean CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW = true;

    /**
     * Stays null until setOpenDialogListener is called. The routing click handler and openSettings
     * both call it right after pushing a fragment, so it must be set before either can run.
     */
    private OpenDialogListener openDialogListener = null;

    /**
     * Adjusters with index n sit in controls container n. Columns 1 and 3 use slider adjusters and
     * columns 2 and 4 use offset adjusters, which is why their types alternate.
     */
    private IngressSliderAdjustmentView interstageGain1;
    private IngressOffsetAdjustmentView interstageGain2;
    private IngressSliderAdjustmentView interstageGain3;
    private IngressOffsetAdjustmentView interstageGain4;

    private IngressSliderAdjustmentView interstageSlope1;
    private IngressOffsetAdjustmentView interstageSlope2;
    private IngressSliderAdjustmentView interstageSlope3;
    private IngressOffsetAdjustmentView interstageSlope4;

    /**
     * setFocus changes these containers' layout weights to expand or collapse columns.
     */
    private View controls1Container;
    private View controls2Container;
    private View controls3Container;
    private View controls4Container;


    /**
     * Shown only while no column is focused; setFocus hides all four as soon as any column gains
     * focus.
     */
    private View combiningLine1;
    private View combiningLine2;
    private View combiningLine3;
    private View combiningLine4;
    /**
     * Only the alignment of output1 ever changes. Outputs 2 to 4 are StateViews whose ON/OFF text
     * comes from the OUTPUT value in each response.
     */
    private View output1;
    private StateView output2;
    private StateView output3;
    private StateView output4;

    /**
     * Each RPD downstream spinner has two lines that appear only when both the RPD and its
     * receiver are on. The matching txNRpdN line is the alternative path, shown, hidden or left
     * invisible by setRpdDsLineVisible.
     */
    private SpinnerAdjustmentView rpdDs1;
    private View rpdDs1Line1;
    private View rpdDs1Line2;
    private SpinnerAdjustmentView rpdDs2;
    private View rpdDs2Line1;
    private View rpdDs2Line2;
    private View tx1Rpd1Line;
    private View tx2Rpd2Line;

    /**
     * Both routing views receive the same decoded routing value and open the same options dialog.
     */
    private FwdPathRoutingView routing1;
    private FwdPathRoutingView routing2;
    private FwdOePropertyTextView receiver1;
    private FwdOePropertyTextView receiver2;

    /**
     * Holds the last ROUTING value that decoded successfully. It is null until the first one
     * arrives and is passed as-is to the routing options fragment.
     */
    private Integer routingValue;

    /**
     * 0 means no column is focused and 1 to 4 name the focused column. Only setFocus writes it.
     */
    private int focusedLine = 0;

    public ForwardPath(Context context) {
        super(context);
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setup();
    }

    /**
     * Every constructor calls this after the super constructor. The listener fields are set by
     * field initializers, which Java runs after the super constructor returns and before this
     * body, so they are non-null when attached here. The casts require the layout ids to hold
     * these view types.
     */
    private void setup() {
        controls1Container = findViewById(R.id.controls_1_container);
        controls2Container = findViewById(R.id.controls_2_container);
        controls3Container = findViewById(R.id.controls_3_container);
        controls4Container = findViewById(R.id.controls_4_container);

        interstageGain1 = (IngressSliderAdjustmentView) findViewById(R.id.interstage_gain_1);
        interstageSlope1 = (IngressSliderAdjustmentView) findViewById(R.id.interstage_slope_1);

        // All eight adjusters share one listener, which tells columns apart by comparing the
        // clicked view's identity.
        interstageGain1.setImageClickListener(onControClickListener);
        interstageSlope1.setImageClickListener(onControClickListener);

        interstageGain2 = (IngressOffsetAdjustmentView) findViewById(R.id.interstage_gain_2);
        interstageSlope2 = (IngressOffsetAdjustmentView) findViewById(R.id.interstage_slope_2);

        interstageGain2.setImageClickListener(onControClickListener);
        interstageSlope2.setImageClickListener(onControClickListener);

        interstageGain3 = (IngressSliderAdjustmentView) findViewById(R.id.interstage_gain_3);
        interstageSlope3 = (IngressSliderAdjustmentView) findViewById(R.id.interstage_slope_3);

        interstageGain3.setImageClickListener(onControClickListener);
        interstageSlope3.setImageClickListener(onControClickListener);

        interstageGain4 = (IngressOffsetAdjustmentView) findViewById(R.id.interstage_gain_4);
        interstageSlope4 = (IngressOffsetAdjustmentView) findViewById(R.id.interstage_slope_4);

        interstageGain4.setImageClickListener(onControClickListener);
        interstageSlope4.setImageClickListener(onControClickListener);

        output1 = findViewById(R.id.output_1);
        output2 = (StateView) findViewById(R.id.output_2);
        output3 = (StateView) findViewById(R.id.output_3);
        output4 = (StateView) findViewById(R.id.output_4);

        combiningLine1 = findViewById(R.id.combiningLine1);
        combiningLine2 = findViewById(R.id.combiningLine2);
        combiningLine3 = findViewById(R.id.combiningLine3);
        combiningLine4 = findViewById(R.id.combiningLine4);

        rpdDs1 = (SpinnerAdjustmentView) findViewById(R.id.rpd1_view);
        rpdDs1Line1 = findViewById(R.id.rpd_ds_1_line_1);
        rpdDs1Line2 = findViewById(R.id.rpd_ds_1_line_2);

        rpdDs2 = (SpinnerAdjustmentView) findViewById(R.id.rpd2_view);
        rpdDs2Line1 = findViewById(R.id.rpd_ds_2_line_1);
        rpdDs2Line2 = findViewById(R.id.rpd_ds_2_line_2);

        tx1Rpd1Line = findViewById(R.id.rpd1tx1Line);
        tx2Rpd2Line = findViewById(R.id.rpd2tx2Line);

        // Both spinners start visible. onResume and later responses hide them as the RPD type
        // requires.
        rpdDs1.setVisibility(View.VISIBLE);
        rpdDs2.setVisibility(View.VISIBLE);

        receiver1 = (FwdOePropertyTextView) findViewById(R.id.oe1_view);
        receiver2 = (FwdOePropertyTextView) findViewById(R.id.oe2_view);

        receiver2.setPKFCheck(true, "RX2_PKF");

        routing1 = (FwdPathRoutingView) findViewById(R.id.routing_1);
        // Both routing views open the same dialog.
        routing1.setOnClickListener(onRoutingClickListener);

        routing2 = (FwdPathRoutingView) findViewById(R.id.routing_2);
        routing2.setOnClickListener(onRoutingClickListener);
    }

    /**
     * A null type returns at once and leaves every view as it was, as does any enum value not
     * listed in the switch. The rx flags set receiver visibility only for the RPD cases; NONE
     * shows both receivers regardless.
     */
    private void invalidateRpdsAndReceivers(RpdType rpdType, boolean rx1Enabled, boolean rx2Enabled) {
        if (rpdType == null) {
            return;
        }

        switch (rpdType) {
            case DS1_US1:
            case DS1_US2:
                receiver1.setVisibility(rx1Enabled ? View.VISIBLE : View.GONE);
                rpdDs1.setVisibility(View.VISIBLE);
                // Uses a single title when only one spinner is shown and numbered titles when
                // DS2_US2 shows two.
                rpdDs1.setTitle("RPD DS");
                setRpdDsLineVisible(1, true, rx1Enabled);

                receiver2.setVisibility(rx2Enabled ? View.VISIBLE : View.GONE);
                rpdDs2.setVisibility(View.GONE);
                setRpdDsLineVisible(2, false, rx2Enabled);
                break;
            case DS2_US2:
                receiver1.setVisibility(rx1Enabled ? View.VISIBLE : View.GONE);
                rpdDs1.setTitle("RPD DS 1");
                rpdDs1.setVisibility(View.VISIBLE);
                setRpdDsLineVisible(1, true, rx1Enabled);

                receiver2.setVisibility(rx2Enabled ? View.VISIBLE : View.GONE);
                rpdDs2.setVisibility(View.VISIBLE);
                setRpdDsLineVisible(2, true, rx2Enabled);
                break;
            // Passing rx true here makes each line's case mixed (rpd off, rx on). The RPD lines
            // are therefore gone and both direct tx lines are visible.
            case NONE:
                receiver1.setVisibility(View.VISIBLE);
                rpdDs1.setVisibility(View.GONE);
                setRpdDsLineVisible(1, false, true);

                receiver2.setVisibility(View.VISIBLE);
                rpdDs2.setVisibility(View.GONE);
                setRpdDsLineVisible(2, false, true);
                break;
        }
    }

    /**
     * There are three outcomes. Both flags on shows the RPD lines and removes the tx line. Both
     * off removes the RPD lines and makes the tx line INVISIBLE, keeping its space. A mixed pair
     * removes the RPD lines and shows the tx line. Despite its name, rx1On holds the flag for
     * whichever line is given, and a line other than 1 or 2 changes nothing.
     */
    private void setRpdDsLineVisible(int line, boolean rpdOn, boolean rx1On) {
        boolean orangeLine = rpdOn && rx1On;
        boolean greyLine = !rpdOn && !rx1On;
        switch (line) {
            case 1:
                rpdDs1Line1.setVisibility(orangeLine ? View.VISIBLE : View.GONE);
                rpdDs1Line2.setVisibility(orangeLine ? View.VISIBLE : View.GONE);
                tx1Rpd1Line.setVisibility(orangeLine ? View.GONE : (greyLine ? View.INVISIBLE : View.VISIBLE));

                break;
            case 2:
                rpdDs2Line1.setVisibility(orangeLine ? View.VISIBLE : View.GONE);
                rpdDs2Line2.setVisibility(orangeLine ? View.VISIBLE : View.GONE);
                tx2Rpd2Line.setVisibility(orangeLine ? View.GONE : (greyLine ? View.INVISIBLE : View.VISIBLE));

                break;
        }

    }

    /**
     * Resets to the no-RPD layout with both receivers shown until a response carrying RPD_TYPE
     * arrives.
     */
    @Override
    public void onResume() {
        invalidateRpdsAndReceivers(RpdType.NONE, true, true);
    }

    /**
     * Stores which before touching any views, so a which outside 0 to 4 only records the value and
     * changes no views. 0 restores equal weights of 1, default centering, centered outputs and
     * visible combining lines. 1 to 4 give the chosen column weight 4 and the others 0, and pass
     * (true, false) to that column's adjusters.
     */
    private void setFocus(int which) {
        focusedLine = which;
        if (which == 0) {
            ViewHelper.setWeight(controls1Container, 1f);
            ViewHelper.setWeight(controls2Container, 1f);
            ViewHelper.setWeight(controls3Container, 1f);
            ViewHelper.setWeight(controls4Container, 1f);

            interstageGain1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageGain2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageGain3.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageGain4.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);

            interstageSlope1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageSlope2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageSlope3.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageSlope4.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiningLine1.setVisibility(View.VISIBLE);
            combiningLine2.setVisibility(View.VISIBLE);
            combiningLine3.setVisibility(View.VISIBLE);
            combiningLine4.setVisibility(View.VISIBLE);
        } else if (which == 1) {
            // Example: focusing column 1 sets weights 4, 0, 0, 0, so container 1 gets all the
            // weighted space and the other three get none.
            ViewHelper.setWeight(controls1Container, 4f);
            ViewHelper.setWeight(controls2Container, 0f);
            ViewHelper.setWeight(controls3Container, 0f);
            ViewHelper.setWeight(controls4Container, 0f);

            interstageGain1.setFocus(true, false);
            interstageGain2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageGain3.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageGain4.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);

            interstageSlope1.setFocus(true, false);
            interstageSlope2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageSlope3.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageSlope4.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);

            // The focused column's output is aligned RIGHT for columns 1 and 2 and LEFT for
            // columns 3 and 4; the other outputs stay centered.
            ViewHelper.setAlignment(output1, ViewHelper.Align.RIGHT);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiningLine1.setVisibility(View.GONE);
            combiningLine2.setVisibility(View.GONE);
            combiningLine3.setVisibility(View.GONE);
            combiningLine4.setVisibility(View.GONE);
        } else if (which == 2) {
            ViewHelper.setWeight(controls1Container, 0f);
            ViewHelper.setWeight(controls2Container, 4f);
            ViewHelper.setWeight(controls3Container, 0f);
            ViewHelper.setWeight(controls4Container, 0f);

            interstageGain1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageGain2.setFocus(true, false);
            interstageGain3.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageGain4.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);

            interstageSlope1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageSlope2.setFocus(true, false);
            interstageSlope3.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageSlope4.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.RIGHT);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiningLine1.setVisibility(View.GONE);
            combiningLine2.setVisibility(View.GONE);
            combiningLine3.setVisibility(View.GONE);
            combiningLine4.setVisibility(View.GONE);
        } else if (which == 3) {
            ViewHelper.setWeight(controls1Container, 0f);
            ViewHelper.setWeight(controls2Container, 0f);
            ViewHelper.setWeight(controls3Container, 4f);
            ViewHelper.setWeight(controls4Container, 0f);

            interstageGain1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageGain2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageGain3.setFocus(true, false);
            interstageGain4.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);

            interstageSlope1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageSlope2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageSlope3.setFocus(true, false);
            interstageSlope4.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.LEFT);
            ViewHelper.setAlignment(output4, ViewHelper.Align.CENTER_HORIZONTAL);

            combiningLine1.setVisibility(View.GONE);
            combiningLine2.setVisibility(View.GONE);
            combiningLine3.setVisibility(View.GONE);
            combiningLine4.setVisibility(View.GONE);
        } else if (which == 4) {
            ViewHelper.setWeight(controls1Container, 0f);
            ViewHelper.setWeight(controls2Container, 0f);
            ViewHelper.setWeight(controls3Container, 0f);
            ViewHelper.setWeight(controls4Container, 4f);

            interstageGain1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageGain2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageGain3.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageGain4.setFocus(true, false);

            interstageSlope1.setFocus(CENTERING_WHILE_FOCUSED, CENTERING_WHILE_UNFOCUSED);
            interstageSlope2.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageSlope3.setFocus(CENTERING_WHILE_FOCUSED_MIDDLE_VIEW, CENTERING_WHILE_UNFOCUSED_MIDDLE_VIEW);
            interstageSlope4.setFocus(true, false);

            ViewHelper.setAlignment(output1, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output2, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output3, ViewHelper.Align.CENTER_HORIZONTAL);
            ViewHelper.setAlignment(output4, ViewHelper.Align.LEFT);

            combiningLine1.setVisibility(View.GONE);
            combiningLine2.setVisibility(View.GONE);
            combiningLine3.setVisibility(View.GONE);
            combiningLine4.setVisibility(View.GONE);
        }
    }

    /**
     * Opens routing options with the current routingValue, which may still be null if no valid
     * ROUTING has arrived yet, and then reports the dialog to the listener.
     */
    private final OnClickListener onRoutingClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            getMainActivity().pushFragment(FwdRoutingOptionsFragment.newInstance(routingValue));
            openDialogListener.openingDialog();
        }
    };

    /**
     * Toggles focus on the clicked adjuster's column. Example: with nothing focused, tapping slope
     * 2 focuses column 2; tapping gain 2 then returns to 0; tapping gain 3 while column 2 is
     * focused switches straight to column 3.
     */
    private final OnClickListener onControClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == interstageGain1 || v == interstageSlope1) {
                if (focusedLine == 1) {
                    setFocus(0);
                } else {
                    setFocus(1);
                }
            }
            if (v == interstageGain2 || v == interstageSlope2) {
                if (focusedLine == 2) {
                    setFocus(0);
                } else {
                    setFocus(2);
                }
            }
            if (v == interstageGain3 || v == interstageSlope3) {
                if (focusedLine == 3) {
                    setFocus(0);
                } else {
                    setFocus(3);
                }
            }
            if (v == interstageGain4 || v == interstageSlope4) {
                if (focusedLine == 4) {
                    setFocus(0);
                } else {
                    setFocus(4);
                }
            }
        }
    };

    /**
     * Builds a new list on each call with seven entries in fixed order: three receiver containers,
     * then control containers 1 to 4. An id missing from the layout adds a null entry, because
     * findViewById returns null.
     */
    @Override
    public List<ViewGroup> getViewGroups() {
        List<ViewGroup> viewGroups = new ArrayList<>();
        viewGroups.add((ViewGroup) findViewById(R.id.receiver_container));
        viewGroups.add((ViewGroup) findViewById(R.id.receiver_container1));
        viewGroups.add((ViewGroup) findViewById(R.id.receiver_container2));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_1_container));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_2_container));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_3_container));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_4_container));
        return viewGroups;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;
    }

    /**
     * A value that does not convert to AdjustmentMode returns early and leaves the enabled states
     * unchanged.
     */
    @Override
    public void setAdjustmentMode(ValueIndexedEnum adjMode) {
        AdjustmentMode adjustmentMode = ObjectConvertUtils.convertInstanceOfObject(adjMode, AdjustmentMode.class);

        if (adjustmentMode == null) {
            return;
        }
        switch (adjustmentMode) {

            // Only the slopes stay adjustable in this mode; all four gains are disabled.
            case ALC_OLC:
                interstageGain1.setEnabled(false);
                interstageGain2.setEnabled(false);
                interstageGain3.setEnabled(false);
                interstageGain4.setEnabled(false);

                interstageSlope1.setEnabled(true);
                interstageSlope2.setEnabled(true);
                interstageSlope3.setEnabled(true);
                interstageSlope4.setEnabled(true);
                break;
            // Logs a warning and then deliberately falls through to the OLC case, because it has
            // no break, so MANUAL enables all eight adjusters.
            case MANUAL:
                logger.warn("'{}' is not standard mode for ICON7900 we should never receive this", adjustmentMode);
            case OLC:
                interstageGain1.setEnabled(true);
                interstageGain2.setEnabled(true);
                interstageGain3.setEnabled(true);
                interstageGain4.setEnabled(true);

                interstageSlope1.setEnabled(true);
                interstageSlope2.setEnabled(true);
                interstageSlope3.setEnabled(true);
                interstageSlope4.setEnabled(true);
                break;
            // Any other mode leaves the enabled states as they were.
            default:
        }
    }


    /**
     * Pushes the settings fragment first and then notifies the dialog listener, matching the order
     * used for routing.
     */
    @Override
    public void openSettings() {
        getMainActivity().pushFragment(FwdSettingsFragmentICON.class);
        openDialogListener.openingDialog();
    }

    /**
     * If a column is focused, the first exit request only collapses focus and returns true. The
     * next request finds focusedLine at 0 and returns false.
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
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public int getCommonControlOffset() {
        return 0;
    }

    @Override
    public String getPollMessageName() {
        return "fp_common";
    }

    /**
     * A raw value that is not a String leaves routingValue and both views unchanged.
     * Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x3" gives 3 and
     * "010" gives 8. Unparsable text is logged, and the previous value and view states are kept.
     */
    private void setRouting(Object rawValue) {
        String instance = ObjectConvertUtils.convertInstanceOfObject(rawValue, String.class);

        if (instance != null) {
            try {
                routingValue = Integer.decode(instance);
                routing1.setState(routingValue);
                routing2.setState(routingValue);
            } catch (NumberFormatException ex) {
                logger.error("Exception while decoding routing value ({})", instance, ex);
            }
        }
    }

    /**
     * A null map is ignored. Otherwise the adjustment mode, routing, RPD layout and outputs are
     * each updated from their own keys.
     */
    @Override
    public void responseReceived(Map<String, Object> responseMap) {
        if (responseMap != null) {
            // The cast requires ADJ_MODE to hold a ValueIndexedEnum or null; any other type throws
            // ClassCastException.
            setAdjustmentMode((ValueIndexedEnum) responseMap.get("ADJ_MODE"));
            setRouting(responseMap.get("ROUTING"));

            RpdType rpdType = ObjectConvertUtils.convertInstanceOfObject(responseMap.get("RPD_TYPE"), RpdType.class);
            // Each receiver counts as enabled only when its value is exactly "Enabled", so a
            // missing value, other text or different case all count as disabled. A missing RPD
            // type leaves the RPD layout untouched.
            String rx1Enabled = ObjectConvertUtils.convertInstanceOfObject(responseMap.get("RX_1_ENABLED"), String.class);
            String rx2Enabled = ObjectConvertUtils.convertInstanceOfObject(responseMap.get("RX_2_ENABLED"), String.class);
            if (rpdType != null) {
                invalidateRpdsAndReceivers(rpdType, "Enabled".equals(rx1Enabled), "Enabled".equals(rx2Enabled));
            }

            // When OUTPUT yields a Short, outputs 2 to 4 each show ON or OFF according to
            // OutputHelper's test for that index. Output1 has no state to set, and when OUTPUT
            // yields null, all outputs keep their previous state.
            Short outputs = StringUtils.numberValueOf(responseMap.get("OUTPUT"), Short.class);
            if (outputs != null) {
                output2.setState(OutputHelper.isOutputEnabled(outputs, 2) ? "ON" : "OFF");
                output3.setState(OutputHelper.isOutputEnabled(outputs, 3) ? "ON" : "OFF");
                output4.setState(OutputHelper.isOutputEnabled(outputs, 4) ? "ON" : "OFF");
            }
        }
    }
}
