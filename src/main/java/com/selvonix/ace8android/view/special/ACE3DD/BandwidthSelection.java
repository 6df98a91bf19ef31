/*
 * Presents a two-entry radio group for the return-path diplexers, one entry per diplexer, built
 * from the device's reported input and output diplexer types. messageReceived parses each accepted
 * device message and hands the map to processResponse. That method labels each entry with its
 * frequency band when input and output match an allowed type, or with a fixed fallback label
 * otherwise, then enables or disables the matching radio button. The group starts disabled and is
 * enabled by the first non-null response. Whether a change adds the remote-control save warning is
 * decided once, at construction.
 */
package com.selvonix.ace8android.view.special.ACE3DD;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.communication.enums.DriverStatus;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.view.commonViews.AdjustmentRadioGroup;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BandwidthSelection extends AdjustmentRadioGroup {

    private static final String DIPLEX_CXF042 = "CXF042";
    private static final String DIPLEX_CXF065 = "CXF065";
    private static final String DIPLEX_CXF085 = "CXF085";
    private static final String DIPLEX_CXF204 = "CXF204";

    /**
     * Allowed types per slot: slot 1 accepts CXF065 or CXF085, and slot 2 accepts CXF065 or
     * CXF204. The contains check is case-sensitive, so only upper-case codes pass.
     */
    private static final String[] validOptions1 = { DIPLEX_CXF065, DIPLEX_CXF085 };
    private static final String[] validOptions2 = { DIPLEX_CXF065, DIPLEX_CXF204 };

    private static final String PARAM_DIPLEX_SELECTION = "DIPLEX_SELECTION";
    private static final String PARAM_OUTPUT_DIPLEX_1  = "OUTPUT_DIPLEX_1";
    private static final String PARAM_OUTPUT_DIPLEX_2  = "OUTPUT_DIPLEX_2";
    private static final String PARAM_INPUT_DIPLEX_1   = "INPUT_DIPLEX_1";
    private static final String PARAM_INPUT_DIPLEX_2   = "INPUT_DIPLEX_2";

    private static final String OPTION_1_PREFIX    = "Diplexer 1 ";
    private static final String OPTION_2_PREFIX    = "Diplexer 2 ";
    private static final String OPTION_65          = "65 MHz";
    private static final String OPTION_85          = "85 MHz";
    private static final String OPTION_204         = "204 MHz";
    private static final String OPTION_1_INVALID   = "85/65 MHz";
    private static final String OPTION_2_INVALID   = "204/65 MHz";

    private boolean isRisModule = false;

    public BandwidthSelection(Context context) {
        super(context);

        setup();
    }

    public BandwidthSelection(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public BandwidthSelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    private void setup() {
        // The layout editor has no device data, so placeholder options are built from invalid
        // inputs. That gives Diplexer 1 (85/65 MHz){1},Diplexer 2 (204/65 MHz){2}.
        if (isInEditMode()) {
            setValues(buildOptions("", false, "", false));
        }

        // The group stays disabled until processResponse receives a non-null map.
        this.setEnabled(false);

        // This is evaluated only here. If mMainActivity is null at this point, the flag stays
        // false for the life of the view.
        isRisModule = isRisAndNotCommOnly();
    }

    @Override
    public void messageReceived(EMSMessage message) {

        // Skips device data while valueChanged or valueChanging is set, so the current selection
        // is left untouched.
        if (valueChanged || valueChanging) {
            return;
        }
        if (mMainActivity == null) {
            return;
        }

        if (!MessageHelper.isMessageOk(message)) {
            return;
        }
        Map<String, Object> messageData = mMainActivity.parseMessage(message);
        processResponse(messageData);
    }

    public void processResponse(Map<String, Object> arguments) {

        if (arguments == null) {
            return;
        }
        this.setEnabled(true);

        String outputDiplex1 = ObjectConvertUtils.convertInstanceOfObject(arguments.get(PARAM_OUTPUT_DIPLEX_1), String.class);
        String inputDiplex1 = ObjectConvertUtils.convertInstanceOfObject(arguments.get(PARAM_INPUT_DIPLEX_1), String.class);
        String outputDiplex2 = ObjectConvertUtils.convertInstanceOfObject(arguments.get(PARAM_OUTPUT_DIPLEX_2), String.class);
        String inputDiplex2 = ObjectConvertUtils.convertInstanceOfObject(arguments.get(PARAM_INPUT_DIPLEX_2), String.class);

        List<String> validList1 = Arrays.asList(validOptions1);
        List<String> validList2 = Arrays.asList(validOptions2);

        // A slot is valid only when both types are present, the input type is in that slot's
        // allowed list, and the output equals the input ignoring case. For example, input CXF085
        // with output cxf085 makes slot 1 valid, while input CXF085 with output CXF065 makes it
        // invalid.
        boolean validEnable1 = outputDiplex1 != null &&
                inputDiplex1 != null &&
                validList1.contains(inputDiplex1) &&
                outputDiplex1.equalsIgnoreCase(inputDiplex1);

        boolean validEnable2 = outputDiplex2 != null &&
                inputDiplex2 != null &&
                validList2.contains(inputDiplex2) &&
                outputDiplex2.equalsIgnoreCase(inputDiplex2);

        // setValues is called only when the built string differs from the current values, so
        // repeated identical responses do not call it again.
        String newOptions = buildOptions(inputDiplex1, validEnable1, inputDiplex2, validEnable2);
        if (newOptions != null && !newOptions.equals(getValues())) {
            setValues(newOptions);
        }

        if (getValues() != null) {

            // Looks up the button by the label without the {1} or {2} suffix that buildOptions
            // adds. The button is enabled only when its slot is valid, and a missing entry is
            // skipped.
            String input1Selection = getDiplexOption(1, validEnable1, inputDiplex1);
            RadioButton inputSelection1 = valueRadioMap.get(input1Selection);
            if (inputSelection1 != null) {
                inputSelection1.setEnabled(validEnable1);
            }

            String input2Selection = getDiplexOption(2, validEnable2, inputDiplex2);
            RadioButton inputSelection2 = valueRadioMap.get(input2Selection);
            if (inputSelection2 != null) {
                inputSelection2.setEnabled(validEnable2);
            }
        }

        // The selected value itself comes from the DIPLEX_SELECTION entry, handled by the
        // inherited handleResponse after the labels are in place.
        handleResponse(arguments, PARAM_DIPLEX_SELECTION);
    }

    /**
     * Joins both full labels with a comma. With a valid CXF065 on slot 1 and an invalid slot 2,
     * the result is Diplexer 1 (65 MHz){1},Diplexer 2 (204/65 MHz){2}.
     */
    private String buildOptions(String input1, boolean valid1, String input2, boolean valid2) {

        StringBuilder options = new StringBuilder();

        String option1 = getFullDiplexOption(1, valid1, input1);
        options.append(option1);

        options.append(",");

        String option2 = getFullDiplexOption(2, valid2, input2);
        options.append(option2);

        return options.toString();
    }

    /**
     * Appends the slot marker {1} for diplex 1 and {2} for any other number.
     */
    private String getFullDiplexOption(int diplex, boolean validEnable, String input) {

        StringBuilder fullOption = new StringBuilder();
        fullOption.append(getDiplexOption(diplex, validEnable, input));

        if (diplex == 1) {
            fullOption.append("{1}");
        } else {
            fullOption.append("{2}");
        }

        return fullOption.toString();
    }

    /**
     * Builds the visible label Diplexer N (band). When validEnable is false the input is never
     * read, so a null input is harmless. When it is true the input must be non-null, which
     * processResponse ensures through its validity check. Codes outside the three known types
     * produce (--).
     */
    private String getDiplexOption(int diplex, boolean validEnable, String input) {

        StringBuilder option = new StringBuilder();
        if (diplex == 1) {
            option.append(OPTION_1_PREFIX);
        } else {
            option.append(OPTION_2_PREFIX);
        }

        option.append("(");

        if (validEnable) {
            switch (input.toUpperCase()) {
                case DIPLEX_CXF065:
                    option.append(OPTION_65);
                    break;
                case DIPLEX_CXF085:
                    option.append(OPTION_85);
                    break;
                case DIPLEX_CXF204:
                    option.append(OPTION_204);
                    break;
                default:
                    option.append("--");
            }

        } else {
            if (diplex == 1) {
                option.append(OPTION_1_INVALID);
            } else {
                option.append(OPTION_2_INVALID);
            }
        }

        option.append(")");

        return option.toString();
    }


    /**
     * Returns true only for a RIS modem driver whose drive status is not comm-only, read from the
     * activity's system configuration. Returns false when no activity is available.
     */
    private boolean isRisAndNotCommOnly() {
        boolean isRis = false;

        if (mMainActivity != null) {
            Map<String, Object> sysMessage = mMainActivity.getSysConfig();
            final Driver driver = DriverHelper.MODEM.getDriverEnum(sysMessage);
            final boolean commOnly = DriverHelper.MODEM.isDriveStatus(sysMessage, DriverStatus.COMM_ONLY.getByte());

            isRis = driver.isRisModule() && !commOnly;
        }

        return isRis;
    }

    /**
     * Runs the base change handling first, then adds the remote RIS control warning for RIS
     * modules.
     */
    @Override
    public void onValueChange() {
        super.onValueChange();

        if (isRisModule) {
            saveValueChangedSupport.addSaveWarning("NOTIFICATION_REMOTE_RIS_CONTROL",
                    null);
        }
    }
}
