/*
 * Shows live pilot levels as a table with up to four rows (high main, high reserve, low main, low
 * reserve) and columns for one or two pilots plus optional calculated values. setup inflates the
 * layout, reads the pilot settings once, and hides the columns and rows those settings rule out.
 * sendMessage asks MainActivity for a "pilots_combined" message. messageReceived parses a reply
 * into a key/value map and sends each visible cell to either tryToUpdatePilot, which colours the
 * cell by lost and target limits, or tryUpdateCalcPilot, which evaluates a user expression through
 * doCalc. Both setup and messageReceived read the same pilotSettings and useCalc flags, so layout
 * and updates stay in step.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.OutputHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.TypeHelper;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;

import java.text.DecimalFormat;
import java.util.Map;

import org.mariuszgromada.math.mxparser.Expression;

public class PilotsViewEx2 extends LinearLayout implements CommunicatingElement {

    /**
     * Stays null when the context is not a MainActivity; sendMessage and messageReceived use it to
     * build, send and parse messages.
     */
    private MainActivity mMainActivity;

    /**
     * Measured cells for the first pilot, one per row, filled by tryToUpdatePilot from keys
     * without a suffix.
     */
    private TextView highMainValueView;
    private TextView highResValueView;
    private TextView lowMainValueView;
    private TextView lowResValueView;

    /**
     * Measured cells for the second pilot, filled from keys ending in "_2" only when two or more
     * pilots are configured.
     */
    private TextView highMainValue2View;
    private TextView highResValue2View;
    private TextView lowMainValue2View;
    private TextView lowResValue2View;

    /**
     * Calculated cells for pilot 1, written only when two or more pilots are configured and
     * useCalc is set.
     */
    private TextView highMainValueCalcView;
    private TextView highResValueCalcView;
    private TextView lowMainValueCalcView;
    private TextView lowResValueCalcView;

    /**
     * These cells serve two uses: with one pilot and useCalc they show pilot 1's calculated value,
     * with two or more pilots and useCalc2 they show pilot 2's.
     */
    private TextView highMainValueCalc2View;
    private TextView highResValueCalc2View;
    private TextView lowMainValueCalc2View;
    private TextView lowResValueCalc2View;

    /**
     * Column headers; in the single-pilot calc layout out4Title is relabelled to head the
     * calculated column.
     */
    private TextView out1Title;
    private TextView out2Title;
    private TextView out3Title;
    private TextView out4Title;

    /**
     * Read once in setup; its count and row flags decide both which views are shown and which
     * message keys are read.
     */
    private DeviceConfigurationDefinition.PilotSettings pilotSettings;

    private View root;
    /**
     * Both calc flags are computed once in setup and not updated afterwards, so a settings change
     * only takes effect in a new instance of this view.
     */
    private boolean useCalc = false;
    private boolean useCalc2 = false;
    /**
     * Every displayed value, measured or calculated, goes through this DBUV localization before it
     * is shown.
     */
    private UnitLocalization unitLocalizationHelper = UnitLocalization.DBUV;

    public PilotsViewEx2(Context context) {
        super(context);
        setup();
    }

    /**
     * This is the constructor Android uses when inflating from XML; both constructors run the same
     * setup so the layout is identical either way.
     */
    public PilotsViewEx2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Method which is used to set up view.
     */
    private void setup() {
        if (getContext() instanceof MainActivity) mMainActivity = (MainActivity) getContext();

        // Because this view is passed as the parent, the layout is attached to it and the returned
        // root is this view itself.
        root = inflate(getContext(), R.layout.view_pilots_table_ex2, this);
        TextView pilotLevelsTitle = (TextView) root.findViewById(R.id.pilot_levels_title);
        // The title switches to the alternative resource when the preference to show dBuV as dBmV
        // is on.
        if (Preferences.showDbuvAsDbmv()) pilotLevelsTitle.setText(R.string.title_group_pilot_us);

        highMainValueView = (TextView) root.findViewById(R.id.high_main_value);
        highResValueView = (TextView) root.findViewById(R.id.high_reserve_value);
        lowMainValueView = (TextView) root.findViewById(R.id.low_main_value);
        lowResValueView = (TextView) root.findViewById(R.id.low_reserve_value);

        highMainValue2View = (TextView) root.findViewById(R.id.high_main_value_2);
        highResValue2View = (TextView) root.findViewById(R.id.high_reserve_value_2);
        lowMainValue2View = (TextView) root.findViewById(R.id.low_main_value_2);
        lowResValue2View = (TextView) root.findViewById(R.id.low_reserve_value_2);

        highMainValueCalcView = (TextView) root.findViewById(R.id.high_main_value_calc);
        highResValueCalcView = (TextView) root.findViewById(R.id.high_reserve_value_calc);
        lowMainValueCalcView = (TextView) root.findViewById(R.id.low_main_value_calc);
        lowResValueCalcView = (TextView) root.findViewById(R.id.low_reserve_value_calc);

        highMainValueCalc2View = (TextView) root.findViewById(R.id.high_main_value_2_calc);
        highResValueCalc2View = (TextView) root.findViewById(R.id.high_reserve_value_2_calc);
        lowMainValueCalc2View = (TextView) root.findViewById(R.id.low_main_value_2_calc);
        lowResValueCalc2View = (TextView) root.findViewById(R.id.low_reserve_value_2_calc);

        out1Title = (TextView) root.findViewById(R.id.out1Title);
        out2Title = (TextView) root.findViewById(R.id.out2Title);
        out3Title = (TextView) root.findViewById(R.id.out3Title);
        out4Title = (TextView) root.findViewById(R.id.out4Title);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // use settings to determine which values to display
        pilotSettings = UISettings.getSettings().getPilotSettings();
        // isInEditMode is true in the layout editor, so there both flags are false and none of the
        // hiding below runs. useCalc needs at least one pilot, calc enabled and a first
        // expression; useCalc2 needs at least two pilots and a second expression.
        useCalc = !isInEditMode() && pilotSettings.getCount() > 0 && pilotSettings.getUseCalc() && pilotSettings.getCalcMethod() != null;
        useCalc2 = !isInEditMode() && pilotSettings.getCount() > 1 && pilotSettings.getUseCalc() && pilotSettings.getCalcMethod2() != null;

        // One pilot without calc leaves only the first measured column, so the headers are removed
        // and the row titles get full text, left alignment and a fixed 110dp width.
        if (!isInEditMode() && pilotSettings.getCount() == 1 && !useCalc) {
            highMainValueCalcView.setVisibility(View.GONE);
            highResValueCalcView.setVisibility(View.GONE);
            lowMainValueCalcView.setVisibility(View.GONE);
            lowResValueCalcView.setVisibility(View.GONE);

            highMainValueCalc2View.setVisibility(View.GONE);
            highResValueCalc2View.setVisibility(View.GONE);
            lowMainValueCalc2View.setVisibility(View.GONE);
            lowResValueCalc2View.setVisibility(View.GONE);

            highMainValue2View.setVisibility(View.GONE);
            highResValue2View.setVisibility(View.GONE);
            lowMainValue2View.setVisibility(View.GONE);
            lowResValue2View.setVisibility(View.GONE);

            out1Title.setVisibility(View.GONE);
            out2Title.setVisibility(View.GONE);
            out3Title.setVisibility(View.GONE);
            out4Title.setVisibility(View.GONE);

            TextView highMainTitle = (TextView) root.findViewById(R.id.high_main_title);
            TextView highResTitle = (TextView) root.findViewById(R.id.high_res_title);
            TextView lowMainTitle = (TextView) root.findViewById(R.id.low_main_title);
            TextView lowResTitle = (TextView) root.findViewById(R.id.low_res_title);

            highMainTitle.setGravity(Gravity.LEFT);
            highResTitle.setGravity(Gravity.LEFT);
            lowMainTitle.setGravity(Gravity.LEFT);
            lowResTitle.setGravity(Gravity.LEFT);

            highMainTitle.setText("High main");
            highResTitle.setText("High reserve");
            lowMainTitle.setText("Low main");
            lowResTitle.setText("Low reserve");

            int w = ViewHelper.pixelsFromDP(getContext(), 110);
            highMainTitle.setWidth(w);
            highResTitle.setWidth(w);
            lowMainTitle.setWidth(w);
            lowResTitle.setWidth(w);

        } else if (!isInEditMode() && pilotSettings.getCount() == 1) {
            // One pilot with calc keeps the first measured column and the calc2 cells, which
            // messageReceived fills with pilot 1's calculated values under the "CALC. Out 2"
            // header.
            out2Title.setVisibility(View.GONE);
            out3Title.setVisibility(View.GONE);
            out4Title.setText("CALC.\nOut 2");

            highMainValueCalcView.setVisibility(View.GONE);
            highResValueCalcView.setVisibility(View.GONE);
            lowMainValueCalcView.setVisibility(View.GONE);
            lowResValueCalcView.setVisibility(View.GONE);

            highMainValue2View.setVisibility(View.GONE);
            highResValue2View.setVisibility(View.GONE);
            lowMainValue2View.setVisibility(View.GONE);
            lowResValue2View.setVisibility(View.GONE);
        }

        // Applies only when the count is exactly two; with more pilots the calc2 column and its
        // header stay visible.
        if (!isInEditMode() && pilotSettings.getCount() == 2 && !useCalc2) {
            out4Title.setVisibility(View.GONE);

            highMainValueCalc2View.setVisibility(View.GONE);
            highResValueCalc2View.setVisibility(View.GONE);
            lowMainValueCalc2View.setVisibility(View.GONE);
            lowResValueCalc2View.setVisibility(View.GONE);
        }

        // Rows switched off in the settings are hidden here, and messageReceived checks the same
        // flags, so hidden rows are never updated.
        if (!isInEditMode()) {
            root.findViewById(R.id.pilot_container1).setVisibility(pilotSettings.getHighMain() ? VISIBLE : GONE);
            root.findViewById(R.id.pilot_container2).setVisibility(pilotSettings.getHighRes() ? VISIBLE : GONE);
            root.findViewById(R.id.pilot_container3).setVisibility(pilotSettings.getLowMain() ? VISIBLE : GONE);
            root.findViewById(R.id.pilot_container4).setVisibility(pilotSettings.getLowRes() ? VISIBLE : GONE);
        }
    }

    @Override
    public void sendMessage() {
        // When MainActivity cannot build the named message, nothing is sent.
        EMSMessage message = mMainActivity.createMessage("pilots_combined");
        if (message != null) mMainActivity.sendMessage(message, this);
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // only respond if ok and has data
        if (!MessageHelper.isMessageOk(message)) return;

        // get data from message
        Map<String, Object> data = mMainActivity.parseMessage(message);
        // A reply that fails the status check or cannot be parsed leaves every cell unchanged.
        if (data == null) return;

        // update each pilot
        int pilotCount = pilotSettings.getCount();
        // Either method may be null; each is passed to doCalc only under a useCalc flag, and those
        // flags require the method to be non-null.
        String calcMethod = pilotSettings.getCalcMethod();
        String calcMethod2 = pilotSettings.getCalcMethod2();

        // update pilot level view with measured data
        if (pilotCount > 0) {
            // if property high main is active in design stage
            if (pilotSettings.getHighMain()) tryToUpdatePilot(highMainValueView, "HIGH_MAIN", data);

            // if property high reserve is active in design stage
            if (pilotSettings.getHighRes()) tryToUpdatePilot(highResValueView, "HIGH_RES", data);

            // if property low main is active in design stage
            if (pilotSettings.getLowMain()) tryToUpdatePilot(lowMainValueView, "LOW_MAIN", data);

            // if property low reserve is active in design stage
            if (pilotSettings.getLowRes()) tryToUpdatePilot(lowResValueView, "LOW_RES", data);
        }

        // The second pilot's cells read keys with the "_2" suffix. With exactly one pilot and calc
        // on, the else branch instead writes pilot 1's calculated values into the calc2 cells that
        // setup left visible.
        if (pilotCount > 1) {
            // if property high main is active in design stage
            if (pilotSettings.getHighMain()) tryToUpdatePilot(highMainValue2View, "HIGH_MAIN_2", data);

            // if property high reserve is active in design stage
            if (pilotSettings.getHighRes()) tryToUpdatePilot(highResValue2View, "HIGH_RES_2", data);

            // if property low main is active in design stage
            if (pilotSettings.getLowMain()) tryToUpdatePilot(lowMainValue2View, "LOW_MAIN_2", data);

            // if property low reserve is active in design stage
            if (pilotSettings.getLowRes()) tryToUpdatePilot(lowResValue2View, "LOW_RES_2", data);
        } else if (pilotCount == 1 && useCalc) {

            // if property high main is active in design stage
            if (pilotSettings.getHighMain()) tryUpdateCalcPilot(highMainValueCalc2View, "HIGH_MAIN", data, calcMethod);

            // if property high reserve is active in design stage
            if (pilotSettings.getHighRes()) tryUpdateCalcPilot(highResValueCalc2View, "HIGH_RES", data, calcMethod);

            // if property low main is active in design stage
            if (pilotSettings.getLowMain()) tryUpdateCalcPilot(lowMainValueCalc2View, "LOW_MAIN", data, calcMethod);

            // if property low reserve is active in design stage
            if (pilotSettings.getLowRes()) tryUpdateCalcPilot(lowResValueCalc2View, "LOW_RES", data, calcMethod);
        }

        // With two or more pilots, pilot 1's calculated values use the first expression and go
        // into the first calc column.
        if (pilotCount > 1 && useCalc) {
            // if property high main is active in design stage
            if (pilotSettings.getHighMain()) tryUpdateCalcPilot(highMainValueCalcView, "HIGH_MAIN", data, calcMethod);

            // if property high reserve is active in design stage
            if (pilotSettings.getHighRes()) tryUpdateCalcPilot(highResValueCalcView, "HIGH_RES", data, calcMethod);

            // if property low main is active in design stage
            if (pilotSettings.getLowMain()) tryUpdateCalcPilot(lowMainValueCalcView, "LOW_MAIN", data, calcMethod);

            // if property low reserve is active in design stage
            if (pilotSettings.getLowRes()) tryUpdateCalcPilot(lowResValueCalcView, "LOW_RES", data, calcMethod);

        }

        // Pilot 2's calculated values use the second expression and go into the calc2 column,
        // which in this case is not shared with pilot 1.
        if (pilotCount > 1 && useCalc2) {
            // if property high main is active in design stage
            if (pilotSettings.getHighMain()) tryUpdateCalcPilot(highMainValueCalc2View, "HIGH_MAIN_2", data, calcMethod2);

            // if property high reserve is active in design stage
            if (pilotSettings.getHighRes()) tryUpdateCalcPilot(highResValueCalc2View, "HIGH_RES_2", data, calcMethod2);

            // if property low main is active in design stage
            if (pilotSettings.getLowMain()) tryUpdateCalcPilot(lowMainValueCalc2View, "LOW_MAIN_2", data, calcMethod2);

            // if property low reserve is active in design stage
            if (pilotSettings.getLowRes()) tryUpdateCalcPilot(lowResValueCalc2View, "LOW_RES_2", data, calcMethod2);
        }
    }

    /**
     * Converts the raw message value under the key to a Double through StringUtils.numberValueOf;
     * doCalc uses it to bind extra expression variables.
     */
    private Double toDouble(final Map<String, Object> data, final String key) {
        return StringUtils.numberValueOf(data.get(key), Double.class);
    }

    /**
     * Evaluates a user expression with mXparser, binding MEAS and FREQ from the parsed reading and
     * any other variable name from the message data. Returns null when it does not evaluate; for
     * example "MEAS+2" with meas 40 gives 42.0.
     */
    private Double doCalc(final Double meas, final Double freq, final String calcMethod, final Map<String, Object> data) {
        Double calc = null;
        // An expression that does not mention MEAS is never evaluated and always yields null.
        if (calcMethod.contains("MEAS")) {
            // An expression that uses FREQ is skipped when no frequency was parsed or the
            // frequency is zero.
            if (calcMethod.contains("FREQ")) if (freq == null || freq.equals(0d)) return null;
            Expression e = new Expression(calcMethod);
            // Only names the expression uses but does not define are bound; built-in functions and
            // constants are not listed here.
            String[] missingArgs = e.getMissingUserDefinedArguments();
            if (missingArgs != null && missingArgs.length != 0) {
                for (String m : missingArgs) {
                    switch (m) {
                        case "MEAS":
                            // A null measurement leaves MEAS unbound, so the syntax check below
                            // fails and the result stays null.
                            if (meas != null) e.defineArgument(m, meas);
                            break;
                        case "FREQ":
                            e.defineArgument(m, freq);
                            break;
                        default:
                            // Any other variable is read from the message entry with the same
                            // name, so an expression "MEAS-X" needs an "X" key holding a number.
                            Double number = toDouble(data, m);
                            if (number != null) e.defineArgument(m, number);
                            break;
                    }
                }
            }
            // mXparser reports a syntax error when an argument is still undefined, so a missing
            // data value yields null instead of a number.
            if (e.checkSyntax()) calc = e.calculate();
        }
        return calc;
    }

    /**
     * Fills a calculated cell from the measurement and frequency of the given pilot, or shows N/A
     * on a grey background when the status says the output is off.
     */
    private void tryUpdateCalcPilot(final TextView view, final String pilot, final Map<String, Object> data, final String calcMethod) {

        //Set to N/A if output is not enabled
        Short OutputStatus = StringUtils.numberValueOf(data.get("OUTPUT"), Short.class);
        // The output check only runs when the message carries an OUTPUT value; otherwise the cell
        // is calculated without it.
        if (OutputStatus != null) {
           Integer outputScreen = TypeHelper.convertStringToInt(pilot) ;
           // When the pilot key does not convert to an integer the factor defaults to 1, so output
           // number 2 is checked.
           int outputNr = (outputScreen != null ? outputScreen : 1) * 2;
             if (!OutputHelper.isOutputEnabled(OutputStatus, outputNr)) {
                 view.setText("N/A");
                 view.setBackgroundColor(Color.GRAY);
                 return;
             }

        }
        String meas = ObjectConvertUtils.convertInstanceOfObject(data.get(pilot + "_MEAS"), String.class);
        String freq = ObjectConvertUtils.convertInstanceOfObject(data.get(pilot + "_FREQ"), String.class);
        // Without a measurement for this pilot the cell keeps its previous text and colour.
        if (meas != null) {
            boolean isZero = false;
            Double m = null;
            Double f = null;
            try {
                m = Double.parseDouble(meas);
                isZero = m == 0;
            } catch (NumberFormatException ignored) {
            }
            try {
                if (freq != null) f = Double.parseDouble(freq);
            } catch (NumberFormatException ignored) {
            }

            // A zero measurement is never calculated. An unparsable one reaches doCalc as null and
            // produces no result.
            if (!isZero) m = doCalc(m, f, calcMethod,data);

            // When the calculation yields null the old text stays, but the cell is still painted
            // grey below.
            if (isZero) {
                view.setText("N/A");
            } else if (m != null) {
                m  = unitLocalizationHelper.localize(m);
                // The localized result is shown with one decimal place, so 42.37 is displayed as
                // "42.4".
                view.setText(new DecimalFormat("0.0").format(m));
            }
            view.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * Shows the pilot's measured value and colours the cell: error when it is below the lost
     * limit, warning when it is more than 1 away from the target, OK otherwise. A zero reading
     * shows N/A on grey.
     */
    private void tryToUpdatePilot(TextView view, String pilot, Map<String, Object> data) {
        // The three entries are cast directly to String, so this method expects the parsed message
        // to hold text for these keys.
        String meas = (String) data.get(pilot + "_MEAS");
        String target = (String) data.get(pilot + "_TARGET");
        String lost = (String) data.get(pilot + "_LOST");

        if (meas != null) {
            boolean isWarningActive = false;
            boolean isLost = false;
            boolean isZero = false;
            Double m = null;
            try {
                m = Double.parseDouble(meas);
                isZero = m == 0;
            } catch (NumberFormatException ignored) {
            }

            // Lost is checked first and takes priority, so a lost pilot is never tested against
            // its target; with lost 30 a reading of 28 is an error.
            if (m != null && !isZero) {
                try {
                    if (lost != null) {
                        double l = Double.parseDouble(lost);
                        isLost = m < l;
                    }
                } catch (NumberFormatException ignored) {
                }
                if (!isLost && target != null)
                    try {
                        double t = Double.parseDouble(target);
                        // A missing _TARGET key skips this check, so no warning is raised.
                        // Tolerance is strictly greater than 1:
                        // with target 50, a value of 51.0 is still OK and 51.1 raises a warning.
                        isWarningActive = Math.abs(m - t) > 1; // If pilot value is not on target but still has not been lost
                    } catch (NumberFormatException ignored) {
                    }
            }

            // An unparsable reading leaves m null and isZero false, so its raw text is shown with
            // the OK colour because no check ran.
            if (isZero) {
                view.setText("N/A");
                view.setBackgroundColor(Color.GRAY);
            } else {
                // The original measurement string is localized for display, not the parsed number.
                view.setText(unitLocalizationHelper.localize(meas, false));
                if (isLost) {
                    view.setBackgroundResource(WarningLevel.ERROR.getColor());
                } else if (isWarningActive) {
                    view.setBackgroundResource(WarningLevel.WARNING.getColor());
                } else {
                    view.setBackgroundResource(WarningLevel.OK.getColor());
                }
            }
        }
    }
}
