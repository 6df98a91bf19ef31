/*
 * A labelled dropdown that shows and edits one device property as an integer chosen from a value
 * list. The three constructors read layout attributes first and then build the children, because
 * setupViews and setupSpinner take layout, colours, values and separator from those fields.
 * sendMessage asks MainActivity for the value, and the reply goes to getMessageReceiver, which
 * selects the matching entry and colours the view by warning level or flags. saveValue sends the
 * selected value, and its reply goes to setMessageReceiver. User picks fire the shared
 * SaveValueChangedSupport, while the valueChanging and valueChanged flags stop incoming reads from
 * overwriting an edit.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AnalogProperty;
import com.selvonix.ace8android.communication.enums.DiscreteProperty;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.MessageReceiver;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.PropertyHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertySpinnerView extends RelativeLayout implements AdjustmentElement {

	private static final Logger logger              = LoggerFactory.getLogger(PropertySpinnerView.class);
	/**
	 * Passed to setSelection so the spinner starts with no entry shown.
	 */
	private static final int NOT_SET_VALUE         = -1;
	/**
	 * Shown only in the layout preview.
	 */
	private static final String PLACEHOLDER_VALUE = "-";

    /**
     * Turned off in setup and turned on only inside getMessageReceiver, so user picks are reported
     * only after the first read reply has been handled.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

	private View root;

	private TextView       titleTextView;
	private PredefinedSpinner valueEditSpinner;
	private View           viewToColor;

	private MainActivity mainActivity;
	private String       titleString;
	private String       messageName;
	private String       values;
	private String       separator;
	private DriverHelper driverType;

	private Integer valueAppId;
	/**
	 * Set when a save is sent and cleared by any reply to it.
	 */
	private Integer saveAppId;

	protected boolean valueChanging = false;
	protected boolean valueChanged  = false;

	/**
	 * When false, sendMessage shows "N/A" instead of asking for the value; set through
	 * setFlagsToCheck.
	 */
	private boolean statusOk          = true;
	/**
	 * When set, the background follows FlagHelper's colour for these flags and status_value in
	 * replies is ignored.
	 */
	private int     flagsToCheck[]    = null;
	private float   valueWeight       = -1;
	private float   titleWeight       = -1;
	private boolean hideTitle         = false;
	private int     orientation       = LinearLayout.HORIZONTAL;
	private boolean centerAsWhole     = false;
	private Integer backgroundRes       = null;
	private Integer spinnerBackgroundRes = null;
	private Integer textColorRes        = null;
	private boolean blackOnWhite        = false;
	private boolean ignoreDefaultMargins = false;

	/**
	 * initialized becomes true in setupSpinner; until then checkEnabled does not apply an enable
	 * held in enabled.
	 */
	private boolean initialized = false;
	private boolean enabled     = true;

	private final MessageReceiver getMessageReceiver = new MessageReceiver() {
		@Override
		public void messageReceived(EMSMessage message) {

			if (!MessageHelper.isMessageOk(message)) {
				return;
			}

			if (mainActivity == null) {
				return;
			}

			Map result = mainActivity.parseMessage(message);
			if (result == null) {
				return;
			}
			// Locked on the view, like setMessageReceiver; the support is off while the value is
			// applied, and every return after this point turns it back on.
			synchronized (PropertySpinnerView.this) {
				saveValueChangedSupport.setEnabled(false);
				// An edit in progress or not yet saved wins over the device value.
				if( valueChanging || valueChanged ) {
					saveValueChangedSupport.setEnabled(true);
					return;
				}

				Object value = result.get("value");
				// A value numberValueOf turns into an Integer selects the entry with that stored
				// value; any other non-null value selects the entry whose display text equals its
				// string form, and null changes nothing.
				Integer intValue = StringUtils.numberValueOf(value, Integer.class);

				if ( intValue != null)
					setValue(intValue);
				else if(value != null)
					setValue(result.get("value").toString());


				// status_value is used only when no flags are set; an AnalogProperty or
				// DiscreteProperty maps to a WarningLevel colour, and other types leave the colour
				// as it was.
				if (flagsToCheck == null) {
					Object statusValue = result.get("status_value");

					if (statusValue instanceof AnalogProperty) {
						WarningLevel warningLevel = PropertyHelper.analogPropertyToWarningLevel((AnalogProperty) statusValue);
						setWarningLevel(warningLevel);
					} else if (statusValue instanceof DiscreteProperty) {
						WarningLevel warningLevel = PropertyHelper.discretePropertyToWarningLevel((DiscreteProperty) statusValue);
						setWarningLevel(warningLevel);
					}
				}
				saveValueChangedSupport.setEnabled(true);

			}
		}
	};

	private final MessageReceiver setMessageReceiver = new MessageReceiver() {
		@Override
		public void messageReceived(EMSMessage message) {
			// Any reply to a save ends it, without comparing app ids or checking status, and
			// clears valueChanged so read replies can update the spinner again.
			synchronized (PropertySpinnerView.this) {
				saveAppId = null;
				valueChanged = false;
			}
		}
	};

	public PropertySpinnerView(Context context) {
		super(context);
		setup();
	}

	public PropertySpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes must be read before setup, which builds the children from them; the
		// one-argument constructor builds with the field defaults.
		readAttributeSet(attrs);
		setup();
	}

	public PropertySpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributeSet(attrs);
		setup();
	}

	private void setup() {
		if (getContext() instanceof MainActivity) {
			mainActivity = (MainActivity) getContext();
		}

		// inflate with this view as parent attaches the layout and returns this view, so root and
		// later viewToColor refer to the whole control.
		root = inflate(getContext(), R.layout.view_property_spinner_view, this);

		saveValueChangedSupport.setEnabled(false);
		setupViews();
	}

	private void readAttributeSet(AttributeSet attrs) {
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.PropertySpinnerView);

		int attrCount = attributes.getIndexCount();
		for (int i = 0; i < attrCount; i++) {
			int attributeIndex = attributes.getIndex(i);
			// Indices not listed here keep the field defaults.
			switch (attributeIndex) {
				case 2:
					// The integer read here is later passed straight to setBackgroundColor as a
					// colour value; textColorRes below is likewise passed to setTextColor.
					backgroundRes = attributes.getInteger(attributeIndex, -1);
					break;
				case 0:
					textColorRes = attributes.getInt(attributeIndex, -1);
					break;
				case 10:
					spinnerBackgroundRes = attributes.getResourceId(attributeIndex, -1);
					break;
				case 4:
					blackOnWhite = attributes.getBoolean(attributeIndex, false);
					break;
				case 11:
					titleString = attributes.getString(attributeIndex);
					break;
				case 8:
					messageName = attributes.getString(attributeIndex);
					break;
				case 18:
					values = attributes.getString(attributeIndex);
					break;
				case 12:
					valueWeight = attributes.getFloat(attributeIndex, -1);
					break;
				case 15:
					separator = attributes.getString(attributeIndex);
					break;
				case 17:
					titleWeight = attributes.getFloat(attributeIndex, -1);
					break;
				case 6:
					hideTitle = attributes.getBoolean(attributeIndex, false);
					break;
				case 5:
					centerAsWhole = attributes.getBoolean(attributeIndex, false);
					break;
				case 7:
					ignoreDefaultMargins = attributes.getBoolean(attributeIndex, false);
					break;
				case 1:
					// Any value other than HORIZONTAL counts as VERTICAL, e.g. 0 stays horizontal
					// while 1 or 7 become vertical.
					orientation = attributes.getInt(attributeIndex, LinearLayout.HORIZONTAL);
					if (orientation != LinearLayout.HORIZONTAL) {
						orientation = LinearLayout.VERTICAL;
					}
					break;
			}
		}

		attributes.recycle();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The request is kept so that an enable made before setupSpinner is applied later instead
		// of lost.
		this.enabled = enabled;
		checkEnabled();
	}

	/**
	 * Sets the children's state without touching the enabled field, so setupSpinner can restore
	 * the requested state.
	 */
	private void overrideEnabled(boolean enabled) {

		super.setEnabled(enabled);

		titleTextView.setEnabled(enabled);
		valueEditSpinner.setEnabled(enabled);


	}

	private void checkEnabled() {

		// Before initialization only a disable passes through; an enable waits for setupSpinner.
		if (enabled && !initialized) {
			return;
		}

		super.setEnabled(enabled);

		titleTextView.setEnabled(enabled);
		valueEditSpinner.setEnabled(enabled);
	}

	private void setupViews() {
		// Find common components
		titleTextView        = (TextView) root.findViewById(R.id.title_textview);
		valueEditSpinner     = (PredefinedSpinner) root.findViewById(R.id.value_editspinner);



		if (spinnerBackgroundRes != null) {
			valueEditSpinner.setBackgroundResource(spinnerBackgroundRes);
		}



		if (hideTitle) {
			titleTextView.setVisibility(View.GONE);

			RelativeLayout.LayoutParams valueLayoutParams = (LayoutParams) valueEditSpinner
					.getLayoutParams();
			// addRule with 0 removes a rule, so the spinner no longer sits right of the hidden
			// title and is centred instead.
			valueLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			valueLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			valueEditSpinner.setLayoutParams(valueLayoutParams);
		}

		if (orientation == LinearLayout.VERTICAL) {
			RelativeLayout.LayoutParams titleLayoutParams = (LayoutParams) titleTextView
					.getLayoutParams();

			// Vertical mode stacks the spinner below a horizontally centred title, clearing the
			// side-by-side and vertical-centre rules.
			titleLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			titleTextView.setLayoutParams(titleLayoutParams);

			RelativeLayout.LayoutParams valueLayoutParams = (LayoutParams) valueEditSpinner
					.getLayoutParams();
			valueLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			valueLayoutParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
			valueLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			valueLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			valueEditSpinner.setLayoutParams(valueLayoutParams);
		}

		if (centerAsWhole) {
			if (orientation == LinearLayout.HORIZONTAL) {
				titleTextView.setGravity(Gravity.RIGHT);
				valueEditSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				// vertical
				titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				valueEditSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		// Children stay disabled while the view is built; setupSpinner's checkEnabled then applies
		// the requested state.
		overrideEnabled(false);

		valueEditSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// A touch ending on the spinner marks an edit so read replies are ignored while
				// the dropdown is open; returning false lets the spinner handle the touch as
				// usual.
				if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
					valueChanging = true;
				}
				return false;
			}
		});

		// Allow clicking on the label to open the spinner
		titleTextView.setClickable(true);
		titleTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the label opens the dropdown only when the spinner is enabled.
				if (valueEditSpinner.isEnabled()) {
					valueEditSpinner.performClick();
					valueChanging = true;
				}
			}
		});

		viewToColor = root;

		// A layout colour wins; otherwise the view starts at the no-warning colour, or at the
		// warning colour in the layout preview.
		if (backgroundRes != null) {
			setBackgroundColor((int) backgroundRes);
		} else if (isInEditMode()) {
			// Only for the layout preview
			setWarningLevel(WarningLevel.WARNING);
		} else {
			setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
		}

		if (textColorRes != null) {
			titleTextView.setTextColor((int) textColorRes);
		}

		setTitle(titleString);
		// Runs after the colours and title are set; it marks the view initialized and applies the
		// requested enabled state.
		setupSpinner();

		if( isInEditMode() ) {
			setValue(PLACEHOLDER_VALUE);
		}
	}

	@Override
	public void sendMessage() {
		if (mainActivity == null) {
			logger.error("No main activity available from PropertyTextView");
			return;
		}

		if( messageName == null ) {
			logger.error("No message set for view titled: {}", getTitle());
			return;
		}

		// With a bad status the view selects "N/A" by display text and sends no request.
		if (!statusOk) {
			updateValue("N/A");
			return;
		}

		EMSMessage message = mainActivity.createMessage(messageName);
		// The reply goes to getMessageReceiver, not to this view's messageReceived.
		if( message != null )
			mainActivity.sendMessage(message, getMessageReceiver);
	}

	@Override
	public void saveValue() {
		if (mainActivity == null) {
			logger.error("No main activity available from PropertySpinnerView");
			return;
		}

		HashMap<String, Object> params = new HashMap<>();

		// With no entry selected nothing is sent; otherwise the selected value goes out as "data"
		// in the messageName plus "_save" request.
		Integer value = valueEditSpinner.getSelectedValue();
		if( value != null ) {
			params.put("data", value);

			EMSMessage message = mainActivity.createMessage(messageName + "_save", params);
			if( message != null ) {
				saveAppId = message.getAppId();
				mainActivity.sendMessage(message, setMessageReceiver);
			}
		}
	}

	@Override
	public void setSaveValueChangedListener(SaveValueChangedListener listener) {
		saveValueChangedSupport.setListener(listener);
	}

	@Override
	public void onValueChange() {
		// Marks an unsaved edit; read replies are ignored until a save reply or resetChanged
		// clears it.
		valueChanged = true;
		valueChanging = false;
	}

	/**
	 * This view's own requests pass getMessageReceiver or setMessageReceiver, so their replies are
	 * handled there.
	 */
	@Override
	public void messageReceived(EMSMessage message) {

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

	public String getTitle() {
		return titleString;
	}

	public void setTitle(String title) {
		titleString = title;
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
	}

	private void setValue(Integer value) {
		updateValue(value);
		updateFlags();
	}

	private void setValue(String value) {
		updateValue(value);
		updateFlags();
	}

	/**
	 * Updates background color of the view based on set flags.
	 */
	private void updateFlags() {
		// Does nothing until flags are set and MainActivity is known; a colour id from FlagHelper
		// that is not a resource is logged and the colour left as it was.
		if (flagsToCheck != null && mainActivity != null) {
			int resourceId = FlagHelper.getColor(mainActivity.getFlagMap(), flagsToCheck);
			try {
				viewToColor.setBackgroundColor(getResources().getColor(resourceId));
			} catch (Resources.NotFoundException exception) {
				logger.debug("No color with resource code #{}", resourceId);
			}
		}
	}

	public void setWarningLevel(WarningLevel warningLevel) {
		viewToColor.setBackgroundColor(getResources().getColor(warningLevel.getColor()));
	}

	public void setFlagsToCheck(int[] flagsToCheck) {
		this.flagsToCheck = flagsToCheck;
	}

	/**
	 * Passing false for statusOk makes sendMessage show "N/A" instead of requesting.
	 */
	public void setFlagsToCheck(int[] flagsToCheck, boolean statusOk) {
		this.flagsToCheck = flagsToCheck;
		this.statusOk = statusOk;
	}

	/**
	 * Sets message name to be used when updating value component.
	 *
	 * @param messageName message name
	 */
	public void setMessage(String messageName) {
		this.messageName = messageName;
	}

	/**
	 * Sets message name to be used when updating value component.
	 *
	 * @param messageName message name
	 */
	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	public void setDriverType(DriverHelper driverType) {
		this.driverType = driverType;
	}

	public void setValues(String values) {
		// Only a changed list reaches the spinner; values must not be null, since equals is called
		// on it.
		if (!values.equals(this.values)) {
			this.values = values;
			valueEditSpinner.setValues(values);
		}
	}

 	public void updateValue(Integer value) {
		// A null value leaves the selection as it is.
		if( value !=  null ) {
			valueEditSpinner.setSelectionByValue(value);
		}
	}
	public void updateValue(String value) {
		// null and "Undefined" leave the selection unchanged.
		if (value == null || value.equals("Undefined")) {
            // These indicate that the value shouldn't be set
            return;
		}

		valueEditSpinner.setSelectionByDisplayValue(value);
	}

	private void setupSpinner() {
		initialized = true;
		checkEnabled();

		// blackOnWhite picks the white spinner and dropdown item layouts.
		int spinnerLayoutRes = !blackOnWhite ? R.layout.spinner_style_selvonix : R.layout.spinner_style_selvonix_white;
		int spinnerDropdownRes = !blackOnWhite ? R.layout.spinner_dropdown_item_style_selvonix : R.layout.spinner_dropdown_item_style_selvonix_white;
		valueEditSpinner.setValues(values, separator, spinnerLayoutRes, spinnerDropdownRes);

		// Select nothing so that no item is shown by default
		valueEditSpinner.setSelection(NOT_SET_VALUE);

		valueEditSpinner.setOnItemSelectedExListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Every selection event notifies the support and ends valueChanging.
				saveValueChangedSupport.fire(true);
				valueChanging = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
					// A lost selection also ends valueChanging.
					valueChanging = false;
			}
		});
	}
}
