/*
 * A checkbox that mirrors one device property: a read reply sets the box, and saveValue sends the
 * box state as an integer. sendMessage requests the value named by messageName through
 * MainActivity, and the reply comes back to messageReceived. That method either closes a pending
 * save or, unless the user is editing, updates lastValue and the box with change reporting turned
 * off. Toggling the box fires the shared SaveValueChangedSupport so its listener knows a save is
 * wanted. The valueChanging and valueChanged flags, set through the AdjustmentElement calls, keep
 * incoming reads from overwriting an edit.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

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

public class PropertyCheckboxViewEx extends SimpleCheckboxView implements AdjustmentElement
{
	private static final Logger logger = LoggerFactory.getLogger(PropertyCheckboxViewEx.class);
	/**
	 * Integer sent for a checked box unless the layout supplies another; also the fallback when
	 * the attribute cannot be read as an int.
	 */
	private static final int DEFAULT_ON_VALUE = 1;
	private static final int DEFAULT_OFF_VALUE = 2;

    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    private MainActivity mainActivity;
	private String       messageName;
    /**
     * Value from the last applied read reply, set only in messageReceived and null until then, so
     * the first saveValue is never skipped as unchanged.
     */
    private Integer      lastValue;

	protected boolean valueChanging = false;
	protected boolean valueChanged  = false;

    /**
     * App id of the save request in flight; a reply carrying this id ends the save instead of
     * being read as a value.
     */
    private Integer saveMessageId;

	private int onValue  = DEFAULT_ON_VALUE;
	private int offValue = DEFAULT_OFF_VALUE;

	public PropertyCheckboxViewEx(Context context) {
		super(context);
	}

	public PropertyCheckboxViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after the superclass constructor has already called setup(), so messageName and the
		// on/off values are not yet known during setup.
		readAttributeSet(attrs);
	}

	public PropertyCheckboxViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributeSet(attrs);
	}

	@Override
	protected void setup() {
		// Called from the SimpleCheckboxView constructor, before this class's field initializers
		// run; the listener reads saveValueChangedSupport only when a toggle happens, by which
		// time it is assigned.
		super.setup();

		if (getContext() instanceof MainActivity) {
			mainActivity = (MainActivity) getContext();
		}

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any change of checked state, including one from toggleChecked or setChecked,
				// notifies the support; messageReceived turns the support off around its own
				// setChecked call.
				saveValueChangedSupport.fire(true);
			}
		});
	}

	protected void readAttributeSet(AttributeSet attrs) {
		TypedArray attributes = getContext()
				.obtainStyledAttributes(attrs, R.styleable.PropertyCheckboxViewEx);

		int attrCount = attributes.getIndexCount();
		for (int i = 0; i < attrCount; i++) {
			int attributeIndex = attributes.getIndex(i);
			// Indices not listed here keep the field defaults.
			switch (attributeIndex) {
				case 1:
					messageName = attributes.getString(attributeIndex);
					break;
				case 3:
					onValue = attributes.getInt(attributeIndex, DEFAULT_ON_VALUE);
					break;
				case 2:
					offValue = attributes.getInt(attributeIndex, DEFAULT_OFF_VALUE);
					break;
			}
		}

		// Either value resolving to -1 throws, so the exception leaves the constructor.
		if( onValue == -1 || offValue == -1 )
			throw new IllegalArgumentException("Incorrect On or Off values, use integers!");

		attributes.recycle();
	}

	@Override
	public void sendMessage() {
		if( mainActivity == null ) {
			logger.error("No main activity available from PropertyTextView");
			return;
		}

		if( messageName == null ) {
			logger.debug("No message set for view titled: {}", titleString);
			return;
		}

		EMSMessage message = mainActivity.createMessage(messageName);
		mainActivity.sendMessage(message, this);
	}

    @Override
    public void saveValue() {
        if( mainActivity == null ) {
	        logger.error("No main activity available from PropertyTextView");
            return;
        }

		if( messageName == null ) {
			logger.debug("No message set for view titled: {}", titleString);
			return;
		}

        //Create message to set value
        Integer value = checkBox.isChecked() ? onValue : offValue;

        // Example with defaults: a checked box gives 1; if the last read also returned 1 nothing
        // is sent, while a last read of 2, no read yet or no read since a save lets the save go
        // out.
        if (lastValue != null && lastValue.equals(value)) {
	        logger.debug("Checkbox value unchanged, no need to save");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("data", value);

        // The save request is messageName plus "_save" with the value under "data"; when
        // createMessage returns null nothing is sent and saveMessageId keeps its previous value.
        EMSMessage message = mainActivity.createMessage(messageName + "_save", params);
        if( message != null ) {
            saveMessageId = message.getAppId();
            mainActivity.sendMessage(message, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // A reply matching the pending save id clears it and valueChanged before any status check,
        // so even a failed save reply ends the pending state.
        if( saveMessageId != null && saveMessageId.equals(message.getAppId()) ) {
            //Message response for save operation, reset message ID
            saveMessageId = null;
            valueChanged = false;
            // The device now holds the saved value, not the one last read.
            if( MessageHelper.isMessageOk(message) ) {
                lastValue = null;
            }
            return;
        }

        if( !MessageHelper.isMessageOk(message) ) {
            return;
        }

	    // While an edit is in progress or unsaved, read replies are dropped so they don't undo the
	    // box state.
	    if( valueChanging || valueChanged ) {
		    return;
	    }

        Map result = mainActivity.parseMessage(message);

	    // Reporting is turned off around the setChecked below, which triggers the checked-change
	    // listener installed in setup.
	    saveValueChangedSupport.setEnabled(false);

	    lastValue = Integer.valueOf(result.get("value").toString());
	    // Any reply value other than onValue unchecks the box; with defaults, 1 checks it and 2 or
	    // 5 uncheck it.
	    checkBox.setChecked(lastValue.equals(onValue));

	    saveValueChangedSupport.setEnabled(true);
    }

	public String getMessageName() {
		return messageName;
	}

	@Override
	public void setSaveValueChangedListener(SaveValueChangedListener listener) {
		saveValueChangedSupport.setListener(listener);
	}

	@Override
	public void onValueChange() {
		// Marks an unsaved edit; it stays set until a save reply or resetChanged clears it,
		// blocking read updates meanwhile.
		valueChanged = true;
		valueChanging = false;
	}

	@Override
	public void setValueChanging(boolean valueChanging) {
		this.valueChanging = valueChanging;
	}

	@Override
	public void resetChanged() {
		valueChanged = false;
		valueChanging = false;
	}
}
