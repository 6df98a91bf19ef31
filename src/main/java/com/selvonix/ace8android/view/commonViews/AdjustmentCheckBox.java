/*
 * Binds a checkbox to a device setting through a named message. A response to messageName sets the
 * checked state from its "value" field. saveValue sends messageName + "_save" with the configured
 * on or off integer as "data". Two edit flags make the box ignore responses that arrive while the
 * user is editing or has edited. The flags clear when the save response, matched by its app id,
 * comes back, or when resetChanged runs. The activity and the change listener are set only by
 * setup, which the attribute-taking constructors call.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustmentCheckBox extends AppCompatCheckBox implements AdjustmentElement {
    private static final Logger logger = LoggerFactory.getLogger(AdjustmentCheckBox.class);


    /**
     * Integers sent for checked and unchecked when the XML gives no value_on or value_off.
     */
    private static final int DEFAULT_ON_VALUE = 1;
    private static final int DEFAULT_OFF_VALUE = 2;

    //====================================================================================================================
    // PRIVATE MEMBERS
    //====================================================================================================================

    protected boolean mValueChanging = false;
    protected boolean mValueChanged = false;
    private MainActivity mMainActivity;

    /**
     * Read from XML; when null, saveValue does nothing.
     */
    private String mMessageName;
    /**
     * App id of the save message still awaiting a response; messageReceived compares incoming ids
     * against it.
     */
    private Integer mSaveMessageId;
    /**
     * Last value reported by the device, so saveValue can skip sending a value the device already
     * has.
     */
    private Integer mLastValue;

    private int mOnValue = DEFAULT_ON_VALUE;
    private int mOffValue = DEFAULT_OFF_VALUE;
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    //====================================================================================================================
    // PUBLIC METHODS
    //====================================================================================================================

    public AdjustmentCheckBox(Context context) {
        super(context);
    }

    public AdjustmentCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public AdjustmentCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    protected void readAttributeSet(AttributeSet attrs) {

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PropertyCheckboxViewEx);
        final int attributeCount = a.getIndexCount();

        // Only attributes actually present in the XML are visited, so absent ones keep their
        // defaults.
        for (int i = 0; i < attributeCount; i++) {
            final int value = a.getIndex(i);
            switch (value) {
                case R.styleable.PropertyCheckboxViewEx_message_name:
                    mMessageName = a.getString(value);
                    break;
                case R.styleable.PropertyCheckboxViewEx_value_off:
                    mOffValue = a.getInt(value, DEFAULT_OFF_VALUE);
                    break;
                case R.styleable.PropertyCheckboxViewEx_value_on:
                    mOnValue = a.getInt(value,  DEFAULT_ON_VALUE);
                    break;
            }
        }
        // A configured value of -1 for either state is rejected.
        if (mOnValue == -1 || mOffValue == -1) {
            throw new IllegalArgumentException("Incorrect On or Off values, use integers!");
        }
        a.recycle();
    }

    private void setup() {
        // Only a context that is the MainActivity itself is used; any other context leaves
        // mMainActivity null.
        if (getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) getContext();
        }
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires for every change of checked state, including setChecked calls;
                // messageReceived disables the support around its own setChecked so device updates
                // are not reported as edits.
                saveValueChangedSupport.fire(true);
            }
        });


    }

    //====================================================================================================================
    // OVERRIDE METHODS
    //====================================================================================================================

    @Override
    public void saveValue() {
        if (mMessageName == null) return;

        // With the defaults, a checked box yields 1 and an unchecked one yields 2.
        Integer value = (this.isChecked()) ? mOnValue : mOffValue;
        // For example, if the device last reported 1 and the box is still checked, no message is
        // sent.
        if (mLastValue != null && mLastValue.equals(value)) {
            logger.debug("Checkbox value unchanged, no need to save");
            return;
        }
        Map<String, Object> dict_data = new HashMap<>();
        dict_data.put("data", value);

        EMSMessage messageOut = mMainActivity.createMessage(mMessageName + "_save", dict_data);
        if (messageOut == null) return;
        // The id lets messageReceived recognise the save response. Clearing mLastValue makes later
        // saves go out even with the same value, until the device reports a value again.
        mSaveMessageId = messageOut.getAppId();
        mLastValue = null;
        // Passing this routes the response to messageReceived.
        mMainActivity.sendMessage(messageOut, this);
    }

    @Override
    public void sendMessage() {

        // Requests the current value; the response comes back through messageReceived.
        EMSMessage messageOut = mMainActivity.createMessage(mMessageName);
        if (messageOut == null) return;
        mMainActivity.sendMessage(messageOut, this);

    }

    @Override
    public void messageReceived(EMSMessage message) {
        // The save response is matched by id before the status check, and it clears only the
        // changed flag.
        if (mSaveMessageId != null && mSaveMessageId.equals(message.getAppId())) { // Response from save message
            mSaveMessageId = null;
            mValueChanged = false;
            return;
        } else if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        // While the user is editing or has an unsaved edit, a response is a late one and must not
        // overwrite the box.
        if (mValueChanging || mValueChanged) { // Means that value is changing or already changed (otherwise this is "late" message and can be ignored
            return;
        }

        Map<String, Object> dict = mMainActivity.parseMessage(message);
        if (dict == null) return;

        saveValueChangedSupport.setEnabled(false); // disable callbacks while updating value
        final Object value = dict.get("value");
        if(value != null) {
            // The value is cast to String and parsed as a decimal integer.
            mLastValue = Integer.valueOf((String) value);
            // Only the on value checks the box; any other number unchecks it. With on 1 and off 2,
            // a received 3 unchecks the box.
            setChecked(mLastValue.equals(mOnValue));
        }
        saveValueChangedSupport.setEnabled(true);
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
        // Marks the edit as finished but not yet saved.
        mValueChanged = true;
        mValueChanging = false;

    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        mValueChanging = valueChanging;
    }

    @Override
    public void resetChanged() {
        // Clears both flags so that device responses are applied again.
        mValueChanged = false;
        mValueChanging = false;
    }
}
