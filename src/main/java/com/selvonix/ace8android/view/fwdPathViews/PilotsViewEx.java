/*
 * Shows a table of pilot levels for the high and low main and reserve pilots, each with a second
 * column. setup inflates the layout and uses the pilot settings to decide what the second column
 * holds. It can carry a second pilot set, values computed from the first set with a configured
 * formula, or be hidden. sendMessage requests the combined pilot readings, and messageReceived
 * writes each enabled pilot's cell. Measured values are colored against their lost and target
 * limits, while computed values are drawn on gray. The pilot settings are read once in setup and
 * reused for every reply.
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
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;

import java.text.DecimalFormat;
import java.util.Map;

import org.mariuszgromada.math.mxparser.Expression;

public class PilotsViewEx extends LinearLayout implements CommunicatingElement {

    /**
     * First-column cells, one per pilot kind.
     */
    private TextView highMainValueView;
    private TextView highResValueView;
    private TextView lowMainValueView;
    private TextView lowResValueView;
    /**
     * Second-column cells: the second pilot set when the count is above 1, computed values when
     * useCalc is set, hidden otherwise.
     */
    private TextView highMainValue2View;
    private TextView highResValue2View;
    private TextView lowMainValue2View;
    private TextView lowResValue2View;

    /**
     * Set only when the view's context is a MainActivity; creating, sending and parsing messages
     * all go through it.
     */
    private MainActivity mMainActivity;
    private DeviceConfigurationDefinition.PilotSettings pilotSettings;

    private View root;
    /**
     * True only outside edit mode with exactly one pilot set, calculation enabled and a formula
     * present; fixed after setup.
     */
    private boolean useCalc = false;
    /**
     * Fixed to DBUV here; every displayed value passes through it before formatting.
     */
    private UnitLocalization unitLocalizationHelper = UnitLocalization.DBUV;
    /**
     * Set through setSecondPilots and read on each reply; it affects only the second-set cells.
     */
    private boolean secondDisabled = false;

    public PilotsViewEx(Context context) {
        super(context);
        setup();
    }

    public PilotsViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        if(getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) getContext();
        }
        // inflate attaches the layout to this view, so root is this LinearLayout and the lookups
        // below search its inflated children.
        root = inflate(getContext(), R.layout.view_pilots_table_ex, this);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView titleView = root.findViewById(R.id.pilot_levels_title);
        // The pilot title uses another string when dBuV values are shown as dBmV.
        if(Preferences.showDbuvAsDbmv()) {
            titleView.setText(R.string.title_group_pilot_us);
        }

        highMainValueView = root.findViewById(R.id.high_main_value);
        highResValueView = root.findViewById(R.id.high_reserve_value);
        lowMainValueView = root.findViewById(R.id.low_main_value);
        lowResValueView = root.findViewById(R.id.low_reserve_value);

        highMainValue2View = root.findViewById(R.id.high_main_value_2);
        highResValue2View = root.findViewById(R.id.high_reserve_value_2);
        lowMainValue2View = root.findViewById(R.id.low_main_value_2);
        lowResValue2View = root.findViewById(R.id.low_reserve_value_2);

        pilotSettings = UISettings.getSettings().getPilotSettings();

        // Calculation needs exactly one pilot set, because its results occupy the second column
        // that a second set would otherwise use.
        useCalc = !isInEditMode() && pilotSettings.getCount() == 1 && pilotSettings.getUseCalc() && pilotSettings.getCalcMethod() != null;

        // With one pilot set and no calculation, the second column is hidden and the titles are
        // left-aligned, spelled out and widened to 110 dp to fill the row.
        if (!isInEditMode() && pilotSettings.getCount() == 1 && !useCalc) {
            highMainValue2View.setVisibility(GONE);
            highResValue2View.setVisibility(GONE);
            lowMainValue2View.setVisibility(GONE);
            lowResValue2View.setVisibility(GONE);

            TextView highMainTitle = root.findViewById(R.id.high_main_title);
            TextView highResTitle = root.findViewById(R.id.high_res_title);
            TextView lowMainTitle = root.findViewById(R.id.low_main_title);
            TextView lowResTitle = root.findViewById(R.id.low_res_title);

            highMainTitle.setGravity(Gravity.LEFT);
            highResTitle.setGravity(Gravity.LEFT);
            lowMainTitle.setGravity(Gravity.LEFT);
            lowResTitle.setGravity(Gravity.LEFT);

            highMainTitle.setText("High main");
            highResTitle.setText("High reserve");
            lowMainTitle.setText("Low main");
            lowResTitle.setText("Low reserve");

            int width110 = ViewHelper.pixelsFromDP(getContext(), 110);
            highMainTitle.setWidth(width110);
            highResTitle.setWidth(width110);
            lowMainTitle.setWidth(width110);
            lowResTitle.setWidth(width110);
        }

        // A pilot kind disabled in the settings has its whole row hidden, matching the per-kind
        // checks in messageReceived.
        if(!isInEditMode()) {
            View highMainContainer = root.findViewById(R.id.control_container1);
            highMainContainer.setVisibility(pilotSettings.getHighMain() ? VISIBLE : GONE);
            View highResContainer = root.findViewById(R.id.control_container2);
            highResContainer.setVisibility(pilotSettings.getHighRes() ? VISIBLE : GONE);
            View lowMainContainer = root.findViewById(R.id.control_container3);
            lowMainContainer.setVisibility(pilotSettings.getLowMain() ? VISIBLE : GONE);
            View lowResContainer = root.findViewById(R.id.control_container4);
            lowResContainer.setVisibility(pilotSettings.getLowRes() ? VISIBLE : GONE);
        }
    }

    @Override
    public void sendMessage() {
        // createMessage may return null, in which case no request is sent.
        EMSMessage message = mMainActivity.createMessage("pilots_combined");
        if(message != null) {
            mMainActivity.sendMessage(message, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        if (MessageHelper.isMessageOk(message)) {
            Map<String, Object> data = mMainActivity.parseMessage(message);
            if(data == null) {
                return;
            }

            // A count of zero updates nothing. The two second-column branches below never both
            // run, because useCalc needs a count of exactly 1.
            int count = pilotSettings.getCount();

            if (count > 0 ) {
                if (pilotSettings.getHighMain()) {
                    tryToUpdatePilot(highMainValueView, "HIGH_MAIN", data);
                }

                if (pilotSettings.getHighRes()) {
                    tryToUpdatePilot(highResValueView, "HIGH_RES", data);
                }

                if (pilotSettings.getLowMain()) {
                    tryToUpdatePilot(lowMainValueView, "LOW_MAIN", data);
                }

                if (pilotSettings.getLowRes()) {
                    tryToUpdatePilot(lowResValueView, "LOW_RES", data);
                }
            }

            if (count > 1) {
                if(pilotSettings.getHighMain()) {
                    // A disabled second set is shown as N/A on gray without reading its keys from
                    // the reply.
                    if (secondDisabled) {
                        highMainValue2View.setText("N/A");
                        highMainValue2View.setBackgroundColor(Color.GRAY);
                    } else {
                        tryToUpdatePilot(highMainValue2View, "HIGH_MAIN_2", data);
                    }
                }

                if(pilotSettings.getHighRes()) {
                    if (secondDisabled) {
                        highResValue2View.setText("N/A");
                        highResValue2View.setBackgroundColor(Color.GRAY);
                    } else {
                        tryToUpdatePilot(highResValue2View, "HIGH_RES_2", data);
                    }
                }

                if(pilotSettings.getLowMain()) {
                    if (secondDisabled) {
                        lowMainValue2View.setText("N/A");
                        lowMainValue2View.setBackgroundColor(Color.GRAY);
                    } else {
                        tryToUpdatePilot(lowMainValue2View, "LOW_MAIN_2", data);
                    }
                }

                if(pilotSettings.getLowRes()) {
                    if (secondDisabled) {
                        lowResValue2View.setText("N/A");
                        lowResValue2View.setBackgroundColor(Color.GRAY);
                    } else {
                        tryToUpdatePilot(lowResValue2View, "LOW_RES_2", data);
                    }
                }

            } else if (useCalc) {
                // Computed cells read the first set's keys, so the second column shows the first
                // pilot's reading passed through the formula.
                if(pilotSettings.getHighMain()) {
                    tryUpdateCalcPilot(highMainValue2View, "HIGH_MAIN", data);
                }
                if(pilotSettings.getHighRes()) {
                    tryUpdateCalcPilot(highResValue2View, "HIGH_RES", data);
                }
                if(pilotSettings.getLowMain()) {
                    tryUpdateCalcPilot(lowMainValue2View, "LOW_MAIN", data);
                }
                if(pilotSettings.getLowRes()) {
                    tryUpdateCalcPilot(lowResValue2View, "LOW_RES", data);
                }
            }
        }
    }

    /**
     * Takes effect on the next reply, not immediately.
     */
    public void setSecondPilots(boolean disabled) {
        secondDisabled = disabled;
    }

    /**
     * Reads a map value as a Double through StringUtils.numberValueOf; doCalc uses it for formula
     * variables other than MEAS and FREQ.
     */
    private Double toDouble(Map<String, Object> data, String key) {
        return StringUtils.numberValueOf(data.get(key), Double.class);
    }

    private Double doCalc(Double meas, Double freq, String calcMethod, Map<String, Object> data) {
        // Returns null unless the formula text contains MEAS; a formula that contains FREQ also
        // needs a non-null, non-zero frequency.
        if (calcMethod.contains("MEAS")) {
            Double temp = null;

            if (calcMethod.contains("FREQ") && (freq == null || freq.equals(0.0))) {
                return null;
            }

            // Parses the formula with mXparser, which reports every name it does not know as a
            // missing user-defined argument.
            Expression e = new Expression(calcMethod);

            String [] missingUserDefinedArguments = e.getMissingUserDefinedArguments();
            if (missingUserDefinedArguments != null && missingUserDefinedArguments.length != 0) {
                for (String missing: missingUserDefinedArguments) {
                    switch(missing) {
                        // MEAS and FREQ are bound to the pilot's own values, and any other name is
                        // looked up in the reply data.
                        case "MEAS":
                            e.defineArgument("MEAS", meas);
                            break;
                        case "FREQ":
                            e.defineArgument("FREQ", freq);
                            break;
                        default:
                            temp = toDouble(data, missing);
                            if (temp != null) {
                                // A name absent from the data stays undefined, so checkSyntax
                                // fails and null is returned. Example: formula MEAS - OFFSET with
                                // OFFSET 2.5 in the data and a measurement of 40 gives 37.5.
                                e.defineArgument(missing, temp);
                            }
                            break;
                    }
                }
            }

            if (e.checkSyntax()) {
                return e.calculate();
            } else {
                return null;
            }
        }
        return null;
    }

    private void tryUpdateCalcPilot(TextView view, String prefix, Map<String, Object> data) {
        final String MEASb = "_MEAS";
        final String FREQb = "_FREQ";
        // Both values are required; if either comes back null, the cell is left unchanged.
        Double meas = StringUtils.numberValueOf(data.get(prefix + MEASb), Double.class);
        Double freq = StringUtils.numberValueOf(data.get(prefix + FREQb), Double.class);

        if(meas != null && freq != null) {
            // A zero measurement shows N/A and skips the formula.
            boolean cnd1 = meas.equals(0.0);
            if (!cnd1) {
                meas = doCalc(meas, freq, pilotSettings.getCalcMethod(), data);
            }
            if(cnd1) {
                view.setText("N/A");
            } else {
                // A null result keeps the previous text, though the background is still set to
                // gray.
                if(meas != null) {
                    meas = unitLocalizationHelper.localize(meas);
                    // Example: a localized result of 37.46 is shown as 37.5.
                    view.setText(new DecimalFormat("0.0").format(meas));
                }
            }
            // Computed cells never carry a status color.
            view.setBackgroundColor(Color.GRAY);
        }
    }

    private void tryToUpdatePilot(TextView view, String prefix, Map<String, Object> data) {
        final String MEASb = "_MEAS";
        final String TARGETb = "_TARGET";
        final String LOSTb = "_LOST";
        boolean cnd1 = false;
        boolean cnd2 = false;
        boolean cnd3 = false;
        Double measValue = null;

        // Values are cast to String, so the parsed map must hold these keys as strings; a missing
        // measurement leaves the cell untouched.
        String meas = (String) data.get(prefix + MEASb);
        String target = (String) data.get(prefix + TARGETb);
        String lostStr = (String) data.get(prefix + LOSTb);

        if(meas != null) {
            try {
                measValue = Double.parseDouble(meas);
                // A measurement of exactly 0 means no reading and is shown as N/A on gray.
                if (measValue == 0.0) {
                    cnd1 = true;
                }
            } catch (NumberFormatException e) {
                // not a number: shown as is, without status
            }

            // Only a parsed, non-zero measurement is checked against the limits; an unparsable one
            // is shown as text with OK color.
            if (measValue != null && !cnd1) {
                if (lostStr != null) {
                    try {
                        double lost = Double.parseDouble(lostStr);
                        // Example: with a lost limit of 30, a measurement of 28 gives the error
                        // color and the target check is skipped.
                        if (measValue < lost) {
                            cnd2 = true;
                        }
                    } catch (NumberFormatException e) {
                        // no valid lost limit: pilot not considered lost
                    }
                }
                if (!cnd2 && target != null) {
                    try {
                        double targetValue = Double.parseDouble(target);
                        // Example: a target of 40.5 and a measurement of 42.0 differ by 1.5, more
                        // than 1.0, so the cell gets the warning color; 41.0 differs by 0.5 and
                        // stays OK.
                        cnd3 = Math.abs(measValue - targetValue) > 1.0;
                    } catch (NumberFormatException e) {
                        // no valid target: no deviation warning
                    }
                }
            }

            if(cnd1) {
                view.setText("N/A");
                view.setBackgroundColor(Color.GRAY);
            } else {
                // The raw string, not the parsed number, is passed for localization.
                view.setText(unitLocalizationHelper.localize(meas, false));
                // Error takes priority over warning; the background is set from the resource id
                // that WarningLevel supplies.
                if (cnd2) {
                    view.setBackgroundResource(WarningLevel.ERROR.getColor());
                } else if (cnd3) {
                    view.setBackgroundResource(WarningLevel.WARNING.getColor());
                } else {
                    view.setBackgroundResource(WarningLevel.OK.getColor());
                }
            }
        }
    }
}
