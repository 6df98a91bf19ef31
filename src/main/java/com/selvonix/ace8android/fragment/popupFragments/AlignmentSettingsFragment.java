/*
 * Shows and edits a device's alignment settings: it asks for the "alignment_settings" message,
 * turns the reply's OPTIONS bitmask and scaled numbers into checkboxes, radios and text fields,
 * and on save packs the controls back into an "alignment_settings_save" message. Two boolean
 * arrays, indexed by AlignmentOptions ordinal, record which controls the user has changed or is
 * editing, so a refresh never overwrites them. Change tracking stays off until the first reply has
 * been applied. It is also switched off while a reply fills the controls. A save reply, matched by
 * its app id, clears all tracking again.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.Format;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AlignmentSettingsFragment extends BaseAdjustmentFragment implements OnBackPressedExtra
{
    // Keeps id of the ACK message, -1 indicates no ACK message
    private int mSaveAppId = -1;

    private ViewGroup root;

    private CheckBox fwdPathCheck;
    private CheckBox retPathCheck;
    private CheckBox setResPilotCheck;
    private CheckBox setGainCheck;
    private CheckBox setSlopeCheck;
    private CheckBox storeOptCheck;
    private CheckBox setOptCheck;
    private CheckBox setACCheck;
    private CheckBox clearAllCheck;
    private RadioGroup fwdPathOptionsRadios;
    private CustomEditText gainEdit;
    private CustomEditText slopeEdit;
    private CustomEditText optLimitEdit;
    private CustomEditText acVoltageEdit;
    private CustomEditText retGainBoostEdit;
    private CustomEditText retSlopeBoostEdit;

    /**
     * OPTIONS bitmask from the last reply; stays null until the first reply carries OPTIONS, and
     * saveValue sends nothing while it is null.
     */
    private Short mCurrentOptionsValue;
    /**
     * FWD_VALUE from the last reply (1 pilot, 2 OMI); set only when the reply has that key, and
     * compared against only for settings version 1.
     */
    private Short mCurrentFwdValue;

    /**
     * True only for the drivers listed in onCreateView when compareSw against "1.4.0" returns zero
     * or less; gates both boost fields on screen, in replies and in saves.
     */
    private boolean boostEnabled = false;
    /**
     * Read from the UI settings in onCreateView; decides which controls are hidden and which
     * return and forward path bits are read and written.
     */
    boolean opticsEnabled = true;

    /**
     * Per-control "user changed this" flags, indexed by AlignmentOptions ordinal and cleared by
     * resetChanged after a save is acknowledged.
     */
    boolean[] controlValueChanged;
    /**
     * Per-control "user is editing this" flags with the same indexing; either flag stops
     * handleRequest from overwriting the control.
     */
    boolean[] controlValueChanging;

    /**
     * Marks enum entries that are text fields and own no bit in the OPTIONS mask.
     */
    private final static int CTRL_ID_NO_VALUE = 0;

    /**
     * Links each control id to its bit in the OPTIONS mask, and its ordinal indexes the
     * change-tracking arrays. RET_PATH and RET_PATH_NON_OMI share one control id, so the lookup
     * map keeps the later RET_PATH_NON_OMI for that id. Setting and reading the return path flag
     * both go through that entry, so the two stay consistent.
     */
    public enum AlignmentOptions
    {
        FWD_PATH(1, R.id.fwd_path),
        RET_PATH(2, R.id.ret_path_omi),
        GAIN_LIMITS(4, R.id.set_interstage_gain),
        STORE_OPTICAL(8, R.id.store_optical),
        OPT_LIMIT(16, R.id.set_optical),
        AC_LIMITS(32, R.id.set_ac_voltage),
        CLEAR_ALL(64, R.id.clear_all),
        FWD_PATH_PILOT(128, R.id.fwd_path_pilot),
        FWD_PATH_OMI(256, R.id.fwd_path_omi),
        RET_PATH_NON_OMI(512, R.id.ret_path_omi),
        SLOPE_LIMITS(1024, R.id.set_interstage_slope),
        RESERVE_LIMITS(2048, R.id.set_res_pilot),
        GAIN_VALUE(CTRL_ID_NO_VALUE, R.id.interstage_gain_value),
        SLOPE_VALUE(CTRL_ID_NO_VALUE, R.id.interstage_slope_value),
        OPT_LIMIT_VALUE(CTRL_ID_NO_VALUE, R.id.optical_value),
        AC_VALUE(CTRL_ID_NO_VALUE, R.id.ac_voltage_value),
        RETURN_PATH_GAIN_BOOST(CTRL_ID_NO_VALUE, R.id.return_gain_boost_value),
        RETURN_PATH_SLOPE_BOOST(CTRL_ID_NO_VALUE, R.id.return_slope_boost_value);

        private final int value;
        private final int controlId;

        private AlignmentOptions(int value, int controlId)
        {
            this.value = value;
            this.controlId = controlId;
        }

        public int getValue()
        {
            return value;
        }

        public int getControlId()
        {
            return controlId;
        }

        /**
         * Filled in declaration order by the static block, so with a duplicate control id the last
         * declared option wins.
         */
        private final static Map<Integer, AlignmentOptions> ctrlIdAlignmentOptionsMap = new HashMap<Integer, AlignmentOptions>();

        static
        {
            for (AlignmentOptions option : values())
            {
                ctrlIdAlignmentOptionsMap.put(option.controlId, option);
            }
        }

        /**
         * Returns null for an id not listed above, such as the -1 a RadioGroup reports after
         * clearCheck.
         */
        public static AlignmentOptions getAlignmentOptionForCtrlId(int ctrlId)
        {
            return ctrlIdAlignmentOptionsMap.get(ctrlId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Sized to the enum, not to the number of controls, because the flags are indexed by
        // ordinal.
        controlValueChanged = new boolean[AlignmentOptions.values().length];
        controlValueChanging = new boolean[AlignmentOptions.values().length];

        Arrays.fill(controlValueChanged, false);
        Arrays.fill(controlValueChanging, false);

        root = (ViewGroup) inflater.inflate(R.layout.fragment_alignment_settings, container, false);
        // Only the views found below are wired to listeners, and each cast assumes the layout
        // holds that widget type under that id.
        ViewHelper.setupFocusHack(root);

        fwdPathCheck = (CheckBox) root.findViewById(R.id.fwd_path);
        retPathCheck = (CheckBox) root.findViewById(R.id.ret_path_omi);
        setResPilotCheck = (CheckBox) root.findViewById(R.id.set_res_pilot);
        setGainCheck = (CheckBox) root.findViewById(R.id.set_interstage_gain);
        setSlopeCheck = (CheckBox) root.findViewById(R.id.set_interstage_slope);
        storeOptCheck = (CheckBox) root.findViewById(R.id.store_optical);
        setOptCheck = (CheckBox) root.findViewById(R.id.set_optical);
        setACCheck = (CheckBox) root.findViewById(R.id.set_ac_voltage);
        clearAllCheck = (CheckBox) root.findViewById(R.id.clear_all);
        fwdPathOptionsRadios = (RadioGroup) root.findViewById(R.id.fwd_path_options);

        View acContainer = root.findViewById(R.id.ac_container);
        View slopeContainer = root.findViewById(R.id.slope_container);
        View gainContainer = root.findViewById(R.id.gain_container);
        View inputContainer = root.findViewById(R.id.input_container);
        View returnGainBoostContainer = root.findViewById(R.id.return_gain_boost_container);
        View returnSlopeBoostContainer = root.findViewById(R.id.return_slope_boost_container);

        gainEdit = (CustomEditText) gainContainer.findViewById(R.id.interstage_gain_value);
        slopeEdit = (CustomEditText) slopeContainer.findViewById(R.id.interstage_slope_value);
        optLimitEdit = (CustomEditText) inputContainer.findViewById(R.id.optical_value);
        acVoltageEdit = (CustomEditText) acContainer.findViewById(R.id.ac_voltage_value);
        retGainBoostEdit = (CustomEditText) root.findViewById(R.id.return_gain_boost_value);
        retSlopeBoostEdit = (CustomEditText) root.findViewById(R.id.return_slope_boost_value);

        // Without optics, every optical control and the forward radio group are hidden, and the
        // return path checkbox maps to the RET_PATH_NON_OMI bit.
        opticsEnabled = UISettings.getSettings().getSetButtonSettings().getOptical();
        if (!opticsEnabled)
        {
            setOptCheck.setVisibility(View.GONE);
            inputContainer.setVisibility(View.GONE);
            storeOptCheck.setVisibility(View.GONE);
            fwdPathOptionsRadios.setVisibility(View.GONE);
            retPathCheck.setText("Run return path automatic alignment");
        }
        else
        {
            // With settings version 1 the reserve pilot box starts disabled; handleRequest enables
            // it only when a reply carries PILOT_RES_ENABLED.
            if (UISettings.getSettings().getSetButtonSettings().getVersion() == 1)
            {
                setResPilotCheck.setEnabled(false);
            }
            // With optics the slope limit controls are hidden; without optics they stay visible.
            setSlopeCheck.setVisibility(View.GONE);
            slopeContainer.setVisibility(View.GONE);
        }

        Map<String, Object> sysConfig = getMainActivity().getSysConfig();
        Driver driver = DriverHelper.STATION.getDriverEnum(sysConfig);
        // Boost fields exist only for these drivers; for every other driver boostEnabled keeps its
        // default of false.
        if (ACDriver.ACE3.equals(driver) || ACDriver.AC3010.equals(driver) || ACDriver.AC3210.equals(driver) ||
                ACDriver.AC3210_2ndGen.equals(driver) || ACDriver.AC3020.equals(driver))
        {
            boostEnabled = SessionInfo.getInstance().compareSw("1.4.0", "\\.") <= 0;
        }

        // Only the labels change for this driver; the bits and ids that are sent stay the same.
        if (ACDriver.ICON7900.equals(driver))
        {
            retPathCheck.setText("Run return path Intelligent automatic alignment");
            RadioButton omiRadio = (RadioButton) root.findViewById(R.id.fwd_path_omi);
            omiRadio.setText("Intelligent");
        }

        returnGainBoostContainer.setVisibility(boostEnabled ? View.VISIBLE : View.GONE);
        returnSlopeBoostContainer.setVisibility(boostEnabled ? View.VISIBLE : View.GONE);

        setupListeners();

        setHasOptionsMenu(true);
        return root;
    }

    private void setupListeners()
    {
        // Tracking starts disabled so that neither listener setup nor the first fill of the
        // controls counts as a user change; messageReceived turns it on after the first data
        // reply.
        valueChangedSupport.setEnabled(false);

        fwdPathCheck.setOnCheckedChangeListener(onCheckChangedListener);
        retPathCheck.setOnCheckedChangeListener(onCheckChangedListener);

        setResPilotCheck.setOnCheckedChangeListener(onCheckChangedListener);
        setGainCheck.setOnCheckedChangeListener(onCheckChangedListener);
        setSlopeCheck.setOnCheckedChangeListener(onCheckChangedListener);
        storeOptCheck.setOnCheckedChangeListener(onCheckChangedListener);
        setOptCheck.setOnCheckedChangeListener(onCheckChangedListener);
        setACCheck.setOnCheckedChangeListener(onCheckChangedListener);
        clearAllCheck.setOnCheckedChangeListener(onCheckChangedListener);
        fwdPathOptionsRadios.setOnCheckedChangeListener(onRadioCheckedChangeListener);

        gainEdit.setOnImeBackListener(onImeBackListener);
        slopeEdit.setOnImeBackListener(onImeBackListener);
        optLimitEdit.setOnImeBackListener(onImeBackListener);
        acVoltageEdit.setOnImeBackListener(onImeBackListener);
        retGainBoostEdit.setOnImeBackListener(onImeBackListener);
        retSlopeBoostEdit.setOnImeBackListener(onImeBackListener);

        // The Done action is what onEditorActionListener turns into a committed change, so every
        // field must offer it.
        gainEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        slopeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        optLimitEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        acVoltageEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        retGainBoostEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        retSlopeBoostEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        gainEdit.setOnClickListener(onClickListener);
        slopeEdit.setOnClickListener(onClickListener);
        optLimitEdit.setOnClickListener(onClickListener);
        acVoltageEdit.setOnClickListener(onClickListener);
        retGainBoostEdit.setOnClickListener(onClickListener);
        retSlopeBoostEdit.setOnClickListener(onClickListener);

        gainEdit.setOnFocusChangeListener(onFocusChangeListener);
        slopeEdit.setOnFocusChangeListener(onFocusChangeListener);
        optLimitEdit.setOnFocusChangeListener(onFocusChangeListener);
        acVoltageEdit.setOnFocusChangeListener(onFocusChangeListener);
        retGainBoostEdit.setOnFocusChangeListener(onFocusChangeListener);
        retSlopeBoostEdit.setOnFocusChangeListener(onFocusChangeListener);

        gainEdit.setOnEditorActionListener(onEditorActionListener);
        slopeEdit.setOnEditorActionListener(onEditorActionListener);
        optLimitEdit.setOnEditorActionListener(onEditorActionListener);
        acVoltageEdit.setOnEditorActionListener(onEditorActionListener);
        retGainBoostEdit.setOnEditorActionListener(onEditorActionListener);
        retSlopeBoostEdit.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Enables or disables every child of the forward path radio group together; called with the
     * forward path checkbox state.
     */
    private void setRadiosEnabled(boolean enabled)
    {
        int children = fwdPathOptionsRadios.getChildCount();

        for (int i = 0; i < children; i++)
        {
            View v = fwdPathOptionsRadios.getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Requests fresh data; handleRequest will still skip any control whose changed or
            // changing flag is set.
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Routes a reply. A reply whose app id matches the pending save id only clears the change
     * flags. Any other reply fills the controls with tracking off and then turns tracking on, so
     * the setChecked and setText calls do not mark controls as user changed.
     */
    @Override
    public void messageReceived(EMSMessage message)
    {
        if (mSaveAppId != -1 && message.getAppId() == mSaveAppId)
        {
            // Cleared first so that later replies that reuse no id go down the data branch.
            mSaveAppId = -1;
            resetChanged();
        }
        else
        {
            valueChangedSupport.setEnabled(false);
            handleRequest(message);
            valueChangedSupport.setEnabled(true);
        }
    }

    /**
     * Copies one parsed reply into the controls. Each control is left alone when getChanged
     * reports it as changed or being edited. Keys missing from the map leave their controls as
     * they are, and a failed or unparsable message changes nothing.
     */
    private void handleRequest(EMSMessage message)
    {
        if (!MessageHelper.isMessageOk(message))
            return;

        Map<String, Object> map = getMainActivity().parseMessage(message);
        if (map == null)
            return;

        if (map.get("OPTIONS") != null)
        {
            // Short.valueOf requires decimal text within the short range; other text throws a
            // NumberFormatException.
            short optionsValue = Short.valueOf(map.get("OPTIONS").toString());

            mCurrentOptionsValue = optionsValue;

            // Example: OPTIONS 2068 is 2048 + 16 + 4, so below the reserve pilot, optical limit
            // and gain limit boxes are checked and all others are cleared.
            if (!getChanged(fwdPathCheck.getId()))
            {
                // Version 1 uses the single FWD_PATH bit and also sets the radios' enabled state.
                // Other versions check the box if either the pilot bit (128) or the OMI bit (256)
                // is set, and without optics only the pilot bit counts.
                if (UISettings.getSettings().getSetButtonSettings().getVersion() == 1)
                {
                    boolean fwdPath = (optionsValue & AlignmentOptions.FWD_PATH.getValue()) == AlignmentOptions.FWD_PATH.getValue();
                    fwdPathCheck.setChecked(fwdPath);
                    setRadiosEnabled(fwdPath);
                }
                else
                {
                    if (opticsEnabled)
                    {
                        fwdPathCheck.setChecked((optionsValue & AlignmentOptions.FWD_PATH_PILOT.getValue()) == AlignmentOptions.FWD_PATH_PILOT.getValue()
                                || (optionsValue & AlignmentOptions.FWD_PATH_OMI.getValue()) == AlignmentOptions.FWD_PATH_OMI.getValue());
                    }
                    else
                    {
                        fwdPathCheck.setChecked((optionsValue & AlignmentOptions.FWD_PATH_PILOT.getValue()) == AlignmentOptions.FWD_PATH_PILOT.getValue());
                    }
                }
            }

            if (!getChanged(setGainCheck.getId()))
            {
                setGainCheck.setChecked((optionsValue & AlignmentOptions.GAIN_LIMITS.getValue()) == AlignmentOptions.GAIN_LIMITS.getValue());
            }

            if (!getChanged(setSlopeCheck.getId()))
            {
                setSlopeCheck.setChecked((optionsValue & AlignmentOptions.SLOPE_LIMITS.getValue()) == AlignmentOptions.SLOPE_LIMITS.getValue());
            }

            if (!getChanged(storeOptCheck.getId()))
            {
                storeOptCheck.setChecked((optionsValue & AlignmentOptions.STORE_OPTICAL.getValue()) == AlignmentOptions.STORE_OPTICAL.getValue());
            }

            if (!getChanged(setOptCheck.getId()))
            {
                setOptCheck.setChecked((optionsValue & AlignmentOptions.OPT_LIMIT.getValue()) == AlignmentOptions.OPT_LIMIT.getValue());
            }

            if (!getChanged(setACCheck.getId()))
            {
                setACCheck.setChecked((optionsValue & AlignmentOptions.AC_LIMITS.getValue()) == AlignmentOptions.AC_LIMITS.getValue());
            }

            // The return path box reads bit 2 with optics and bit 512 without, matching what
            // saveValue writes.
            if (!getChanged(retPathCheck.getId()))
            {
                if (opticsEnabled)
                {
                    retPathCheck.setChecked((optionsValue & AlignmentOptions.RET_PATH.getValue()) == AlignmentOptions.RET_PATH.getValue());
                }
                else
                {
                    retPathCheck.setChecked((optionsValue & AlignmentOptions.RET_PATH_NON_OMI.getValue()) == AlignmentOptions.RET_PATH_NON_OMI.getValue());
                }
            }

            // The radios are skipped if either radio was touched. FWD_VALUE, when present, takes
            // priority over the pilot and OMI bits, and any value other than 1 or 2 clears the
            // selection.
            if (!getChanged(R.id.fwd_path_pilot) && !getChanged(R.id.fwd_path_omi))
            {
                if (map.get("FWD_VALUE") != null)
                {
                    short fwdValue = Short.valueOf(map.get("FWD_VALUE").toString());

                    mCurrentFwdValue = fwdValue;

                    if (fwdValue == 1)
                    {
                        fwdPathOptionsRadios.check(R.id.fwd_path_pilot);
                    }
                    else if (fwdValue == 2)
                    {
                        fwdPathOptionsRadios.check(R.id.fwd_path_omi);
                    }
                    else
                    {
                        fwdPathOptionsRadios.clearCheck();
                    }
                }
                else if ((optionsValue & AlignmentOptions.FWD_PATH_PILOT.getValue()) == AlignmentOptions.FWD_PATH_PILOT.getValue())
                {
                    fwdPathOptionsRadios.check(R.id.fwd_path_pilot);
                }
                else if ((optionsValue & AlignmentOptions.FWD_PATH_OMI.getValue()) == AlignmentOptions.FWD_PATH_OMI.getValue())
                {
                    fwdPathOptionsRadios.check(R.id.fwd_path_omi);
                }
                else
                {
                    fwdPathOptionsRadios.clearCheck();
                }
            }

            // With version 1, this is where the reserve pilot box is enabled once the reply
            // carries PILOT_RES_ENABLED; its checked state follows bit 2048 for every version.
            if (!getChanged(setResPilotCheck.getId()))
            {
                if (UISettings.getSettings().getSetButtonSettings().getVersion() == 1)
                {
                    if (map.get("PILOT_RES_ENABLED") != null)
                    {
                        setResPilotCheck.setEnabled(true);
                    }
                }
                setResPilotCheck.setChecked((optionsValue & AlignmentOptions.RESERVE_LIMITS.getValue()) == AlignmentOptions.RESERVE_LIMITS.getValue());
            }

            if (!getChanged(clearAllCheck.getId()))
            {
                clearAllCheck.setChecked((optionsValue & AlignmentOptions.CLEAR_ALL.getValue()) == AlignmentOptions.CLEAR_ALL.getValue());
            }
        }

        // The device sends a scaled integer; StringTools formats it with the HUNDRETH_ONE rule,
        // and saveValue parses it back with Format.HUNDRETH_ONE.
        if (map.get("GAIN_VALUE") != null)
        {
            if (!getChanged(gainEdit.getId()))
            {
                short gainValue = Short.valueOf(map.get("GAIN_VALUE").toString());

                String gainFormatted = StringTools.getFormattedString(Integer.valueOf(gainValue), StringTools.StringFormatting.HUNDRETH_ONE);

                gainEdit.setText(gainFormatted);
            }
        }

        if (map.get("SLOPE_VALUE") != null)
        {
            if (!getChanged(slopeEdit.getId()))
            {
                short slopeValue = Short.valueOf(map.get("SLOPE_VALUE").toString());

                String slopeFormatted = StringTools.getFormattedString(Integer.valueOf(slopeValue), StringTools.StringFormatting.HUNDRETH_ONE);

                slopeEdit.setText(slopeFormatted);
            }
        }

        if (map.get("OPT_LIMITS_VALUE") != null)
        {
            if (!getChanged(optLimitEdit.getId()))
            {
                short optLimitValue = Short.valueOf(map.get("OPT_LIMITS_VALUE").toString());

                String optLimitFormatted = StringTools.getFormattedString(Integer.valueOf(optLimitValue), StringTools.StringFormatting.HUNDRETH_ONE);

                optLimitEdit.setText(optLimitFormatted);
            }
        }

        // The AC value is the only field that uses the HUNDRETH_ZERO rule both when shown and when
        // saved.
        if (map.get("AC_VALUE") != null)
        {
            if (!getChanged(acVoltageEdit.getId()))
            {
                short acLimitValue = Short.valueOf(map.get("AC_VALUE").toString());

                String acLimitFormatted = StringTools.getFormattedString(Integer.valueOf(acLimitValue), StringTools.StringFormatting.HUNDRETH_ZERO);

                acVoltageEdit.setText(acLimitFormatted);
            }
        }

        // Boost keys are ignored unless the driver enabled boost, even if the reply contains them.
        if (boostEnabled)
        {
            if (map.get("RETURN_GAIN_BOOST_VALUE") != null)
            {
                if (!getChanged(retGainBoostEdit.getId()))
                {
                    short gainBoostValue = Short.valueOf(map.get("RETURN_GAIN_BOOST_VALUE").toString());

                    String gainBoostFormatted = StringTools.getFormattedString(Integer.valueOf(gainBoostValue), StringTools.StringFormatting.HUNDRETH_ONE);

                    retGainBoostEdit.setText(gainBoostFormatted);
                }
            }

            if (map.get("RETURN_SLOPE_BOOST_VALUE") != null)
            {
                if (!getChanged(retSlopeBoostEdit.getId()))
                {
                    short slopeBoostValue = Short.valueOf(map.get("RETURN_SLOPE_BOOST_VALUE").toString());

                    String slopeBoostFormatted = StringTools.getFormattedString(Integer.valueOf(slopeBoostValue), StringTools.StringFormatting.HUNDRETH_ONE);

                    retSlopeBoostEdit.setText(slopeBoostFormatted);
                }
            }
        }
    }

    @Override
    public void sendMessage()
    {
        // Requests the current settings; the reply comes back through messageReceived with this
        // fragment as receiver.
        EMSMessage msg = getMainActivity().createMessage("alignment_settings");
        getMainActivity().sendMessage(msg, this);
    }

    /**
     * Builds a save message that holds only what differs or was edited. The OPTIONS mask is
     * rebuilt from scratch from every checkbox and sent only if it differs from the last received
     * mask. Text fields are sent only when flagged as changed and when parsing gives a non-null
     * value. The fragment is popped after sending. With no OPTIONS reply yet, it returns before
     * sending or popping.
     */
    @Override
    public void saveValue()
    {
        Map<String, Object> saveValues = new HashMap<String, Object>();

        if (mCurrentOptionsValue == null)
            return;

        int optionsValue = 0;
        int fwdValue = 0;

        // Example: with optics, return path and gain limit checked and nothing else, the mask is 2
        // | 4 = 6.
        if (opticsEnabled)
        {
            if (retPathCheck.isChecked())
            {
                optionsValue |= AlignmentOptions.RET_PATH.getValue();
            }
        }
        else
        {
            if (retPathCheck.isChecked())
            {
                optionsValue |= AlignmentOptions.RET_PATH_NON_OMI.getValue();
            }
        }

        if (setResPilotCheck.isChecked())
        {
            optionsValue |= AlignmentOptions.RESERVE_LIMITS.getValue();
        }

        if (setGainCheck.isChecked())
        {
            optionsValue |= AlignmentOptions.GAIN_LIMITS.getValue();
        }

        if (setSlopeCheck.isChecked())
        {
            optionsValue |= AlignmentOptions.SLOPE_LIMITS.getValue();
        }

        if (storeOptCheck.isChecked())
        {
            optionsValue |= AlignmentOptions.STORE_OPTICAL.getValue();
        }

        if (setOptCheck.isChecked())
        {
            optionsValue |= AlignmentOptions.OPT_LIMIT.getValue();
        }

        if (setACCheck.isChecked())
        {
            optionsValue |= AlignmentOptions.AC_LIMITS.getValue();
        }

        if (clearAllCheck.isChecked())
        {
            optionsValue |= AlignmentOptions.CLEAR_ALL.getValue();
        }

        // Version 2 writes the forward choice as bits: the OMI radio gives 256 and the pilot radio
        // gives 128. With optics and no radio selected, no forward bit is set. Without optics, a
        // checked box always means pilot.
        if (UISettings.getSettings().getSetButtonSettings().getVersion() == 2)
        {
            if (fwdPathCheck.isChecked())
            {
                if (opticsEnabled)
                {
                    if (fwdPathOptionsRadios.getCheckedRadioButtonId() == R.id.fwd_path_omi)
                    {
                        optionsValue |= AlignmentOptions.FWD_PATH_OMI.getValue();
                    }
                    else if (fwdPathOptionsRadios.getCheckedRadioButtonId() == R.id.fwd_path_pilot)
                    {
                        optionsValue |= AlignmentOptions.FWD_PATH_PILOT.getValue();
                    }
                }
                else
                {
                    optionsValue |= AlignmentOptions.FWD_PATH_PILOT.getValue();
                }
            }
        }
        else
        {
            // Any other version sets FWD_PATH (1) from the checkbox and keeps the radio choice in
            // fwdValue, 1 for pilot and 2 for OMI, and 0 when none is selected.
            if (fwdPathCheck.isChecked())
            {
                optionsValue |= AlignmentOptions.FWD_PATH.getValue();
            }

            if (fwdPathOptionsRadios.getCheckedRadioButtonId() == R.id.fwd_path_pilot)
            {
                fwdValue = 1;
            }
            else if (fwdPathOptionsRadios.getCheckedRadioButtonId() == R.id.fwd_path_omi)
            {
                fwdValue = 2;
            }
        }

        // The int is compared with the unboxed Short, so equal numbers mean no OPTIONS key is
        // sent.
        if (optionsValue != mCurrentOptionsValue)
        {
            saveValues.put("OPTIONS", optionsValue);
        }

        // FWD_VALUE is sent only for version 1, and only when it differs from the last received
        // FWD_VALUE.
        if (UISettings.getSettings().getSetButtonSettings().getVersion() == 1)
        {
            if (mCurrentFwdValue != null && mCurrentFwdValue != fwdValue)
            {
                saveValues.put("FWD_VALUE", fwdValue);
            }
        }

        if (getChanged(gainEdit.getId()))
        {
            // Only an edited field is parsed; a null result leaves its key out of the save and
            // does not stop the rest.
            Short gainValue = Format.HUNDRETH_ONE.getScaledValue(gainEdit.getText().toString());

            if (gainValue != null)
            {
                saveValues.put("GAIN_VALUE", gainValue);
            }
        }

        if (getChanged(slopeEdit.getId()))
        {
            Short slopeValue = Format.HUNDRETH_ONE.getScaledValue(slopeEdit.getText().toString());

            if (slopeValue != null)
            {
                saveValues.put("SLOPE_VALUE", slopeValue);
            }
        }

        if (getChanged(optLimitEdit.getId()))
        {
            Short optLimitValue = Format.HUNDRETH_ONE.getScaledValue(optLimitEdit.getText().toString());

            if (optLimitValue != null)
            {
                saveValues.put("OPT_LIMITS_VALUE", optLimitValue);
            }
        }

        if (getChanged(acVoltageEdit.getId()))
        {
            Short acLimitValue = Format.HUNDRETH_ZERO.getScaledValue(acVoltageEdit.getText().toString());

            if (acLimitValue != null)
            {
                saveValues.put("AC_VALUE", acLimitValue);
            }
        }

        if (boostEnabled)
        {
            if (getChanged(retGainBoostEdit.getId()))
            {
                Short retGainBoostValue = Format.HUNDRETH_ONE.getScaledValue(retGainBoostEdit.getText().toString());

                if (retGainBoostValue != null)
                {
                    saveValues.put("RETURN_GAIN_BOOST_VALUE", retGainBoostValue);
                }
            }

            if (getChanged(retSlopeBoostEdit.getId()))
            {
                Short retSlopeBoostValue = Format.HUNDRETH_ONE.getScaledValue(retSlopeBoostEdit.getText().toString());

                if (retSlopeBoostValue != null)
                {
                    saveValues.put("RETURN_SLOPE_BOOST_VALUE", retSlopeBoostValue);
                }
            }
        }

        // The app id is kept only when a message was created, so messageReceived can recognise the
        // acknowledgement and reset the flags.
        EMSMessage msg = getMainActivity().createMessage("alignment_settings_save", saveValues);
        if (msg != null)
        {
            mSaveAppId = msg.getAppId();
            getMainActivity().sendMessage(msg, this);
        }

        // Runs even when no message was created, so the screen closes anyway.
        getMainActivity().popFragment();
    }

    @Override
    public void onValueChange()
    {

    }

    /**
     * Receives the newly checked radio id; after clearCheck that id is -1, which maps to no
     * option, so setChanged ignores it.
     */
    private final RadioGroup.OnCheckedChangeListener onRadioCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i)
        {
            setChanged(i, true);
        }
    };

    /**
     * Every checkbox counts as changed on toggle. The forward path box also enables or disables
     * its radios, even while tracking is off during a refresh.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckChangedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
        {
            if (compoundButton.getId() == fwdPathCheck.getId())
            {
                setRadiosEnabled(b);
            }

            setChanged(compoundButton.getId(), true);
        }
    };

    /**
     * A tap marks the field as being edited, which stops refreshes from overwriting it before it
     * is committed.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setChanging(view.getId(), true);
        }
    };

    /**
     * Gaining focus marks the field as being edited; losing focus clears that flag but does not
     * mark the field changed.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
    {
        public void onFocusChange(View view, boolean b)
        {
            setChanging(view.getId(), b);
        }
    };

    /**
     * Backing out of the keyboard drops the editing flag without committing, so the next refresh
     * may overwrite the typed text.
     */
    private final OnImeBackListener onImeBackListener = new OnImeBackListener()
    {
        @Override
        public void OnBack(CustomEditText v)
        {
            setChanging(v.getId(), false);
        }
    };

    /**
     * Done commits the edit: setChanged marks the field changed, clears its editing flag and
     * notifies the save listener. The keyboard is closed only when easy multi-editing is off.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            if (EditorInfo.IME_ACTION_DONE == actionId)
            {
                if (!Preferences.isEasyMultiEditingEnabled())
                {
                    InputMethodCloser.closeInput(view);
                }
                setChanged(view.getId(), true);
                return true;
            }
            return false;
        }
    };

    @Override
    public void setValueChanging(boolean changed)
    {
        // intentionally empty.
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener)
    {
        valueChangedSupport.setListener(listener);
    }

    /**
     * Clears both flag arrays so that every control follows the next reply again; called when the
     * save acknowledgement arrives.
     */
    @Override
    public void resetChanged()
    {
        for (int i = 0; i < controlValueChanged.length; i++)
        {
            controlValueChanged[i] = false;
            controlValueChanging[i] = false;
        }
    }

    /**
     * Ignores ids with no AlignmentOptions entry, and ignores every call while tracking is off. A
     * change to true also clears the editing flag and fires the save listener. A change to false
     * only clears the changed flag.
     */
    private void setChanged(int ctrlId, boolean changed)
    {
        AlignmentOptions alignmentOption = AlignmentOptions.getAlignmentOptionForCtrlId(ctrlId);

        if (alignmentOption != null && valueChangedSupport.isEnabled())
        {
            controlValueChanged[alignmentOption.ordinal()] = changed;
            if (changed)
            {
                controlValueChanging[alignmentOption.ordinal()] = false;
                valueChangedSupport.fire(true);
            }
        }
    }

    /**
     * Uses the same guards as setChanged, but only sets the editing flag and fires nothing.
     */
    private void setChanging(int ctrlId, boolean b)
    {
        AlignmentOptions alignmentOption = AlignmentOptions.getAlignmentOptionForCtrlId(ctrlId);

        if (alignmentOption != null && valueChangedSupport.isEnabled())
        {
            controlValueChanging[alignmentOption.ordinal()] = b;
        }
    }

    /**
     * Looks up the option without a null check, so callers pass only control ids listed in
     * AlignmentOptions. It returns true if the control is changed or still being edited.
     */
    private boolean getChanged(int ctrlId)
    {
        AlignmentOptions alignmentOption = AlignmentOptions.getAlignmentOptionForCtrlId(ctrlId);
        return controlValueChanged[alignmentOption.ordinal()] || controlValueChanging[alignmentOption.ordinal()];
    }

    @Override
    public boolean ExitBlockTask()
    {
        return false;
    }

    @Override
    public boolean OnBackPressExit()
    {
        return true;
    }
}
