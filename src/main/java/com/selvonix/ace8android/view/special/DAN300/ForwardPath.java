/*
 * Shows one device model's forward-path panel and refreshes it from a map of named values. setup
 * binds the child views once, at the end of each constructor. responseReceived then updates the
 * diplex/FDX icon, both output level labels and a calculated return gain label. Each value is
 * applied only when its key is present and converts, so a partial map leaves the other labels as
 * they were. openSettings pushes the settings fragment and then notifies the listener given to
 * setOpenDialogListener, so that listener has to be set before settings can open.
 */
package com.selvonix.ace8android.view.special.DAN300;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.FwdSettingsFragmentDAN300;
import com.selvonix.ace8android.intergration.PollingElement;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.OutputHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.view.fwdPathViews.FwdOePropertyTextView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.special.BaseElement;
import com.selvonix.ace8android.view.special.CustomSettingsElement;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForwardPath extends BaseElement implements ForwardPathElement, CustomSettingsElement, PollingElement {

    private FwdOePropertyTextView oeView;
    private FwdOePropertyTextView rpdView;
    private SliderAdjustmentView interstageSlope;
    private SliderAdjustmentView outputLevel;
    private Button settingsButton;
    private ImageView diplexDfxIcon;

    private TextView output1Level;
    private TextView output2Level;
    private TextView retGainCalc;

    private OpenDialogListener openDialogListener;

    public ForwardPath(Context context) {
        super(context);

        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    /**
     * Runs after the super constructor has returned and looks up children by id, so it relies on
     * them being present by then; findViewById gives null for an id that is absent.
     */
    private void setup() {
        oeView = (FwdOePropertyTextView) findViewById(R.id.oe_view);
        rpdView = (FwdOePropertyTextView) findViewById(R.id.rpd_view);
        interstageSlope = (SliderAdjustmentView) findViewById(R.id.interstage_slope);
        outputLevel = (SliderAdjustmentView) findViewById(R.id.output_level);
        settingsButton = (Button) findViewById(R.id.settings_button);
        diplexDfxIcon = (ImageView) findViewById(R.id.diplex_dfx_icon);

        output1Level = (TextView) findViewById(R.id.output1Level);
        output2Level = (TextView) findViewById(R.id.output2Level);
        retGainCalc = (TextView) findViewById(R.id.ret_gain_calc);
    }

    /**
     * The fragment is pushed first and the listener told afterwards, and the listener is
     * dereferenced without a check.
     */
    @Override
    public void openSettings() {
        final MainActivity mainActivity = getMainActivity();
        mainActivity.pushFragment(FwdSettingsFragmentDAN300.class);
        openDialogListener.openingDialog();
    }

    /**
     * A new list is built on every call, with container1 first and container2 second.
     */
    @Override
    public List<ViewGroup> getViewGroups() {
        List<ViewGroup> viewGroups = new ArrayList<>();
        viewGroups.add((ViewGroup) findViewById(R.id.container1));
        viewGroups.add((ViewGroup) findViewById(R.id.container2));
        return viewGroups;
    }

    @Override
    public void setAdjustmentMode(ValueIndexedEnum mode) {

    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;
    }

    /**
     * Names the poll message whose results this element receives.
     */
    @Override
    public String getPollMessageName() {
        return "fp_common";
    }

    @Override
    public void setSettingsEnabled(boolean enabled) {
        settingsButton.setEnabled(enabled);
    }

    @Override
    public void onResume() {

    }

    /**
     * A null map is ignored. The output level and return gain are both handled inside the OUTPUT
     * block, so without a convertible OUTPUT neither label changes.
     */
    @Override
    public void responseReceived(Map<String, Object> values) {
        if (values != null) {
            String diplexFilter = ObjectConvertUtils.convertInstanceOfObject(values.get("DIPLEX_FILTER_1"), String.class);
            if (diplexFilter != null) {
                // The prefix test ignores case, so "cft..." and "CFT..." both pick the FDX icon;
                // any other string picks the diplex icon.
                diplexDfxIcon.setImageResource(diplexFilter.toUpperCase().startsWith("CFT") ? R.drawable.selvonix_fdx
                        : R.drawable.selvonix_diplex);
            }

            Integer output = StringUtils.numberValueOf(values.get("OUTPUT"), Integer.class);
            if (output != null) {
                // This one flag, taken from output index 2, drives both the level offset and the
                // return gain choice below.
                boolean outputUs1Enabled = OutputHelper.isOutputEnabled(output, 2);
                Double output1LevelValue = StringUtils.numberValueOf(values.get("OUTPUT_LEVEL"), Double.class);
                if (output1LevelValue != null) {
                    if (outputUs1Enabled) {
                        // For example, OUTPUT_LEVEL 42.0 with the flag set is shown as "38.0 dBμV"
                        // before localization; without the flag it stays "42.0 dBμV".
                        output1LevelValue -= 4;
                    }
                    String outStringLevels = String.format(Constants.LOCALE, "%.1f dB\u03bcV", output1LevelValue);
                    String localizedOutput = UnitLocalization.DBUV.localize(outStringLevels, true);
                    output1Level.setText(localizedOutput);
                    // The second label mirrors the first only while the flag is set and reads
                    // "N/A" otherwise.
                    output2Level.setText(!outputUs1Enabled ? "N/A" : localizedOutput);
                }

                Integer retGainSelection1 = StringUtils.numberValueOf(values.get("RET_GAIN_SEL"), Integer.class);
                if (retGainSelection1 != null) {
                    // Calculated return gain depends on the gain selection and the output state
                    Integer retGainCalc1;
                    // Any selection other than 4 falls into the last pair. For example, selection
                    // 4 with the flag set gives "6 dB", and selection 2 without it gives "-7 dB".
                    if (retGainSelection1 == 4 && outputUs1Enabled) {
                        retGainCalc1 = 6;
                    } else if (retGainSelection1 == 4) {
                        retGainCalc1 = 10;
                    } else {
                        if (outputUs1Enabled) {
                            retGainCalc1 = -11;
                        } else {
                            retGainCalc1 = -7;
                        }
                    }
                    retGainCalc.setText(String.format(Constants.LOCALE, "%d dB", retGainCalc1));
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

}
