/*
 * Shows one on/off output as a checkbox that mirrors a device value and writes user changes back.
 * State comes in two ways: messageReceived parses the "value" field of a reply, and
 * CommonValueChanged tests the wBit mask against the shared CommonValues output bits. Both update
 * lastValue and the check state with change reporting switched off. User toggles are reported
 * through saveValueChangedSupport relative to lastValue. saveValue then either sets a bit in
 * CommonValues (AC9x00 layout style) or sends a "<messageName>_save" message, asking for
 * confirmation before turning the output off, while the valueChanging and valueChanged flags keep
 * incoming values from overwriting a pending edit.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.CommonValues;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

public class OutputTwoView extends AppCompatCheckBox implements AdjustmentElement, CommonValues.CommonValueListener {

    /**
     * Only set when the context is a MainActivity; while it is null, sendMessage and saveValue
     * return without doing anything.
     */
    private MainActivity mainActivity;

    private String messageName;
    /**
     * Disabled in setup and switched on only at the end of messageReceived or CommonValueChanged,
     * which also switch it off around their own setChecked calls.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    /**
     * valueChanging marks an edit in progress and valueChanged an edit not yet saved or answered;
     * while either is set, messageReceived and CommonValueChanged leave the check state alone.
     */
    protected boolean valueChanging = false;
    protected boolean valueChanged = false;
    private boolean mirrorView = false; // Used if output view is used on right side of the page
    private boolean disableStates = false;
    private String outputNumber = "2";
    /**
     * When set, it takes precedence over the mirrorView choice of background in setup.
     */
    private Integer imageSrc = null;
    /**
     * Bit mask of this output within the CommonValues output bits; while it is null,
     * CommonValueChanged ignores updates.
     */
    private Short wBit = null;

    private static final int DEFAULT_ON_VALUE = 1;
    private static final int DEFAULT_OFF_VALUE = 2;

    /**
     * Device values for on and off, from XML attributes or setOnOffValues; any received value
     * other than ON_VALUE counts as off.
     */
    private int ON_VALUE = DEFAULT_ON_VALUE;
    private int OFF_VALUE = DEFAULT_OFF_VALUE;

    /**
     * Last value known to be on the device; toggles are judged against it, and it moves only on
     * received values or an OK reply to a save.
     */
    private int lastValue = DEFAULT_OFF_VALUE;
    /**
     * saveAppID is the app id of the pending save message and savedValue the value it carried;
     * messageReceived matches the reply by this id and commits savedValue only if the reply is OK.
     */
    private Integer saveAppID;
    private int savedValue;

    public OutputTwoView(Context context) {
        super(context);
        setup();
    }

    public OutputTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before setup so that setup sees the XML off value, image, mirror and
        // disable flags; the Context-only constructor keeps the defaults.
        readAttributeSet(attrs);
        setup();
    }

    public OutputTwoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    protected void readAttributeSet(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.OutputTwoView);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.OutputTwoView_messageName:
                    messageName = typedArray.getString(attr);
                    break;
                case R.styleable.OutputTwoView_onValue:
                    ON_VALUE = typedArray.getInteger(attr, DEFAULT_ON_VALUE);
                    break;
                case R.styleable.OutputTwoView_offValue:
                    OFF_VALUE = typedArray.getInteger(attr, DEFAULT_OFF_VALUE);
                    break;
                case R.styleable.OutputTwoView_disableStates:
                    disableStates = typedArray.getBoolean(attr, false);
                    break;
                case R.styleable.OutputTwoView_imageSrc:
                    imageSrc = typedArray.getResourceId(attr,0);
                    break;
                case R.styleable.OutputTwoView_classMirrorView:
                    mirrorView = typedArray.getBoolean(attr, false);
                    break;
            }
        }
        typedArray.recycle();
    }

    private void setup() {
        // Assigned here, after attributes are read, so that an offValue from XML becomes the
        // starting last value.
        lastValue = OFF_VALUE;
        setButtonDrawable(new StateListDrawable()); // Must define empty button drawable
        saveValueChangedSupport.setEnabled(false); // Disable by default

        if (getContext() instanceof MainActivity) {
            mainActivity = (MainActivity) getContext();
        }

        // Get drawable resource
        if(imageSrc != null) {
            setBackgroundResource(imageSrc);
        } else if(mirrorView)  {
            setBackgroundResource(R.drawable.out4checkbox);
        } else {
            setBackgroundResource(R.drawable.out2checkbox);
        }



        // Decided once: setStatesDisabled later changes only clickability and never attaches or
        // removes this listener.
        if (disableStates) {
            // Disable states change
            setClickable(false);
        } else {
            // Attach on value change listener
            this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    boolean ischanged;
                    // Example with ON_VALUE 1: lastValue 1 and the box unchecked reports a change;
                    // checking it again reports no change, so toggling back withdraws the pending
                    // edit.
                    if(lastValue == ON_VALUE) { // If last value is on
                        ischanged = !checked; // if switch value is not switched, no change
                    } else { // if last value is off
                        ischanged = checked; // on switch change, true
                    }
                    saveValueChangedSupport.fire(ischanged);
                }
            });
        }
    }

    /**
     * Received new message from Ems.
     *
     * @param message
     */
    @Override
    public void messageReceived(EMSMessage message) {
        // Tested before the OK check so that a failed save reply still clears the pending id and
        // valueChanged; lastValue then keeps the old device value for the next comparison.
        if (saveAppID != null && saveAppID.equals(message.getAppId())) {
            // This message is response from value save, validate onComplete and reset flag
            saveAppID = null;
            valueChanged = false;
            if (MessageHelper.isMessageOk(message)) {
                lastValue = savedValue;
            }
            return;
        }
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        // Skipped while the user is editing or a change awaits its reply, so a poll reply does not
        // undo the edit.
        if(!valueChanging && !valueChanged) {
            // Reporting is off around setChecked so the onCheckedChanged call it causes is not
            // passed on as a user change.
            saveValueChangedSupport.setEnabled(false);
            Map<String, Object> payloadValues = mainActivity.parseMessage(message);
            if (payloadValues != null) {
                Short value = StringUtils.numberValueOf(payloadValues.get("value"), Short.class);
                if (value != null) {
                    // Any value other than ON_VALUE shows unchecked; with the defaults a received
                    // 3 gives unchecked and lastValue 2.
                    boolean isChecked = value == ON_VALUE;
                    setChecked(isChecked);
                    lastValue = isChecked ? ON_VALUE : OFF_VALUE;
                }
            }
            saveValueChangedSupport.setEnabled(true);
        }
    }

    /**
     * Send EMS message.
     */
    @Override
    public void sendMessage() {
        // In the AC9x00 layout style no read message is sent from here.
        if (UISettings.getSettings().getLayoutStyle() == UISettings.LayoutStyle.AC9x00) {
            return;
        }
        if (mainActivity != null && messageName != null) {
            EMSMessage message = mainActivity.createMessage(messageName);
            mainActivity.sendMessage(message, this);
        }
    }

    /**
     * Save value to network element
     */
    @Override
    public void saveValue() {
        // Views with states disabled never save.
        if(disableStates || mainActivity == null) {
            return;
        }
        // The layout style picks the save path: a CommonValues bit for AC9x00, a save message
        // otherwise.
        if (UISettings.getSettings().getLayoutStyle() == UISettings.LayoutStyle.AC9x00) {
            saveOutputValue2();
        } else {
            saveOutputValue();
        }
    }


    /**
     * Bit-based save; it does not consult valueChanged and compares the check state directly with
     * lastValue.
     */
    private void saveOutputValue2() {
        if (CommonValues.getInstance(messageName) == null) {
            return;
        }
        int value = isChecked() ? ON_VALUE : OFF_VALUE;
        boolean turningOff = value == OFF_VALUE;
        // No change and a declined switch-off both call setBit with a null bit; only a confirmed
        // switch-off or a switch-on passes wBit.
        boolean nochange = value == lastValue;
        if(nochange) {
            CommonValues.getInstance(messageName).setBit(null, isChecked());
        } else if(turningOff) {
            AlertDialog.Builder saveDialoginstance = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.SelvonixTheme));
            saveDialoginstance
                    .setTitle("Warning")
                    .setMessage("Turning off output " + outputNumber + " might have consequences.")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // isChecked is read when Continue is pressed, not when the dialog
                            // opened.
                            CommonValues.getInstance(messageName).setBit(wBit, isChecked());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonValues.getInstance(messageName).setBit(null, isChecked());
                            dialog.dismiss();
                        }
                    }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing by back or an outside touch is handled the same as Cancel.
                    CommonValues.getInstance(messageName).setBit(null, isChecked());
                }
            }).create().show();
        } else {
            CommonValues.getInstance(messageName).setBit(wBit, isChecked());
        }
    }

    /**
     * Message-based save: does nothing unless onValueChange has marked the value changed, and
     * clears valueChanged when there turns out to be nothing to send.
     */
    private void saveOutputValue() {
        if (!valueChanged) {
            // No need to set value if it's not changed
            return;
        }
        Integer value = isChecked() ? ON_VALUE : OFF_VALUE;
        if (value.equals(lastValue)) {
            // Value ended up to same, no need to set that anymore
            valueChanged = false;
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("data", value);
        // The save message carries the new value under "data"; a null result means nothing is sent
        // and the edit is dropped.
        EMSMessage message = mainActivity.createMessage(messageName + "_save", params);

        if (message != null) {
            // Only switching off asks for confirmation; switching on sends at once.
            if (value.equals(OFF_VALUE)) {
                AlertDialog.Builder saveDialoginstance = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.SelvonixTheme));
                saveDialoginstance
                        .setTitle("Warning")
                        .setMessage("Turning off output " + outputNumber + " might have consequences.")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The pending id and value are recorded only on Continue, just
                                // before sending, so messageReceived can match the reply.
                                saveAppID = message.getAppId();
                                savedValue = value;
                                mainActivity.sendMessage(message, OutputTwoView.this);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restores the box to lastValue; the onCheckedChanged call this
                                // causes finds the state equal to lastValue.
                                setChecked(lastValue == ON_VALUE);
                                valueChanged = false;
                            }
                        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setChecked(lastValue == ON_VALUE);
                        valueChanged = false;
                    }
                }).create().show();
            } else {
                saveAppID = message.getAppId();
                savedValue = value;
                mainActivity.sendMessage(message, this);
            }
        } else {
            valueChanged = false;
        }
    }

    /**
     * Arguments are off first, then on. lastValue is not updated here, so it keeps the off value
     * from setup until a value arrives.
     */
    public void setOnOffValues(int offvalue, int onvalue) {
        this.ON_VALUE = onvalue;
        this.OFF_VALUE = offvalue;
    }

    public void setwBit(Integer wBit) {
        // Narrowed to short, so values outside the short range keep only their low 16 bits, e.g.
        // 65536 becomes 0.
        this.wBit = wBit.shortValue();
    }

    public void setStatesDisabled(boolean disableStates) {
        this.disableStates = disableStates;
        setClickable(!disableStates);
    }

    public void setImageSrc(int resImgSrc) {
        this.imageSrc = resImgSrc;
        // Applies the background at once, replacing the one chosen in setup.
        setBackgroundResource(resImgSrc);
    }

    /**
     * Used only in the switch-off warning text.
     */
    public void setOutputNumber(int number) {this.outputNumber = Integer.valueOf(number).toString();}

    /**
     * Setter to set message name
     * @param messageName
     */
    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    /**
     * Setter for change listener
     * @param listener
     */
    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
        // Marks a finished edit: saveOutputValue sends only when this is set, and incoming values
        // are ignored until the save reply or resetChanged clears it.
        valueChanged = true;
        valueChanging = false;
    }

    @Override
    public void setValueChanging(boolean isValueChanging) {
        valueChanging = isValueChanging;
    }

    @Override
    public void resetChanged() {
        valueChanged = false;
        valueChanging = false;
    }

    @Override
    public void CommonValueChanged(Short value) {
        // The passed value is not used; the bits are read again from the CommonValues instance for
        // messageName.
        CommonValues commonValues = CommonValues.getInstance(messageName);
        if (commonValues == null) return;

        if (wBit != null && !valueChanged && !valueChanging) {
            saveValueChangedSupport.setEnabled(false);
            Short currentOutputBits = CommonValues.getInstance(messageName).getOutputBits();
            // All bits of wBit must be set: with output bits 0b0110, wBit 0b0010 gives 0b0010 and
            // counts as on, while wBit 0b0011 gives 0b0010 and counts as off.
            boolean isBitSet = (currentOutputBits & wBit) == wBit;
            lastValue = isBitSet ? ON_VALUE : OFF_VALUE;
            setChecked(isBitSet);
            saveValueChangedSupport.setEnabled(true);
        }
    }
}
