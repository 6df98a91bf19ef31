/*
 * Provides a custom view for picking an ingress mode with three radio buttons (LOW, HIGH, PAD)
 * and, unless attenuation stepping is disabled, a pad attenuation value from a spinner. The
 * constructor reads XML attributes, inflates the layout and wires the listeners. Data reaches the
 * view through messageReceived: MIN, MAX and STEP_SIZE rebuild the spinner list, and VALUE and
 * MODE become the baseline in lastValue and lastMode. saveValue later sends only the fields that
 * differ from that baseline. The reply whose app id matches valueSaveAppId clears valueChanged, so
 * the next data message can refresh the controls again.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.DriverStatus;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.AbstractAdjustmentView;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.retPathViews.ConnectionView.Align;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngressSelectionAdjustmentView extends AbstractAdjustmentView
{
	private static final Logger logger = LoggerFactory.getLogger(IngressSelectionAdjustmentView.class);
	private static final String DEFAULT_POSTFIX = "dB";

	private View root;
	private RadioGroup radioGroup;
	private RadioButton radioButtonOff;
	private RadioButton radioButtonOn;
	private RadioButton radioButtonValued;
	private ImageView iconImageView;
	private TextView valueTextView;
	private TextView valueTextPostFixView;
	private Spinner valueSpinner;
	private TextView titleTextView;
	private View topLineView;
	private View bottomLineView;
	private ImageView imageView;

	private Align alignment = Align.LEFT;
	private boolean onFocus;

	private boolean bottomLineVisible;

	private boolean topLineVisible;

	private boolean switchesEnabled = true;

	private boolean centerHorizontal = true;

	private boolean mirrorView = false;

	private boolean attenuationSteppingDisabled = false;

	private boolean isRisModule = false;

	/**
	 * Holds the app id of the pending save message, or -1 when no save is waiting for its reply.
	 */
	private int valueSaveAppId = -1;
	/**
	 * Holds the value last reported by the device; it is the baseline that change detection and
	 * appendValue compare value against.
	 */
	private int lastValue = -1;
	
	/**
	 * Lists the modes shown by the radio buttons; each mode carries the id of its radio button,
	 * and LOW is tied to radioIngressOn while HIGH is tied to radioIngressOff.
	 */
	public enum UIIngressMode {
		LOW(R.id.radioIngressOn),
		HIGH(R.id.radioIngressOff),
		PAD(R.id.radioIngressValued);
		
		public final int radioId;
		private static final HashMap<Integer, UIIngressMode> radioValueMap = new HashMap<Integer, IngressSelectionAdjustmentView.UIIngressMode>();
		private static final HashMap<String, UIIngressMode> modeValueMap = new HashMap<String, IngressSelectionAdjustmentView.UIIngressMode>();
		static {
			// Fills both lookup maps once, when the class is loaded, so each lookup is a single
			// map get.
			for(int i = 0; i < UIIngressMode.values().length; i++)
			{
				UIIngressMode value = UIIngressMode.values()[i];
				radioValueMap.put(value.radioId, value);
				modeValueMap.put(value.name(), value);
			}
		}
		
		private UIIngressMode(int radioId) {
			this.radioId = radioId;
		}
		
		/**
		 * Takes a radio button id rather than a position, and returns null for an unknown id,
		 * including the -1 that RadioGroup reports when nothing is checked.
		 */
		public static UIIngressMode adjustmentModeForRadioIndex(int index) {
			return radioValueMap.get(Integer.valueOf(index));
		}
		
		/**
		 * Returns null for an unknown name, whereas Enum.valueOf, used in setSelectedValue, throws
		 * for one.
		 */
		public static UIIngressMode adjustmentModeForMode(String mode)
		{
			return modeValueMap.get(mode);
		}
	}
	/**
	 * Holds the mode last reported by the device; appendMode sends MODE only when the checked
	 * radio button differs from it.
	 */
	private UIIngressMode lastMode;
	
	private IngressSpinnerAdapter ingressAdapter;
	/**
	 * Parallel lists indexed like the spinner positions: stringValues holds the labels shown and
	 * integerValues the raw values behind them.
	 */
	private final List<String> stringValues = new ArrayList<String>();
	private final List<Integer> integerValues = new ArrayList<Integer>();
	
	public IngressSelectionAdjustmentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		readAttributeSet(attrs);
		setup();
	}

	protected void readAttributeSet(AttributeSet attrs)
	{
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IngressSelectionAdjustmentView);

		// Only attributes actually set in XML are visited, so each field keeps its declared
		// default for an attribute left out.
		final int count = typedArray.getIndexCount();
		for (int i = 0; i < count; ++i)
		{
			int attr = typedArray.getIndex(i);
			switch (attr)
			{
				case R.styleable.IngressSelectionAdjustmentView_messageName:
				{
					messageName = typedArray.getString(attr);
				}
					break;
				case R.styleable.IngressSelectionAdjustmentView_postFix:
					postFix = typedArray.getString(attr);
					break;
				case R.styleable.IngressSelectionAdjustmentView_imageSrc:
					imageSrc = typedArray.getResourceId(attr, 0);
					break;
				case R.styleable.IngressSelectionAdjustmentView_bottomLineVisible:
				{
					bottomLineVisible = typedArray.getBoolean(attr, false);
				}
					break;
				case R.styleable.IngressSelectionAdjustmentView_topLineVisible:
					topLineVisible = typedArray.getBoolean(attr, false);
					break;
				case R.styleable.IngressSelectionAdjustmentView_valueString:
					valueString = typedArray.getString(attr);
					break;
				case R.styleable.IngressSelectionAdjustmentView_onFocus:
				{
					onFocus = typedArray.getBoolean(attr, false);
				}
					break;
				case R.styleable.IngressSelectionAdjustmentView_centerHorizontal:
				{
					centerHorizontal = typedArray.getBoolean(attr, true);
				}
					break;
				case R.styleable.IngressSelectionAdjustmentView_mirrorView:
				{
					mirrorView = typedArray.getBoolean(attr, false);
				}
					break;
				case R.styleable.IngressSelectionAdjustmentView_attenuationSteppingDisabled:
				{
					attenuationSteppingDisabled = typedArray.getBoolean(attr, false);
				}
					break;
				default:
				break;
			}
		}
		// The TypedArray must be recycled after use, and no attribute is read after this call.
		typedArray.recycle();
	}

	private void setup()
	{
		// Change firing stays off while the layout is built and the listeners are attached, and is
		// turned back on once setup is complete.
		saveValueChangedSupport.setEnabled(false);
		root = View.inflate(getContext(), R.layout.view_ingress_selection_test, this);
		radioButtonOff = (RadioButton) root.findViewById(R.id.radioIngressOff);
		radioButtonOn = (RadioButton) root.findViewById(R.id.radioIngressOn);
		radioButtonValued = (RadioButton) root.findViewById(R.id.radioIngressValued);
		iconImageView = (ImageView) root.findViewById(R.id.imageView);
		radioGroup = (RadioGroup) root.findViewById(R.id.radio_group);
		valueSpinner = (Spinner) root.findViewById(R.id.ingressValueSpinner);
		topLineView = root.findViewById(R.id.line_view_top);
		bottomLineView = root.findViewById(R.id.line_view_bottom);
		titleTextView = (TextView) root.findViewById(R.id.titleText);
		valueTextView = (TextView) root.findViewById(R.id.valueText);
		valueTextPostFixView = (TextView) root.findViewById(R.id.valueTextPostFix);

		setupViews();
		setUpListeners();
		saveValueChangedSupport.setEnabled(true);
		isRisModule = isRisAndNotCommOnly();
	}

	private void setupViews()
	{
		// Shows the XML valueString only in the layout editor preview; at run time the text comes
		// from setModeStatus.
		if(isInEditMode())
		{
			valueTextView.setText(valueString);
		}
		
		if (postFix != null)
		{
			setPostFix(postFix);
		}
		else
		{
			setPostFix(DEFAULT_POSTFIX);
		}
		
		ingressAdapter = new IngressSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item);
		ingressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// A null imageSrc hides the icon but keeps its space; 0 keeps whatever image the layout
		// gives it; any other value is loaded as a resource.
		if(imageSrc == null)
		{
			iconImageView.setVisibility(View.INVISIBLE);
		}
		else if (imageSrc != 0)
		{
			iconImageView.setImageResource(imageSrc);
		}

		topLineView.setVisibility((topLineVisible) ? View.VISIBLE : View.GONE);
		bottomLineView.setVisibility((bottomLineVisible) ? View.VISIBLE : View.GONE);
		
		// With stepping disabled, the spinner is hidden and the PAD button is labelled with a
		// fixed -6 dB, matching the -6 that setModeStatus shows for PAD.
		int spinnerVisibility = attenuationSteppingDisabled ? View.GONE : View.VISIBLE;
		valueSpinner.setVisibility(spinnerVisibility);
		radioButtonValued.setText(attenuationSteppingDisabled ? "-6 dB" : "");
		
		root.setEnabled(false);

		// Alignment must be set before setControlState, because setControlState reads it to choose
		// the ALIGN_PARENT_RIGHT rule.
		alignment = (mirrorView ? Align.RIGHT : Align.LEFT);
		setControlState(onFocus, centerHorizontal);
		setAlignment(alignment);
	}

	private void setUpListeners()
	{
		if (!attenuationSteppingDisabled)
		{
			valueSpinner.setAdapter(ingressAdapter);
			valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Store the value
					value = integerValues.get(position);
					UIIngressMode mode = UIIngressMode.adjustmentModeForRadioIndex(radioGroup.getCheckedRadioButtonId());
					setModeStatus(mode);
					// Signals a change only when the chosen value differs from the device value,
					// so a setSelection made by setValue counts as no change.
					saveValueChangedSupport.fire(value != lastValue);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing
				}
			});
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checkedId of -1 comes from a cleared group and is ignored.
				if(checkedId != -1) { // We have a valid value selected
					
					// Set the value to the spinner if the padding value is now selected
					UIIngressMode mode = UIIngressMode.adjustmentModeForRadioIndex(checkedId);
					// When PAD becomes checked, the value currently shown by the spinner is copied
					// into value, so PAD and its value are saved together.
					if(!attenuationSteppingDisabled && mode == UIIngressMode.PAD && valueSpinner.getSelectedItemPosition() != -1)
					{
						updateValue(integerValues.get(valueSpinner.getSelectedItemPosition()));
					}
					setModeStatus(mode);
					
					saveValueChangedSupport.fire(true);
				}
			}
			
		});

		imageView = (ImageView) root.findViewById(R.id.imageView);
		imageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicking the icon toggles between LOW and PAD. Nothing happens while the
				// switches are disabled, while no button is checked, or while HIGH is checked.
				if (switchesEnabled)
				{
					if ((radioGroup.getCheckedRadioButtonId() != -1) && 
						(radioGroup.getCheckedRadioButtonId() != UIIngressMode.HIGH.radioId))
					{
						if (radioGroup.getCheckedRadioButtonId() != UIIngressMode.PAD.radioId)
						{
							// Just update the mode
							updateSelectedValue(UIIngressMode.PAD);

						}
						else
						{
							updateSelectedValue(UIIngressMode.LOW);
						}

					}
				}
			}
		});
	}
	
	public void setFocus(boolean focus, boolean centerHorizontal)
	{
		onFocus = focus;
		this.centerHorizontal = centerHorizontal;
		setControlState(focus, centerHorizontal);
	}

	/**
	 * Radio buttons show only when focused. The spinner shows only when focused and stepping is
	 * enabled. A rule value of 0 removes a RelativeLayout rule: centered layouts get
	 * CENTER_HORIZONTAL, right-aligned uncentered layouts get ALIGN_PARENT_RIGHT, and left-aligned
	 * uncentered layouts get neither.
	 */
	private void setControlState(boolean focus, boolean centerHorizontal)
	{
		int radioVisibility = focus ? View.VISIBLE : View.GONE;
		int spinnerVisibility = (focus && !attenuationSteppingDisabled) ? View.VISIBLE : View.GONE;

		boolean isRight = alignment == Align.RIGHT;
		int alignRightRule = RelativeLayout.TRUE;
		int centerHoizontalRule = RelativeLayout.TRUE;

		if (centerHorizontal || !isRight)
		{
			alignRightRule = 0;
		}

		if (!centerHorizontal)
		{
			centerHoizontalRule = 0;
		}

		radioGroup.setVisibility(radioVisibility);
		valueSpinner.setVisibility(spinnerVisibility);

		RelativeLayout.LayoutParams iconLayout = (RelativeLayout.LayoutParams) iconImageView.getLayoutParams();
		RelativeLayout.LayoutParams textLayout = (RelativeLayout.LayoutParams) valueTextView.getLayoutParams();

		iconLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, centerHoizontalRule);
		iconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, alignRightRule);

		textLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, centerHoizontalRule);
		textLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, alignRightRule);

		iconImageView.setLayoutParams(iconLayout);
		valueTextView.setLayoutParams(textLayout);
	}

	/**
	 * Mirrors the layout: right alignment puts the text margin on the right, pins the spinner to
	 * the parent's right edge with a 70dp margin, and places the radio group left of the icon;
	 * left alignment places things the other way, with 14dp and 90dp left margins.
	 */
	public void setAlignment(Align align)
	{
		alignment = align;
		boolean isRight = alignment == Align.RIGHT;

		RelativeLayout.LayoutParams textLayout = (RelativeLayout.LayoutParams) valueTextView.getLayoutParams();
		textLayout.rightMargin = isRight ? ViewHelper.pixelsFromDP(getContext(), 14) : 0;
		textLayout.leftMargin = isRight ? 0 : ViewHelper.pixelsFromDP(getContext(), 14);

		valueTextView.setLayoutParams(textLayout);

		RelativeLayout.LayoutParams spinnerLayout = (RelativeLayout.LayoutParams) valueSpinner.getLayoutParams();
		spinnerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isRight ? (RelativeLayout.TRUE) : 0);
		spinnerLayout.leftMargin = isRight ? 0 : ViewHelper.pixelsFromDP(getContext(), 90);
		spinnerLayout.rightMargin = isRight ? ViewHelper.pixelsFromDP(getContext(), 70) : 0;

		valueSpinner.setLayoutParams(spinnerLayout);

		RelativeLayout.LayoutParams radioLayout = (RelativeLayout.LayoutParams) radioGroup.getLayoutParams();
		radioLayout.addRule(RelativeLayout.RIGHT_OF, (isRight ? 0 : iconImageView.getId()));
		radioLayout.addRule(RelativeLayout.LEFT_OF, (isRight ? iconImageView.getId() : 0));
		radioLayout.rightMargin = isRight ? ViewHelper.pixelsFromDP(getContext(), 30) : 0;

		radioGroup.setLayoutParams(radioLayout);
	}

	/**
	 * Sets the value text, its background and the text colours for a mode. The -1 left in
	 * textColor for HIGH, and for a disabled default, is opaque white as an ARGB int. A background
	 * resource of 0 clears the background.
	 */
	private void setModeStatus(UIIngressMode mode)
	{
		int color = -1;
		int textColor = -1;
		switch(mode)
		{
			case HIGH:
				valueTextView.setText("-50");
				color = WarningLevel.ERROR.getColor();
				break;
			case PAD:
				if(attenuationSteppingDisabled)
				{
					valueTextView.setText("-6");
				}
				else
				{
					// The raw value is divided by 100 with integer truncation for display; for
					// example, -600 shows as -6 and -650 also shows as -6.
					valueTextView.setText(new Integer(value / 100).toString());
				}
				color = WarningLevel.WARNING.getColor();
				textColor = getResources().getColor(R.color.path_line);
				break;
			default:
				valueTextView.setText("0");
				if (switchesEnabled)
				{
					color = 0;
					textColor = getResources().getColor(R.color.path_line);
				}
				else
				{
					color = R.color.grey;
				}
		}

		valueTextView.setBackgroundResource(color);
		this.setTextColor(textColor);
	}

	private void setTextColor(int color)
	{
		valueTextPostFixView.setTextColor(color);
		titleTextView.setTextColor(color);
		valueTextView.setTextColor(color);
	}

	@Override
	protected void setMin(int min)
	{
		super.setMin(min);
		// Labels radioButtonOff with the minimum and radioButtonOn with the maximum, each followed
		// by the postFix field; setPostFix does not change that field.
		radioButtonOff.setText(String.valueOf(getMin()) + " " + postFix);
	}

	@Override
	protected void setMax(int max)
	{
		super.setMax(max);
		radioButtonOn.setText(String.valueOf(getMax()) + " " + postFix);
	}

	/**
	 * Sets both value and lastValue, so the new value becomes the device baseline and is not
	 * counted as an edit. If the value is not in the list, the spinner keeps its old position.
	 */
	public void setValue(int value)
	{
		this.value = value;
		lastValue = value;
		if(integerValues.lastIndexOf(Integer.valueOf(value)) != -1)
		{
			valueSpinner.setSelection(integerValues.lastIndexOf(Integer.valueOf(value)));
		}
	}
	 
	/**
	 * Records the device mode as lastMode and checks its button. The name must match a constant
	 * exactly, or Enum.valueOf throws IllegalArgumentException.
	 */
	private void setSelectedValue(String mode)
	{
		lastMode = UIIngressMode.valueOf(UIIngressMode.class, mode);
		radioGroup.check(lastMode.radioId);
		setModeStatus(lastMode);
	}

	public void setPostFix(String postFix)
	{
		valueTextPostFixView.setText(postFix);
	}
	
	/**
	 * Unlike setValue, this keeps lastValue, so a value that differs from the device value is
	 * reported as changed even if it is not in the spinner list.
	 */
	public void updateValue(int value)
	{
		this.value = value;
		if(integerValues.lastIndexOf(Integer.valueOf(value)) != -1)
		{
			valueSpinner.setSelection(integerValues.lastIndexOf(Integer.valueOf(value)));
			if(UIIngressMode.adjustmentModeForRadioIndex(radioGroup.getCheckedRadioButtonId()) == UIIngressMode.PAD)
			{
				valueTextView.setText("" + (this.value / 100));
			}
		}
		saveValueChangedSupport.fire(this.value != lastValue);
	}
	
	private void updateSelectedValue(UIIngressMode mode)
	{
		radioGroup.check(mode.radioId);
		// Always signals a change, on top of the signal already fired by the checked-change
		// listener.
		saveValueChangedSupport.fire(true);
	}
	
	@Override
    public void messageReceived(EMSMessage message)
	{
		// A reply to our own save is recognised by its app id before any status check, so even an
		// error reply clears the pending save and valueChanged.
		if (valueSaveAppId == message.getAppId())
		{
			// Data saved
			valueSaveAppId = -1;
			valueChanged = false;
			return;
		}
		
		if (!MessageHelper.isMessageOk(message))
		{
			return;
		}

		if (mMainActivity == null)
		{
			return;
		}

		Map<String, Object> dataValues = mMainActivity.parseMessage(message);

		if (dataValues == null)
		{
			return;
		}

		// Disabled the selection if the automatic attenuation is enabled
		setSwitchesEnabled(!isAutomaticAttEnabled(dataValues));

		// Controls are refreshed from device data only while the user is not editing and has no
		// unsaved change, so pending edits are not overwritten. MIN, MAX, STEP_SIZE and VALUE must
		// arrive as numeric strings, or Short.valueOf throws.
		if (!valueChanging && !valueChanged)
		{
			saveValueChangedSupport.setEnabled(false);
			if(!attenuationSteppingDisabled)
			{
				calculateValues(Short.valueOf((String) dataValues.get("MIN")), Short.valueOf((String) dataValues.get("MAX")), Short.valueOf((String) dataValues.get("STEP_SIZE")));
				this.setValue(Short.valueOf((String) dataValues.get("VALUE")));
			}

			Object mode = dataValues.get("MODE");
			if(mode != null)
			{
				// MODE may arrive as an enum constant or as its name; both are reduced to the
				// constant name.
				if(mode instanceof Enum)
				{
					setSelectedValue(((Enum) mode).name());
				}
				else
				{
					setSelectedValue((String) dataValues.get("MODE"));
				}
			}

			saveValueChangedSupport.setEnabled(true);
		}
	}

    @Override
    public void sendMessage()
    {
    	// Requests the current data under messageName plus "_data"; the answer comes back through
    	// messageReceived because this view is passed as the receiver.
    	EMSMessage msg = mMainActivity.createMessage(this.messageName + "_data");

		if (msg != null)
		{
			mMainActivity.sendMessage(msg, this);
		}
    }

    @Override
	public void saveValue()
    { 	
    	if (messageName == null)
    	{
    		return;
    	}
    	
    	// Only changed fields are added, so when neither value nor mode differs from the device
    	// baseline, no save message is sent.
    	Map<String, Object> dataValues = new HashMap<String, Object>();
    	appendValue(dataValues, "VALUE");
    	appendMode(dataValues, "MODE");
    	
		if (dataValues.size() > 0)
		{
			EMSMessage msg = mMainActivity.createMessage(messageName + "_data_save", dataValues);

			if (msg != null)
			{
				// Remembering the app id lets messageReceived recognise the reply to this save.
				valueSaveAppId = msg.getAppId();
				mMainActivity.sendMessage(msg, this);
			}
		}
    }

    private boolean appendValue(Map<String, Object> dataValues, String field)
    {
		// The value is never sent when stepping is disabled, since the fixed pad has no adjustable
		// value.
		if (!attenuationSteppingDisabled && (value != lastValue))
		{
			dataValues.put(field, (short)value);
			return true;
		}
		return false;
    }

    private boolean appendMode(Map<String, Object> dataValues, String field)
    {
		if (radioGroup.getCheckedRadioButtonId() != -1)
		{
			UIIngressMode uiMode = UIIngressMode.adjustmentModeForRadioIndex(radioGroup.getCheckedRadioButtonId());
			if (uiMode != lastMode) {
				dataValues.put(field, uiMode.name());
				return true;
			}
		}

		return false;
    }

    private boolean isAutomaticAttEnabled(Map<String, Object> dataValues) {
        Integer automaticAttenuationMode = StringUtils.numberValueOf(dataValues.get("AUTOMATIC_ATTENUATION"), Integer.class);
        // Automatic attenuation counts as enabled for any number except 2; a missing value, or one
        // that yields null, counts as disabled.
        return automaticAttenuationMode != null && automaticAttenuationMode != 2;
    }
    
	public void setMessage(String message)
	{
		this.messageName = message;
	}
	
	private void calculateValues(int minValue, int maxValue, int stepSize)
	{
		// A step size of 0 would divide by zero, so the previous list is kept.
		if (stepSize == 0) {
			// overseer the unrealistic settings
			return;
		}

		ingressAdapter.clear();
		
		integerValues.clear();
		stringValues.clear();
		
		// Counts both ends with integer division; for example, min 0, max 250 and step 100 give 3
		// entries: 0, 100 and 200.
		int numOfValues = ((maxValue - minValue) / stepSize);
		numOfValues += 1;
		// Builds from the end with the smaller magnitude; for example, min -1000, max 0 and step
		// 100 give 0, -100, ... down to -1000, so the entry nearest zero comes first.
		boolean constructFromMin = Math.abs(minValue) < Math.abs(maxValue);

		for(int i = 0; i < numOfValues; ++i)
		{
			int integerValue = (constructFromMin) ? (minValue + (i * stepSize)) : (maxValue - (i * stepSize));
			String text = StringTools.getFormattedString(integerValue, StringTools.StringFormatting.HUNDRETH_ZERO) + " dB";
			stringValues.add(text);
			integerValues.add(integerValue);
		}
		
		// The adapter is refilled only after the new lists are complete, and adapter positions
		// match integerValues indexes.
		ingressAdapter.addAll(stringValues);
	}

	private boolean isRisAndNotCommOnly() {
		if (mMainActivity != null) {
			Map<String, Object> sysConfig = mMainActivity.getSysConfig();
			Driver modemDriver = DriverHelper.MODEM.getDriverEnum(sysConfig);
			// A modem counts as remote controlled only when its driver is a RIS module and its
			// status is not COMM_ONLY; with no main activity, this returns false.
			boolean commOnly = DriverHelper.MODEM.isDriveStatus(sysConfig, DriverStatus.COMM_ONLY.getByte());
			return modemDriver.isRisModule() && !commOnly;
		}
		return false;
	}

	/**
	 * Stores the flag read by the icon click and by setModeStatus, and enables or disables the
	 * icon and all three radio buttons together.
	 */
	private void setSwitchesEnabled(boolean enable)
	{
		if (enable)
		{
			switchesEnabled = true;
			imageView.setEnabled(true);
			radioButtonOff.setEnabled(true);
			radioButtonValued.setEnabled(true);
			radioButtonOn.setEnabled(true);
		}
		else
		{
			switchesEnabled = false;
			imageView.setEnabled(false);
			radioButtonOff.setEnabled(false);
			radioButtonValued.setEnabled(false);
			radioButtonOn.setEnabled(false);
		}
	}

	@Override
	public void onValueChange() {
		super.onValueChange();

		// On a RIS module, any value change also adds a remote control notification to the save
		// warnings.
		if (isRisModule) {
			saveValueChangedSupport.addSaveWarning("NOTIFICATION_REMOTE_RIS_CONTROL", null);
		}
	}
	
	/**
	 * A plain string adapter whose whole content is replaced by calculateValues.
	 */
	private class IngressSpinnerAdapter extends ArrayAdapter<String>
	{

		public IngressSpinnerAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}
		
	}
}
