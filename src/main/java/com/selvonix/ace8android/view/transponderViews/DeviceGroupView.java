/*
 * Shows eight checkboxes for the transponder device groups and keeps the checked groups as one
 * byte bit mask, which it reads from and writes back to the device through the MainActivity.
 * sendMessage requests "transponder_device_group". Its reply reaches messageReceived, which hands
 * the value to setValue to tick the boxes and reset both lastValue and checkValue. Clicks then
 * edit checkValue, and saveValue sends "transponder_device_group_save" only when the mask differs
 * from lastValue. The AdjustmentElement callbacks set mValueChanging and mValueChanged, which stop
 * incoming values from overwriting a user's edit until the save reply arrives or resetChanged
 * runs.
 */
package com.selvonix.ace8android.view.transponderViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.DeviceGroup;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.commonViews.SimpleCheckboxView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Adjustment view for the transponder device groups. Each checkbox maps to one bit of the
 * device group byte.
 */
public class DeviceGroupView extends LinearLayout implements AdjustmentElement {
    /*
    * Setting value changed listener support
    * */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    /**
     * Mask as last received from the device; saveValue compares checkValue against it to decide
     * whether anything needs saving.
     */
    private byte lastValue;

    /**
     * Driver list handed to DriverHelper.MODEM.checkDriver in sendMessage; when it is null or
     * empty the check is skipped and mStatusOk keeps its previous value.
     */
    private byte[] mDriversToCheck;

    /**
     * Stays null unless the context is a MainActivity; saveValue, messageReceived and sendMessage
     * all dereference it, so they need the view hosted in a MainActivity.
     */
    private MainActivity mMainActivity;
    private boolean mValueChanging = false;
    private boolean mValueChanged = false;
    /**
     * App id of the pending save message, null when none is pending; messageReceived uses it to
     * recognise the save reply.
     */
    private Integer mSaveAppId = null;

    /*
    * Bit mask of the groups currently checked by the user
    * */
    private byte checkValue;
    private SimpleCheckboxView checkedView;

    /*
    *   Checkbox views keyed by the group value, and group values keyed by the view id
    * */
    private Map<Integer,SimpleCheckboxView> simpleCheckboxViewMap = new HashMap<>();
    /**
     * Lets the shared click listener find which group a clicked view belongs to, using the view
     * id.
     */
    private Map<Integer,DeviceGroup> idValueMap = new HashMap<>();

    /*
    *   False when the modem drivers don't match; the view is then disabled.
    * */
    private boolean mStatusOk = true;


    /**
     * All three constructors run setup, so inflation and map building happen whichever constructor
     * the inflater chooses.
     */
    public DeviceGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public DeviceGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public DeviceGroupView(Context context) {
        super(context);
        setup();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The checkboxes receive the clicks, so enabling or disabling only this container would
        // leave them clickable.
        for (Map.Entry<Integer,SimpleCheckboxView> entry : simpleCheckboxViewMap.entrySet()) {
            entry.getValue().setEnabled(enabled);
        }
    }

    private void setup() {
        /*   only if the context is the main activity */
        if(getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) this.getContext();
        }

        // Must come before initializeCheckboxMap, because findViewById only finds the checkboxes
        // once the layout is inflated into this view.
        inflate(getContext(), R.layout.view_device_group_view, this);

        setBackgroundResource(R.color.default_property_bg);

        initializeCheckboxMap();

        View.OnClickListener deviceGroupCheckboxListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Runs on every click, before the toggle, whether the box ends up checked or
                // unchecked.
                saveValueChangedSupport.fire(true);

                SimpleCheckboxView clickedView = (SimpleCheckboxView) v;
                // Toggling first means isChecked below reports the new state. For example, a box
                // that was unchecked is now checked, so its bit is ORed into checkValue.
                clickedView.toggleChecked();

