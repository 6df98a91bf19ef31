/*
 * A status-bar button that starts a signal alignment run once the user confirms it in a dialog.
 * The alignment mode, read from the layout attribute or set later, picks the button label, the
 * dialog strings and the start flags handed to the runner. A click goes through saveValue to the
 * dialog, and its OK goes to runNow. runNow uses AlignButton when the settings use ACE or partial
 * ACE messaging, and ButtonSimulator otherwise. In full automatic mode each sendMessage call
 * re-checks the modem driver and configuration to set the enabled state and label. Listeners on
 * both runners keep the button disabled while a run is active.
 */
package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.view.AdjustmentButton;
import com.selvonix.ace8android.view.statusViews.helpers.AlignButton;
import com.selvonix.ace8android.view.statusViews.helpers.ButtonSimulator;
import com.selvonix.tsemp.message.EMSMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

public class AutoAlignButton extends AdjustmentButton {

    /**
     * Modem driver ids that count as having no transponder; checkButtonState treats a failed match
     * against this set as a transponder being present.
     */
    private static final byte[] NO_TRANSPONDER_DRIVERS = new byte[] {0, 1, 2, -1};

    /**
     * Created in setup only when the context is a MainActivity; used for runs when ACE-style
     * messaging is configured.
     */
    private AlignButton setButton;
    private ButtonSimulator buttonSimulator;
    /**
     * Starts as FULL_AUTOMATIC, so setAlignmentMode ignores that value from the layout attribute
     * and only the other modes trigger invalidateButtonState.
     */
    private AlignmentMode alignmentMode = AlignmentMode.FULL_AUTOMATIC;

    /**
     * When true, every mode except FULL_AUTOMATIC keeps the button disabled; full automatic mode
     * ignores it.
     */
    private boolean irpcEnabled = false;

    public AutoAlignButton(Context context) {
        super(context);
        setup();
    }

