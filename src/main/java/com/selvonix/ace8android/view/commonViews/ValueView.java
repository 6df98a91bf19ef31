/*
 * Displays one numeric device value inside a layout inflated from view_value_view, either as
 * read-only text or as an editable field, depending on displayType. sendMessage asks MainActivity
 * to build and send a request and records its app id. messageReceived matches replies by app id:
 * value replies update the text, status replies color the background, and save acknowledgements
 * clear the pending-change flag. Edits committed with the IME Done action go through updateValue,
 * which fires SaveValueChangedSupport when the text differs from lastValue; saveValue later parses
 * the text and sends "<messageName>_save". The valueChanging and valueChanged flags stop incoming
 * values from overwriting an edit the user has not yet saved.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AnalogProperty;
import com.selvonix.ace8android.communication.enums.DiscreteProperty;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.intergration.OnValueReceivedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.intergration.dev.ParamInfo;
import com.selvonix.ace8android.intergration.dev.ParamSetInfo;
import com.selvonix.ace8android.intergration.dev.ParameterizedSetElement;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.PropertyHelper;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueView extends RelativeLayout implements AdjustmentElement, ParameterizedSetElement {
	private static final Logger logger = LoggerFactory.getLogger(ValueView.class);
	private static final int NOT_SET_VALUE = -1;
	/**
	 * Initial lastValue, which is also the text shown in the layout editor preview.
	 */
	private static final String PLACEHOLDER_VALUE = "-";

	public enum DisplayType {
		LIST_ITEM,
		EDIT_ITEM
	}

	/**
	 * Threshold set for one side of the range; checkWarningLevel compares the value against the
	 * low set with <= and against the high set with >=.
	 */
	public class LevelLimits {

		public final Integer warningLevel, errorLevel, notifyLevel;

		public LevelLimits(Integer warningLevel, Integer errorLevel, Integer notifyLevel) {
			this.warningLevel = warningLevel;
			this.errorLevel = errorLevel;
			this.notifyLevel = notifyLevel;
		}
	}

	private OnValueReceivedListener valueReceivedListener = null;
	private Integer valueId = null;

	private String valueString;
	// To compare values
	private String compareValue;
	/**
	 * The "lost_level" field of the value reply; a value below it is colored as an error in
	 * checkDifference.
	 */
	private String lostValue;
	private String messageName;
	private String statusMessageName;
	private int[] flagsToCheck;
	private Map<String, Integer> stateColorMap;
	private Integer valueAppId;
	private Integer saveAppId;
	private Integer statusAppId;
	private String postFix;
	private UnitLocalization unitLocalizationHelper;
	private TextView valueTextView;
	private CustomEditText valueEditText;
	private LevelLimits highLevelLimits, lowLevelLimits;
	private View viewToColor;
	private MainActivity mainActivity;
	/**
	 * Disabled around programmatic updates, so that only user edits report a change that needs
	 * saving.
	 */
	private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
	/**
	 * True while the edit field is clicked or focused; together with valueChanged it blocks
	 * incoming values from replacing the field's text.
	 */
	private boolean valueChanging = false;
	private boolean valueChanged = false;
	private DisplayType displayType = DisplayType.LIST_ITEM;
	private int gravity;
	private Byte subaddress;
	private Byte parameter;
	/**
	 * Last value received or set in code; it is the baseline for change detection and for skipping
	 * a save when nothing changed.
	 */
	private String lastValue = PLACEHOLDER_VALUE;
	/**
	 * -1 means no input type attribute was given, so the edit field keeps its default.
	 */
	private int inputType = -1;
	private boolean checkDifference = false;
	/**
	 * Multiplier applied before the saved value is rounded to a short in saveValue.
	 */
	private int unformatCoefficient = 1;


	public ValueView(Context context) {
		super(context);
		setup();
	}

	public ValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before setup because setupViews depends on gravity and displayType,
		// and setup depends on inputType.
		readAttributeset(attrs);
		setup();
	}

	public ValueView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributeset(attrs);
		setup();
	}

	private void readAttributeset(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.ValueView);
		final int indexCount = typedArray.getIndexCount();
		for (int i = 0; i < indexCount; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
				case 4:
					messageName = typedArray.getString(attr);
					break;
				case 0:
					gravity = typedArray.getInt(attr, Gravity.LEFT);
					break;
				case 6:
					postFix = typedArray.getString(attr);
					break;
				case 3:
					if (isInEditMode()) break;
					// -1 means no unit localization; any other value is used as an ordinal into
					// UnitLocalization.values().
					int localizationIndex = typedArray.getInt(attr, -1);
					if (localizationIndex != -1) {
						unitLocalizationHelper = UnitLocalization.values()[localizationIndex];
					}
					break;
				case 11:
					// Child views are not inflated yet at this point, so this only stores
					// valueString and lastValue without showing any text.
					setValue(typedArray.getString(attr));
					break;
				case 9:
					displayType = DisplayType.values()[typedArray.getInt(attr, 0)];
					break;
				case 1:
					inputType = typedArray.getInt(attr, InputType.TYPE_NULL);
					break;
				case 10:
					unformatCoefficient = typedArray.getInt(attr, 1);
					break;
				case 5:
					subaddress = (byte) typedArray.getInt(attr, -1);
					break;
				case 8:
					parameter = (byte) typedArray.getInt(attr, -1);
					break;
				case 7:
					statusMessageName = typedArray.getString(attr);
					break;
				case 2:
					checkDifference = typedArray.getBoolean(attr, false);
					break;
				default:
					break;
			}
		}

		typedArray.recycle();
	}

	private void setup() {
		// mainActivity stays null for any other context, and then every messaging method returns
		// early.
		if(getContext() instanceof MainActivity){
			mainActivity = (MainActivity)getContext();
		}
		View.inflate(getContext(), R.layout.view_value_view, this);
		this.setLayoutParams(new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Change events are switched off while the child views are wired, so setup does not report
		// a user change.
		saveValueChangedSupport.setEnabled(false);
		setupViews(getRootView());
		saveValueChangedSupport.setEnabled(true);
		// This must follow setupViews, because setWarningLevel colors viewToColor, which is
		// assigned there.
		setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
		if (isInEditMode()) {
			setValue(lastValue);
			setWarningLevel(WarningLevel.WARNING);
		}
		if (inputType != -1) {
			valueEditText.setInputType(inputType);
		}
	}

	private void setupViews(View rootView) {
		valueTextView = (TextView) rootView.findViewById(R.id.value_textview);
		valueEditText = (CustomEditText) rootView.findViewById(R.id.value_edittext);
		// Centered or right gravity adds the matching RelativeLayout rule to both children; -1 is
		// RelativeLayout.TRUE. Any other value keeps the positions from the layout.
		if (gravity == Gravity.CENTER || gravity == 14) {
			LayoutParams editTextParams = (LayoutParams) valueEditText.getLayoutParams();
			editTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			valueEditText.setLayoutParams(editTextParams);
			LayoutParams textViewParams = (LayoutParams) valueTextView.getLayoutParams();
			textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			valueTextView.setLayoutParams(textViewParams);
		} else if (gravity == Gravity.RIGHT) {
			LayoutParams editTextParams = (LayoutParams) valueEditText.getLayoutParams();
			editTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			valueEditText.setLayoutParams(editTextParams);
			LayoutParams textViewParams = (LayoutParams) valueTextView.getLayoutParams();
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			valueTextView.setLayoutParams(textViewParams);
		}

		// EDIT_ITEM swaps the visible child to the edit field; LIST_ITEM keeps the layout's
		// default visibility.
		if(DisplayType.EDIT_ITEM.equals(displayType)){
			valueEditText.setVisibility(VISIBLE);
			valueTextView.setVisibility(GONE);
		}
		// Called from the constructor before the view has a parent, so getRootView returns this
		// view itself.
		viewToColor = rootView;
		valueEditText.setSingleLine();
		valueEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The click, focus and IME-back listeners keep valueChanging in step with whether the user
		// is editing.
		valueEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				valueChanging = true;
			}
		});
		valueEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				valueChanging = hasFocus;
			}
		});
		valueEditText.setOnImeBackListener(new OnImeBackListener() {
			@Override
			public void OnBack(CustomEditText editText) {
				valueChanging = false;
			}
		});

		valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done commits the typed text through updateValue with override, which delocalizes
				// units first; returning true consumes the action. The keyboard stays open when
				// easy multi-editing is enabled.
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					updateValue(v.getText().toString(), true);
					if (!Preferences.isEasyMultiEditingEnabled()) {
						InputMethodCloser.closeInput(v);
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void messageReceived(EMSMessage message) {
		// A save acknowledgement is recognized before the isMessageOk check, so any reply with
		// that app id clears the pending change and lets later reads update the field again.
		if (saveAppId != null && saveAppId.equals(message.getAppId())) {
			saveAppId = null;
			valueChanged = false;
			return;
		}
		if (!MessageHelper.isMessageOk(message)) return;
		if(mainActivity == null) return;
		Map<String, Object> parsedVariables = mainActivity.parseMessage(message);
		if (parsedVariables == null) return;
		if (valueAppId != null && (valueAppId.equals(message.getAppId()))) {
			// A value reply is applied only when the user is neither editing nor holding an
			// unsaved change; change events are paused so that this update is not reported as a
			// user edit.
			if (!valueChanging && !valueChanged) {
				saveValueChangedSupport.setEnabled(false);
				setValue(parsedVariables.get("value").toString());
				if (checkDifference) {
					compareValue = (String) parsedVariables.get("target_level");
					lostValue = (String) parsedVariables.get("lost_level");
					checkDifference();
				}
				if (valueReceivedListener != null) {
					valueReceivedListener.ValueReceived(this, valueString, valueId);
				}
				saveValueChangedSupport.setEnabled(true);
			}
		} else if (statusAppId != null && statusAppId.equals(message.getAppId())) {
			// In difference mode checkDifference controls the coloring, so status replies are
			// ignored; "value" types other than analog or discrete are also ignored.
			if (!checkDifference) {
				if (parsedVariables.get("value") instanceof AnalogProperty) {
					setWarningLevel(PropertyHelper.analogPropertyToWarningLevel((AnalogProperty) parsedVariables.get("value")));
				} else if (parsedVariables.get("value") instanceof DiscreteProperty) {
					setWarningLevel(PropertyHelper.discretePropertyToWarningLevel((DiscreteProperty) parsedVariables.get("value")));
				}
			}
		}
	}

	@Override
	public void sendMessage() {
		if(mainActivity == null) {
			logger.error("No main activity available from ValueView");
			return;
		}
		if(messageName == null){
			logger.debug("No message set for ValueView");
			return;
		}
		EMSMessage message = mainActivity.createMessage(messageName);
		if (message != null) {
			// The app id is recorded before sending so the reply can be matched in
			// messageReceived; the status request, if configured, follows the value request.
			valueAppId = message.getAppId();
			mainActivity.sendMessage(message, this);
			if (statusMessageName != null) {
				EMSMessage statusMessage = mainActivity.createMessage(statusMessageName);
				statusAppId = statusMessage.getAppId();
				mainActivity.sendMessage(statusMessage, this);
			}
		}
	}

	@Override
	public void saveValue() {
		// Only editable views save, and nothing is sent when the text still equals lastValue.
		if (!DisplayType.EDIT_ITEM.equals(displayType)) {
			return;
		}
		if (StringUtils.equals(lastValue, valueString)) return;
		Map<String, Object> variables = new HashMap<>();
		Double data;
		try {
			// NumberFormat uses the default locale. Example: "12.5" with coefficient 10 gives
			// Math.round(125.0) = 125, sent as a short; a parse failure clears the change flags so
			// that incoming values resume.
			data = NumberFormat.getInstance().parse(valueString).doubleValue();
		} catch (ParseException e) {
			logger.warn("Invalid number value: {}", valueString);
			resetChanged();
			return;
		}
		variables.put("data", (short) Math.round(data * unformatCoefficient));
		if (mainActivity == null) {
			logger.error("No main activity available from ValueView");
			return;
		}
		EMSMessage message = mainActivity.createMessage(messageName + "_save", variables);
		if (message == null) return;
		// Remembered so that messageReceived can recognize the acknowledgement and clear
		// valueChanged.
		saveAppId = message.getAppId();
		mainActivity.sendMessage(message, this);


	}

	@Override
	public void setSaveValueChangedListener(SaveValueChangedListener listener) {
		this.saveValueChangedSupport.setListener(listener);
	}

	@Override
	public void onValueChange() {
		// Marks an unsaved user change, ends editing and forwards the current text to the value
		// listener.
		this.valueChanged = true;
		this.valueChanging = false;
		if (valueReceivedListener != null) {
			valueReceivedListener.ValueReceived(this, valueString, valueId);
		}
	}

	@Override
	public void setValueChanging(boolean valueChanging) {
		this.valueChanging = valueChanging;
	}

	@Override
	public void resetChanged() {
		this.valueChanged = false;
		this.valueChanging = false;
	}

	public void setValueReceivedListener(OnValueReceivedListener valueReceivedListener, Integer valueId){
		this.valueId = valueId;
		this.valueReceivedListener = valueReceivedListener;
	}

	public void setPostFix(String postFix) {
		this.postFix = postFix;
	}

	public void setLevelLimits(LevelLimits upperLimit, LevelLimits lowerLimit) {
		this.highLevelLimits = upperLimit;
		this.lowLevelLimits = lowerLimit;
	}

	private void setValue(String value) {
		// lastValue is updated first, so updateValue's comparison sees no change and no save is
		// requested.
		this.lastValue = value;
		updateValue(value);
		checkWarningLevel();
		// Flag or state colors apply only when no status message is configured, because status
		// replies color the view otherwise; flags take precedence over the state map.
		if (statusMessageName == null) {
			if(flagsToCheck != null && mainActivity!= null){
				viewToColor.setBackgroundColor(getResources().getColor(FlagHelper.getColor(mainActivity.getFlagMap(), flagsToCheck)));
			} else if(flagsToCheck == null && stateColorMap != null){
				Integer color = stateColorMap.get(valueString);
				if(color != null){
					viewToColor.setBackgroundColor(getResources().getColor(color));
				}
			}
		}
	}

	public String getValue() {
		return valueString;
	}

	public void setWarningLevel(final WarningLevel warningLevel) {
		viewToColor.setBackgroundColor(getResources().getColor(warningLevel.getColor()));
	}

	public void updateValue(String value) {
		updateValue(value, false);
	}

	private void updateValue(String value, boolean isOverride) {
		// Only user input (override) is delocalized; values from messages are stored as received.
		if (isOverride && unitLocalizationHelper != null) {
			valueString = unitLocalizationHelper.delocalize(value, false);
		} else {
			valueString = value;
		}
		// Reports true when the text differs from lastValue; this runs before the null check, so
		// it fires even before the child views exist.
		saveValueChangedSupport.fire(!StringUtils.equals(lastValue, valueString));
		if (valueTextView == null) return;
		String textViewValue = valueString;
		// This is an exact string match, so only "0.0" shows "N/A", while "0" or "0.00" are shown
		// as numbers.
		boolean levelNotAvailable = valueString.equals("0.0");
		if (unitLocalizationHelper != null) {
			textViewValue = unitLocalizationHelper.localize(textViewValue, postFix == null);
		}
		TextView editView = DisplayType.EDIT_ITEM.equals(displayType)? valueEditText : valueTextView;
		if (levelNotAvailable) {
			editView.setText("N/A");
		} else {
			if (postFix != null && !postFix.isEmpty()) {
				editView.setText(textViewValue + " " + postFix);
			} else {
				editView.setText(textViewValue);
			}
		}
		editView.postInvalidate();
	}

	/**
	 * The error limits are tested first, so the worst level wins. Example: with low limits
	 * 10/20/30 and high limits 90/80/70 (error/warning/notify), the value 75 gives NOTIFICATION
	 * and 50 gives OK.
	 */
	private void checkWarningLevel() {
		if (highLevelLimits == null) return;
		Double valueDouble = Double.valueOf(valueString);
		WarningLevel warningLevel;
		if (valueDouble <= lowLevelLimits.errorLevel || valueDouble >= highLevelLimits.errorLevel) {
			warningLevel = WarningLevel.ERROR;
		} else if (valueDouble <= lowLevelLimits.warningLevel || valueDouble >= highLevelLimits.warningLevel) {
			warningLevel = WarningLevel.WARNING;
		} else if (valueDouble <= lowLevelLimits.notifyLevel || valueDouble >= highLevelLimits.notifyLevel) {
			warningLevel = WarningLevel.NOTIFICATION;
		} else {
			warningLevel = WarningLevel.OK;
		}
		setWarningLevel(warningLevel);
	}

	/**
	 * A zero value or any parse failure gives gray. Otherwise, with target 50 and lost level 20: a
	 * value of 15 gives ERROR, 52 (difference 2) gives WARNING, and 50.5 gives OK.
	 */
	private void checkDifference() {
		if (valueString == null || compareValue == null || lostValue == null) return;
		try {
			double value = NumberFormat.getInstance().parse(valueString).doubleValue();
			if (value == 0) {
				setBackgroundColor(Color.GRAY);
				return;
			}
			double recordedValue = NumberFormat.getInstance().parse(compareValue).doubleValue();
			double lostValue = NumberFormat.getInstance().parse(this.lostValue).doubleValue();
			double difference = Math.abs(value - recordedValue);
			if (value < lostValue) {
				setWarningLevel(WarningLevel.ERROR);
			} else if (difference > 1) {
				setWarningLevel(WarningLevel.WARNING);
			} else {
				setWarningLevel(WarningLevel.OK);
			}
		} catch (Exception ex) {
			setBackgroundColor(Color.GRAY);
		}
	}

	/**
	 * Clearing statusMessageName stops status requests and lets setValue apply flag or state
	 * coloring.
	 */
	public void setMessage(String msgName) {
		this.messageName = msgName;
		this.statusMessageName = null;
	}

	public void setFlagsToCheck(int[] colorFlagsToCheck){
		this.flagsToCheck = colorFlagsToCheck;
	}

	public void setColorByState(Map<String, Integer> stateColorMap){
		this.stateColorMap = stateColorMap;
	}

	@Override
	public ParamSetInfo getSetParamInfo() {
		// subaddress and parameter may be null; isParamInfoSet reports whether both were given.
		return new ParamSetInfo(subaddress, parameter);
	}

	@Override
	public boolean isParamInfoSet() {
		return parameter != null && subaddress != null;
	}

	@Override
	public ParamInfo getGetParamInfo() {
		return new ParamInfo(subaddress, parameter);
	}
}
