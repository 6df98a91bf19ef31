/*
 * Checkable text view that mirrors a two-state device property and writes a new value when the
 * user flips it. Each click toggles the check mark and reports a change through
 * saveValueChangedSupport. saveValue then sends "<messageName>_save" with the on or off number
 * unless it equals the last known value. messageReceived applies the "value" field of normal
 * replies, switching change reporting off while it sets the check mark, and drops the reply to its
 * own save by matching mSaveMessageId. It keeps no pending-edit flags, so an accepted incoming
 * value overwrites the check mark even during an edit.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckedTextView;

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

/**
 * View element that can be used with any boolean property value
 * which mostly are value 0 / value 1 , on/off types.
 */

public class PropertyCheckboxView extends AppCompatCheckedTextView implements AdjustmentElement {

    private MainActivity mMainActivity;
    private String mMessageName;
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    /**
     * App id of the last save message; the one reply matching it is dropped in messageReceived.
     */
    private Integer mSaveMessageId;
    /**
     * Last value received or saved; while it is null, saveValue sends whatever the check state is.
     */
    private Integer mLastValue;

    private static final int DEFAULT_ON_VALUE = 1;
    private static final int DEFAULT_OFF_VALUE = 2;

    /**
     * Defaults 1 and 2 unless XML sets them; -1 is rejected in readAttributeSet.
     */
    private Integer mOnValue = DEFAULT_ON_VALUE;
    private Integer mOffValue = DEFAULT_OFF_VALUE;

    private static final Logger logger = LoggerFactory.getLogger(PropertyCheckboxView.class);

    public PropertyCheckboxView(Context context) {
        super(context);
        setup();
    }

    public PropertyCheckboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public PropertyCheckboxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    private void setup() {
        if (getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) getContext();
        }
        // Clicks are handled here because AppCompatCheckedTextView does not toggle its own check
        // mark on click.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleChecked();
            }
        });
    }

    protected void readAttributeSet(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PropertyCheckboxView);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.PropertyCheckboxView_messageName:
                    mMessageName = typedArray.getString(attr);
                    break;
                case R.styleable.PropertyCheckboxView_onValue:
                    // -1 is the fallback for an unreadable value; the check below rejects it, so
                    // -1 itself cannot be used as an on or off value.
                    mOnValue = typedArray.getInt(attr, -1);
                    break;
                case R.styleable.PropertyCheckboxView_offValue:
                    mOffValue = typedArray.getInt(attr, -1);
                    break;
            }
        }
        if (mOnValue == -1 || mOffValue == -1) {
            throw new IllegalArgumentException("Incorrect On or Off values, use integers!");
        }
        typedArray.recycle();
    }

    private void toggleChecked() {
        setChecked(!isChecked());
        // Fires true on every click, even when a second click restores the original state;
        // saveValue later skips sending when the value matches mLastValue.
        saveValueChangedSupport.fire(true);
    }

    /**
     * Received new message from Ems.
     *
     * @param message
     */
    @Override
    public void messageReceived(EMSMessage message) {
        // Tested before the OK check, so any reply to the save, success or failure, is dropped,
        // and mLastValue keeps the value set in saveValue.
        if (mSaveMessageId != null && mSaveMessageId.equals(message.getAppId())) {
            // This message is response from value save, ignore that
            mSaveMessageId = null;
            return;
        }
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }
        Map<String, Object> payloadValues = mMainActivity.parseMessage(message);
        if (payloadValues == null) {
            return;
        }
        saveValueChangedSupport.setEnabled(false);
        // The value is read as text and parsed, e.g. "1" becomes 1 and shows checked with the
        // default on value; anything other than mOnValue shows unchecked.
        mLastValue = Integer.valueOf(payloadValues.get("value").toString());
        setChecked(mLastValue.equals(mOnValue));
        saveValueChangedSupport.setEnabled(true);
    }

    /**
     * Send EMS message.
     */
    @Override
    public void sendMessage() {
        if (mMainActivity != null) {
            EMSMessage message = mMainActivity.createMessage(mMessageName);
            mMainActivity.sendMessage(message, this);
        }
    }

    /**
     * Setter for change listener
     *
     * @param listener
     */
    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
        // Value changed to where ever, widget doesn't care
    }

    @Override
    public void saveValue() {
        if (mMainActivity != null) {
            Integer value = isChecked() ? mOnValue : mOffValue;
            if (mLastValue != null && mLastValue.equals(value)) {
                // Nothing to do here
                logger.debug("Checkbox value unchanged, no need to save");
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("data", value);
            EMSMessage message = mMainActivity.createMessage(mMessageName + "_save", params);

            // mLastValue is updated as soon as the message is sent, not when the reply arrives, so
            // a second save of the same value is skipped even if the first failed.
            mSaveMessageId = message.getAppId();
            mMainActivity.sendMessage(message, this);
            mLastValue = value;
        }
    }

    @Override
    public void resetChanged() {
        // don't care
    }

    @Override
    public void setValueChanging(boolean isValueChanging) {

    }
}