    public AutoAlignButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before setup, so setup already sees the mode from the layout.
        readAttributeSet(attrs);
        setup();
    }

    public AutoAlignButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    @Override
    protected void readAttributeSet(@Nullable AttributeSet attrs) {
        super.readAttributeSet(attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AutoAlignButton);
        int attrCount = a.getIndexCount();
        for (int i=0; i < attrCount; i++) {
            int attr = a.getIndex(i);
            // The integer attribute indexes AlignmentMode by ordinal: 0 FULL_AUTOMATIC, 1
            // FORWARD_PATH_ONLY, 2 RETURN_PATH_ONLY, 3 FORWARD_PATH_PILOT_BASED. A value outside
            // that range fails inflation with an exception.
            if (attr == R.styleable.AutoAlignButton_mode) {
                int mode = a.getInt(i, 0);
                if (mode < 0 || mode >= AlignmentMode.values().length) {
                    throw new IllegalArgumentException("AutoAlignButton mode must be within range (0-3)");
                }
                setAlignmentMode(AlignmentMode.values()[mode]);
            }
        }
        a.recycle();
    }

    @Override
    public void setup() {
        // Full automatic mode starts disabled and is only enabled once checkButtonState finds a
        // usable transponder.
        setEnabled(!AlignmentMode.FULL_AUTOMATIC.equals(alignmentMode));
        if (getContext() instanceof MainActivity) {
            mMainActivity= (MainActivity)getContext();

            buttonSimulator = new ButtonSimulator(mMainActivity);

            buttonSimulator.addRunningStateChangedListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    // The new value is true while the simulator runs, so the button is disabled
                    // during a run. When the run ends the button is re-enabled without any checks,
                    // until the next sendMessage re-evaluates full automatic mode.
                    setEnabled(!((Boolean) propertyChangeEvent.getNewValue()).booleanValue());
                }
            });

            setButton = new AlignButton(mMainActivity);

            setButton.addRunningStateChangedListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    setEnabled(!((Boolean) evt.getNewValue()).booleanValue());
                }
            });
        }
        // Applies the label and enabled state for the current mode now that the helpers exist.
        invalidateButtonState();


        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
            }
        });
    }

    @Override
    public  void saveValue() {

        // Ask the user to confirm the alignment in a dialog; runNow is called on confirmation.
        Map<String, Object> sysConfig = null;
        if(mMainActivity != null)
            sysConfig =mMainActivity.getSysConfig();

        // The pilot check and the station driver only pick the dialog strings; they do not change
        // which runner is started.
        boolean pilotAlignState = checkPilotAlignState(sysConfig);
        Driver station = DriverHelper.STATION.getDriverEnum(sysConfig);
        ActionDialog actionDialog = new ActionDialog(getContext(),
                getDialogTitle(pilotAlignState, station), getDialogText(pilotAlignState, station));
        actionDialog.setOnFinishedListener(new OnFinishedListener() {
            @Override
            public void OnOK(String text) {
                runNow();
            }

            @Override
            public void OnCancel() {

            }
        });
        actionDialog.show();
    }

    /**
     * Whether Pilot based alignment is possible, Pilots are only used when optical transponder is detected,
     * otherwise OMI based mechanism is used
     * @param sysConfig representing Configuration settings
     * @return true if pilot based alignment can be used
     */
    private boolean checkPilotAlignState(Map<String, Object> sysConfig ) {
        // Pilot alignment needs all of these: the optical set-button setting, at least one
        // configured pilot, a modem driver in the supported transponder list, and the
        // FORWARD_PATH_AUTO_ALIGNMENT_PKF config flag, which counts as false when missing. For
        // example, optical with 2 pilots and a supported modem but no PKF entry gives false.
        boolean canPilotAlign = UISettings.getSettings().getSetButtonSettings().getOptical() &&
                        UISettings.getSettings().getPilotSettings().getCount().intValue() > 0;
        boolean transponderSupported = DriverHelper.MODEM.checkDriver(sysConfig,
                UISettings.getSettings().getSupportedTransponders());
        canPilotAlign = canPilotAlign && transponderSupported;
        boolean isAutoAlignEnabled = SystemConfigurationHelper.getBooleanConfig(sysConfig, "FORWARD_PATH_AUTO_ALIGNMENT_PKF", false);
        canPilotAlign = canPilotAlign && isAutoAlignEnabled;
        return  canPilotAlign;
    }


    private int getDialogTitle (boolean pilotalignmentPossible, Driver station) {

        boolean optical = UISettings.getSettings().getSetButtonSettings().getOptical();

        // FORWARD_PATH_ONLY falls back from pilot-based to the ICON7900 station variant, then to
        // the OMI variant. RETURN_PATH_ONLY only tells station variants apart when the optical
        // setting is on. The default branch covers FULL_AUTOMATIC.
        switch (alignmentMode) {
            case FORWARD_PATH_PILOT_BASED:
                return R.string.forward_path_pilot_based_alignment_dialog_title;
            case FORWARD_PATH_ONLY:
                if(pilotalignmentPossible)
                  return R.string.forward_path_pilot_based_alignment_dialog_title;
                else
                    if(ACDriver.ICON7900.equals(station))
                        return R.string.forward_path_intelligent_alignment_dialog_title;
                     else
                    return R.string.forward_path_omi_based_alignment_dialog_title;
            case RETURN_PATH_ONLY:
               return  (optical)? ( (ACDriver.ICON7900.equals(station))?
                       R.string.return_path_intelligent_alignment_dialog_title :R.string.return_path_omi_based_alignment_dialog_title ) :
                        R.string.return_path_alignment_dialog_title;

            default:
                return R.string.automatic_alignment_dialog_title;

        }
    }
    private int getDialogText(boolean pilotalignmentPossible, Driver station) {
        boolean optical = UISettings.getSettings().getSetButtonSettings().getOptical();

        // Follows the same branch order as getDialogTitle, so a title and its text stay paired for
        // each mode.
        switch (alignmentMode) {
            case FORWARD_PATH_PILOT_BASED:
                return R.string.forward_path_pilot_based_alignment_dialog_text;
            case FORWARD_PATH_ONLY:
                if(pilotalignmentPossible)
                    return R.string.forward_path_pilot_based_alignment_dialog_text;
                else
                if(ACDriver.ICON7900.equals(station))
                    return R.string.forward_path_intelligent_alignment_dialog_text;
                else
                    return R.string.forward_path_omi_based_alignment_dialog_text;
            case RETURN_PATH_ONLY:
                return  (optical)? ( (ACDriver.ICON7900.equals(station))?
                        R.string.return_path_intelligent_alignment_dialog_title :R.string.return_path_omi_based_alignment_dialog_text ) :
                    R.string.return_path_alignment_dialog_text;

            default:
                return R.string.automatic_alignment_dialog_text;

        }

    }

    private void runNow() {
        // The runner choice depends only on the messaging style in UISettings, not on the
        // alignment mode.
        if (isSetButtonSupported()) {
            startSetButton();
        } else {
            startSimulator();
        }
    }

    private boolean isSetButtonSupported() {
        return UISettings.MessagingStyle.ACE.equals(UISettings.getSettings().getMessageStyle()) || UISettings.getSettings().usesPartialACEMessaging();
    }

    private void startSimulator() {
        // A tap while a run is active does nothing, so two runs are never started at once.
        if (buttonSimulator.isRunning()) {
            return;
        }

        // Full automatic mode uses the no-argument start. Return-only passes (false, true), and
        // both forward modes, including pilot-based, pass (true, false).
        if (alignmentMode == AlignmentMode.FULL_AUTOMATIC) {
            buttonSimulator.start();
        }
        else if (alignmentMode == AlignmentMode.RETURN_PATH_ONLY) {
            buttonSimulator.start(false, true);
        }
        else {
            buttonSimulator.start(true, false);
        }
    }

    private void startSetButton() {
        // This mirrors startSimulator, so the mode-to-flag mapping must be kept the same in both
        // methods.
        if (setButton.isRunning()) {
            return;
        }

        if (alignmentMode == AlignmentMode.FULL_AUTOMATIC) {
            setButton.start();
        }
        else if (alignmentMode == AlignmentMode.RETURN_PATH_ONLY) {
            setButton.start(false, true);
        }
        else {
            setButton.start(true, false);
        }
    }

    @Override
    public void sendMessage() {
        // The other modes do not poll here; their state changes only through setAlignmentMode and
        // setIrpcState.
        if (alignmentMode == AlignmentMode.FULL_AUTOMATIC) {
            checkButtonState();
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
    }

    public void setAlignmentMode(AlignmentMode alignmentMode) {
        // A null or unchanged mode is ignored, which avoids relabeling the button and re-checking
        // its state for no reason.
        if (alignmentMode == null || alignmentMode == this.alignmentMode) {
            return;
        }

        this.alignmentMode = alignmentMode;
        invalidateButtonState();
    }

    public void setIrpcState(boolean enabled) {
        if (enabled == irpcEnabled) {
            return;
        }

        irpcEnabled = enabled;
        invalidateButtonState();
    }

    private void checkButtonState() {
        if (isInEditMode()) {
            return;
        }

        // Skipping while either runner is active keeps the disabled state set by the running
        // listeners. A missing activity or config leaves the state as it is.
        if (mMainActivity == null || mMainActivity.getSysConfig() == null || buttonSimulator.isRunning() || setButton.isRunning()) {
            return;
        }

        Map<String, Object> sysConfig = mMainActivity.getSysConfig();
        // A transponder counts as found when the modem driver does not match any id in
        // NO_TRANSPONDER_DRIVERS.
        boolean transponderFound = DriverHelper.MODEM.checkDriver(sysConfig, NO_TRANSPONDER_DRIVERS, null) == false;
        boolean driverNormal = DriverHelper.MODEM.isDriverStatusNormal(sysConfig);
        boolean transponderSupported = DriverHelper.MODEM.checkDriver(sysConfig, UISettings.getSettings().getSupportedTransponders());
        boolean prodKeyConfigEnabled = SystemConfigurationHelper.getBooleanConfig(sysConfig, "FORWARD_PATH_AUTO_ALIGNMENT_PKF", false);
        boolean enabled = transponderFound && driverNormal && transponderSupported && prodKeyConfigEnabled;
        setEnabled(enabled);
        if (enabled) {
            setText(R.string.automatic_alignment_button_title);
        }
        else {
            // The labels are checked in priority order: disabled product key first, then a missing
            // transponder or abnormal driver, then an unsupported transponder. For example, with
            // PKF on, the driver normal and a transponder present but not in the supported list,
            // the button is disabled and shows the unsupported label.
            if(!prodKeyConfigEnabled) {
                setText(R.string.automatic_alignment_button_title_prod_key_disabled);
            } else {
                if (!transponderFound || !driverNormal) {
                    setText(R.string.automatic_alignment_button_title_no_transponder);
                }
                else if (!transponderSupported) {
                    setText(R.string.automatic_alignment_button_title_transponder_unsupported);
                }
            }
        }
    }

    private void invalidateButtonState() {
        // Full automatic mode resets the label first, so a stale failure text is replaced before
        // checkButtonState runs. checkButtonState may return early and keep this default label.
        if (alignmentMode == AlignmentMode.FULL_AUTOMATIC) {
            setText(R.string.automatic_alignment_button_title);
            checkButtonState();
        }
        else {
            if (alignmentMode == AlignmentMode.FORWARD_PATH_ONLY) {
                setText(R.string.forward_path_alignment_button_title);
            }
            else if (alignmentMode == AlignmentMode.FORWARD_PATH_PILOT_BASED) {
                // Pilot-based mode reuses the dialog title string as its button label.
                setText(R.string.forward_path_pilot_based_alignment_dialog_title);
            }
            else {
                setText(R.string.return_path_alignment_button_title);
            }
            // Manual modes are enabled purely by the IRPC flag, without any driver or
            // configuration checks.
            setEnabled(!irpcEnabled);
        }
    }

    public AlignmentMode getAlignmentMode() {
        return alignmentMode;
    }

    /**
     * Ordinal order is the contract for the XML mode attribute; reordering or inserting constants
     * changes the meaning of existing layouts.
     */
    private enum AlignmentMode {
        FULL_AUTOMATIC,
        FORWARD_PATH_ONLY,
        RETURN_PATH_ONLY,
        FORWARD_PATH_PILOT_BASED
    }
}