                if (clickedView.isChecked()) {

                    /*
                     *  Set the group's bit
                     */
                    checkValue |= idValueMap.get(v.getId()).enumerationValue();
                } else {
                    /*
                     *  Clear the group's bit, which was set while checked
                     */
                    checkValue ^= idValueMap.get(v.getId()).enumerationValue();
                }
            }
        };

        // One listener instance serves all eight boxes; the map must already be filled, or no
        // listener gets attached.
        for (Map.Entry<Integer,SimpleCheckboxView> entry : simpleCheckboxViewMap
                .entrySet()) {
            entry.getValue().setOnClickListener(deviceGroupCheckboxListener);
        }

    }

    /**
     * Initialize the checkbox map by connecting the DeviceGroup options
     * to the checkbox views.
     *
     */
    private void initializeCheckboxMap() {

        // Keys are the groups' enumeration values, which setValue looks up to reach each checkbox.
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_1.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_1));
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_2.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_2));
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_3.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_3));
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_4.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_4));
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_5.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_5));
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_6.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_6));
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_7.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_7));
        simpleCheckboxViewMap.put( DeviceGroup.GROUP_8.enumerationValue(), (SimpleCheckboxView)findViewById(R.id.checkbox_8));

        idValueMap.put( R.id.checkbox_1, DeviceGroup.GROUP_1);
        idValueMap.put( R.id.checkbox_2, DeviceGroup.GROUP_2);
        idValueMap.put( R.id.checkbox_3, DeviceGroup.GROUP_3);
        idValueMap.put( R.id.checkbox_4, DeviceGroup.GROUP_4);
        idValueMap.put( R.id.checkbox_5, DeviceGroup.GROUP_5);
        idValueMap.put( R.id.checkbox_6, DeviceGroup.GROUP_6);
        idValueMap.put( R.id.checkbox_7, DeviceGroup.GROUP_7);
        idValueMap.put( R.id.checkbox_8, DeviceGroup.GROUP_8);
    }
    /*
     * @param lastValue
     *              group bit mask received from the device
     */
    private void setValue(byte lastValue) {

        // Every DeviceGroup constant must have an entry in simpleCheckboxViewMap, because get
        // would otherwise return null here.
        for (DeviceGroup deviceGroup : DeviceGroup.values()) {

            // A box is checked when all bits of its group value are set in lastValue. For example,
            // a group value 0x04 with lastValue 0x05 gives 0x04 & 0x05 = 0x04, so that box is
            // checked.
            simpleCheckboxViewMap.get(deviceGroup.enumerationValue())
                    .setChecked((deviceGroup.enumerationValue() & lastValue) == deviceGroup.enumerationValue());
        }

        this.lastValue = lastValue;
        // Making checkValue equal lastValue means saveValue sends nothing until the user clicks a
        // box.
        this.checkValue = lastValue;
    }

    public void setDriversToCheck(byte[] driversToCheck) {
        mDriversToCheck = driversToCheck;
    }

    @Override
    public void saveValue()
    {
        // When the driver check failed, the view is disabled and no save is attempted.
        if (!mStatusOk) {
            return;
        }

        if( lastValue != checkValue )
        {
            Map<String, Object> data = new HashMap<>();
            // The mask goes under the key "data".
            data.put("data", checkValue);
            EMSMessage saveMessage = mMainActivity.createMessage("transponder_device_group_save", data);
            // Kept so that messageReceived can tell the save reply apart from value replies.
            mSaveAppId = saveMessage.getAppId();
            mMainActivity.sendMessage(saveMessage, this);
        }

    }

    @Override
    public void messageReceived(EMSMessage message) {
        // The save reply only clears the unsaved-change flag and returns, so it never reaches
        // setValue.
        if (mSaveAppId != null && mSaveAppId.equals(message.getAppId())) {
            mSaveAppId = null;
            mValueChanged = false;
            return;
        }

        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        Object data = mMainActivity.parseMessage(message);

        // Values arriving while the user is editing, or while an edit is unsaved, are dropped so
        // that they do not overwrite the user's choice.
        if (data != null &&  !mValueChanging && !mValueChanged) {
            //Disable listener when seting value!
            saveValueChangedSupport.setEnabled(false);
            //React to the incoming value
            setValue(Byte.valueOf(((Map<String, Object>) data).get("value").toString()));
            //Enable listener again
            saveValueChangedSupport.setEnabled(true);
        }
    }

    @Override
    public void sendMessage() {

        // If the modem drivers don't match, disable the view and skip sending the message

        if (mDriversToCheck != null && mDriversToCheck.length > 0 && mMainActivity.getSysConfig() != null) {
                // Runs only when there is a driver list and the activity has a system config;
                // otherwise the earlier result (initially true) is reused.
                mStatusOk = DriverHelper.MODEM.checkDriver(mMainActivity.getSysConfig(), mDriversToCheck);
        }

        // Drives the setEnabled override, so the checkboxes are greyed out on a driver mismatch.
        setEnabled(mStatusOk);

        if (!mStatusOk) {
            return;
        }

        EMSMessage message = mMainActivity.createMessage("transponder_device_group");

        // The request is skipped when createMessage returns null.
        if (message != null) {
            mMainActivity.sendMessage(message, this);
        }

    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener saveValueChangedListener) {
        saveValueChangedSupport.setListener(saveValueChangedListener);
    }

    @Override
    public void onValueChange() {
        // Marks an unsaved edit, which blocks incoming values in messageReceived until the save
        // reply or resetChanged.
        mValueChanged = true;
        mValueChanging = false;
    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        this.mValueChanging = valueChanging;
    }

    @Override
    public void resetChanged() {
        // Clears both flags so that the next value from the device is shown again.
        mValueChanged = false;
        mValueChanging = false;
    }


}
