/*
 * A RelativeLayout panel that holds slope spinners and two power-save check boxes, and keeps the
 * boxes in step with the device through messages sent via MainActivity. Once the layout is built,
 * sendMessage first requests module data; the DRIVER value in the reply sets supportedPowerSave,
 * and a second sendMessage then reads the automatic-mode and power-save values. Requests are
 * tracked by app id fields, which messageReceived compares with each reply. saveValue sends the
 * box states back, using one or two writes depending on the mode, and resetChanged runs only after
 * the last write succeeds.
 */
package com.selvonix.ace8android.view.special.E8;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.EDriver;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the reply callback for every message it sends, so all responses arrive in
 * messageReceived.
 */
public class ForwardPath extends RelativeLayout implements ForwardPathElement,
        AdjustmentElement {

    /**
     * Power-save capability of the hardware. It stays NONE until the module data reply names a
     * driver, and while NONE, saveValue writes nothing.
     */
    private enum PowerSaveSupport {
        NONE, POWER_SAVE_ONLY, AUTOMATIC_AND_SAVE
    }

    private CheckBox chkPowerSave;
    private CheckBox chkAutomaticPowerSave;

    private MainActivity mainActivity;

    /**
     * Carries edit notices from onCheckedChangeListener to the registered listener; it is switched
     * off while device values are applied.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    /**
     * A true value in either flag means the user has an edit in progress or unsaved, and device
     * reads are ignored until resetChanged runs.
     */
    private boolean valueChanging = false;
    private boolean valueChanged = false;

    /**
     * -1 means no request of that kind is outstanding; a matched reply resets its field to -1
     * before it is handled.
     */
    private int modemModuleDataAppId = -1;
    private int modeAppId = -1;
    private int powerSaveAppId = -1;
    private int saveAppId = -1;

    /**
     * Holds the power-save write that must follow the manual-mode save; secondValue is 2 when the
     * power-save box was checked and 1 when it was not.
     */
    private boolean saveSecond = false;
    private int secondValue = 0;

    PowerSaveSupport supportedPowerSave = PowerSaveSupport.NONE;

    public ForwardPath(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Throws ClassCastException unless the view is created from a MainActivity, which every
        // message call depends on.
        mainActivity = (MainActivity)context;

        invalidateLayout();
    }

    public ForwardPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainActivity = (MainActivity)context;

        invalidateLayout();
    }

    public ForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity)context;

        invalidateLayout();
    }

    public ForwardPath(Context context) {
        super(context);
        mainActivity = (MainActivity)context;

        invalidateLayout();
    }

    /**
     * Called once from every constructor to build the children and choose which slope spinner
     * shows.
     */
    private void invalidateLayout() {
        DeviceConfigurationDefinition.ForwardPathLayoutEx layoutEx = UISettings.getSettings().getForwardPathLayoutEx();

        // The layout resource is looked up by the configured name at run time; when no setting
        // exists, the check boxes must already be present, since they are used without null
        // checks.
        if (layoutEx != null) {
            int res = getResources()
                    .getIdentifier(layoutEx.getViewEx(), "layout", getContext().getPackageName());
            inflate(getContext(), res, this);
        }

        View slopeSpinner = findViewById(R.id.slopeSpinner);
        View slopeSpinner2nd = findViewById(R.id.slopeSpinner2nd);

        // Changes visibility only if both spinners exist. Example: generation 3 shows
        // slopeSpinner2nd only, while a generation of null or 1 shows slopeSpinner only.
        if ((slopeSpinner != null) && (slopeSpinner2nd != null)) {
            Driver driver = DriverHelper.STATION.getDriverEnum(mainActivity.getSysConfig());

            boolean enhancedModes =
                    (driver.getGeneration() != null) && (driver.getGeneration() > 1);

            slopeSpinner2nd.setVisibility(enhancedModes ? View.VISIBLE : View.GONE);
            slopeSpinner.setVisibility(enhancedModes ? View.GONE : View.VISIBLE);
        }

        // One shared listener serves both boxes and compares buttonView by reference.
        chkPowerSave = (CheckBox)findViewById(R.id.power_save_checkbox);
        chkPowerSave.setOnCheckedChangeListener(onCheckedChangeListener);

        chkAutomaticPowerSave = (CheckBox)findViewById(R.id.automatic_power_save_checkbox);
        chkAutomaticPowerSave.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public void openSettings() {
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        this.saveValueChangedSupport.setListener(listener);
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        return null;
    }

    @Override
    public int getCommonControlOffset() {
        return 0;
    }

    @Override
    public void onValueChange() {
        valueChanged = true;
        valueChanging = false;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        this.valueChanging = valueChanging;
    }

    @Override
    public void resetChanged() {
        valueChanging = false;
        valueChanged = false;
        saveSecond = false;
    }

    /**
     * Also triggered by programmatic setChecked in messageReceived. Unchecking the automatic box
     * re-enables the power-save box, and each change calls fire(true).
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == chkAutomaticPowerSave) {
                if (chkAutomaticPowerSave.isChecked()) {
                    chkPowerSave.setEnabled(false);
                } else {
                    chkPowerSave.setEnabled(true);
                }
            }

            saveValueChangedSupport.fire(true);
        }
    };

    /**
     * Sends the current choices to the device; completion is handled when messageReceived sees the
     * reply for saveAppId. In NONE no message goes out and the flags are simply cleared.
     */
    @Override
    public void saveValue() {
        if (supportedPowerSave == PowerSaveSupport.NONE) {
            resetChanged();
            return;
        }

        // Example: power-save checked gives data 2, unchecked gives data 1, in a single write.
        if (supportedPowerSave == PowerSaveSupport.POWER_SAVE_ONLY) {
            HashMap<String, Object> newValues = new HashMap<String, Object>();
            if (chkPowerSave.isChecked()) {
                newValues.put("data", 2);
            } else {
                newValues.put("data", 1);
            }

            EMSMessage msg = mainActivity.createMessage("fp_performance_mode_save", newValues);
            if (msg != null) {
                saveAppId = msg.getAppId();
                mainActivity.sendMessage(msg, this);
            }
        } else if (supportedPowerSave == PowerSaveSupport.AUTOMATIC_AND_SAVE) {
            HashMap<String, Object> newValues = new HashMap<String, Object>();
            // Example: automatic checked writes 1 with no follow-up; unchecked writes 5 and sets
            // secondValue for the next write.
            if (chkAutomaticPowerSave.isChecked()) {
                newValues.put("data", 1);

                saveSecond = false;
            } else {
                newValues.put("data", 5);

                // manual mode: the power save value is written in a second message
                saveSecond = true;
                if (chkPowerSave.isChecked()) {
                    secondValue = 2;
                } else {
                    secondValue = 1;
                }
            }

            EMSMessage msg = mainActivity.createMessage("fp_automatic_power_save_save", newValues);
            // A null message sends nothing and leaves saveAppId unchanged, so this save never
            // completes.
            if (msg != null) {
                saveAppId = msg.getAppId();
                mainActivity.sendMessage(msg, this);
            }
        }
    }

    /**
     * Save replies are matched before the edit guard so a save can finish while flags are set;
     * other replies update the boxes only when no edit is pending.
     */
    @Override
    public void messageReceived(EMSMessage msg) {
        if (msg.getAppId() == saveAppId) {
            saveAppId = -1;

            // On a failed save the flags stay set, so later device reads are still ignored and no
            // second write is sent.
            if (!MessageHelper.isMessageOk(msg)) {
                return;
            }

            // Sends the queued power-save write under a new saveAppId, then waits for that reply
            // before resetChanged.
            if (saveSecond) {
                saveSecond = false;

                HashMap<String, Object> newValues = new HashMap<String, Object>();
                newValues.put("data", secondValue);

                EMSMessage message = mainActivity.createMessage("fp_performance_mode_save", newValues);
                if (message != null) {
                    saveAppId = message.getAppId();
                    mainActivity.sendMessage(message, this);
                }

                return;
            }

            resetChanged();
            return;
        }

        if (!MessageHelper.isMessageOk(msg)) {
            return;
        }

        // Protects unsaved user choices from being replaced by values read from the device.
        if (valueChanging || valueChanged) {
            return;
        }

        // setChecked below fires onCheckedChangeListener, so notices are switched off here and
        // switched back on once the matching branch ends.
        saveValueChangedSupport.setEnabled(false);

        if (msg.getAppId() == modemModuleDataAppId) {
            modemModuleDataAppId = -1;

            Map<String, Object> map = mainActivity.parseMessage(msg);
            if (map != null) {
                Short driver = StringUtils.numberValueOf(map.get("DRIVER"), Short.class);

                if (driver != null) {
                    // Any of the three listed driver codes selects POWER_SAVE_ONLY and hides the
                    // automatic box; other codes show both boxes. A null DRIVER keeps NONE.
                    boolean enabled = (driver.shortValue() == EDriver.E61_RIS_USB.getDriver()) ||
                            (driver.shortValue() == ACDriver.AC6992.getDriver()) ||
                            (driver.shortValue() == EDriver.E62_RIS_USB.getDriver());

                    if (enabled) {
                        supportedPowerSave = PowerSaveSupport.POWER_SAVE_ONLY;

                        chkPowerSave.setText(R.string.enable_power_save);
                        chkPowerSave.setVisibility(VISIBLE);
                        chkAutomaticPowerSave.setVisibility(GONE);
                    } else {
                        supportedPowerSave = PowerSaveSupport.AUTOMATIC_AND_SAVE;
                        chkPowerSave.setVisibility(VISIBLE);
                        chkAutomaticPowerSave.setVisibility(VISIBLE);
                    }

                    // Now that supportedPowerSave is no longer NONE, this requests the actual
                    // setting values.
                    sendMessage();
                }
            }
        } else if (msg.getAppId() == modeAppId) {
            modeAppId = -1;

            Map<String, Object> map = mainActivity.parseMessage(msg);
            if (map != null) {
                Short data = StringUtils.numberValueOf(map.get("data"), Short.class);

                if (data != null) {
                    // A reply of 1 checks the automatic box and disables the manual one; 5 does
                    // the opposite. In either case, and for other values too, the automatic box
                    // becomes enabled.
                    if (data.shortValue() == 1) {
                        chkAutomaticPowerSave.setChecked(true);
                        chkPowerSave.setEnabled(false);
                    } else if (data.shortValue() == 5) {
                        chkAutomaticPowerSave.setChecked(false);
                        chkPowerSave.setEnabled(true);
                    }

                    chkAutomaticPowerSave.setEnabled(true);
                }
            }
        } else if (msg.getAppId() == powerSaveAppId) {
            powerSaveAppId = -1;

            Map<String, Object> map = mainActivity.parseMessage(msg);
            if (map != null) {
                Short data = StringUtils.numberValueOf(map.get("data"), Short.class);
                if (data != null) {
                    // 1 unchecks and 2 checks the power-save box; any other value keeps its state.
                    // The box is enabled here only in POWER_SAVE_ONLY, because otherwise its
                    // enabled state follows the automatic box.
                    if (data.shortValue() == 1) {
                        chkPowerSave.setChecked(false);
                    } else if (data.shortValue() == 2) {
                        chkPowerSave.setChecked(true);
                    }

                    if (supportedPowerSave == PowerSaveSupport.POWER_SAVE_ONLY) {
                        chkPowerSave.setEnabled(true);
                    }
                }
            }
        }

        saveValueChangedSupport.setEnabled(true);
    }

    @Override
    public void setAdjustmentMode(ValueIndexedEnum mode) {
    }

    /**
     * While NONE, it only requests module data, and the reply calls this method again. Afterwards
     * it reads the power-save value, preceded by the automatic-mode value in AUTOMATIC_AND_SAVE,
     * with each reply matched by its own id.
     */
    @Override
    public void sendMessage() {
        if (supportedPowerSave == PowerSaveSupport.NONE) {
            EMSMessage msg = mainActivity.createMessage("transponder_module_data");

            if (msg != null) {
                modemModuleDataAppId = msg.getAppId();
                mainActivity.sendMessage(msg, this);
            }
        } else {
            if (supportedPowerSave == PowerSaveSupport.AUTOMATIC_AND_SAVE) {
                EMSMessage message = mainActivity.createMessage("fp_automatic_power_save");

                if (message != null) {
                    modeAppId = message.getAppId();
                    mainActivity.sendMessage(message, this);
                }
            }

            EMSMessage message = mainActivity.createMessage("fp_performance_mode");

            if (message != null) {
                powerSaveAppId = message.getAppId();
                mainActivity.sendMessage(message, this);
            }
        }
    }
}
