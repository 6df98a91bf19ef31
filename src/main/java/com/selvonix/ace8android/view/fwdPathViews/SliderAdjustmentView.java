/*
 * Implements a slider control for one numeric device parameter: a seek bar, two step buttons and
 * an editable text field that all show the same value, kept internally as an integer in hundredths
 * of the visible unit. The constructors read XML attributes, inflate one of six layouts and wire
 * listeners. The drag, button and Done-key paths all end in setValue(int), which clamps the value,
 * formats the text and moves the seek bar. sendMessage requests the value and an optional enable
 * state, messageReceived routes replies by app id to update range, step, value and enable flags,
 * and saveValue writes a changed value back. Whether the control is enabled is the conjunction of
 * several independent flags, recomputed in evaluateEnabled.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.intergration.ControlElementUserState;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.AbstractAdjustmentView;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.ByteHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliderAdjustmentView extends AbstractAdjustmentView implements ControlElementUserState {

	private static final Logger logger = LoggerFactory.getLogger(SliderAdjustmentView.class);
	
	/**
	 * Stored values, min and max are in hundredths of the visible unit; for example 1250 is shown
	 * as 12.5 with one decimal.
	 */
	private static final int VALUE_TO_VISIBLE_MULTIPLIER = 100;
	private static final int DEFAULT_SLIDER_DECIMALS = 1;

	/**
	 * Only INT_MANUAL changes behaviour: it forces whole-unit steps and, with one decimal,
	 * whole-unit rounding and display.
	 */
	private AdjustmentMode adjustmentMode = null;
	private String enableMessageName = null;
	/**
	 * The caller's flag from setEnabled; saveValue checks only this one, not the combined state.
	 */
	private boolean enabled = true;
	/**
	 * Set from the device's enable reply or the ENABLED field of a value reply.
	 */
	private boolean userEnabled = true ;
	/**
	 * True only after a value reply with all four fields has been applied; a failed value reply
	 * sets it back to false.
	 */
	private boolean internalEnabled = false ;
	private boolean topLineVisible = false ;
	private boolean bottomLineVisible = false ;
	private boolean onFocus = false ;
	private boolean mirrorView = false ;
	private boolean showValueOnIcon = false ;
	private int viewMode = 0 ;
	private String title = null ;
	private boolean doPkfCheck = false ;
	private String pkfName = null ;
	/**
	 * The requested read-only state; the internal copy below is the state last applied, so
	 * updateReadOnlyState can tell when a deferred change is pending.
	 */
	private boolean isControlElementReadOnly = false ;
	private boolean internalIsControlElementReadOnly = false ;
	/**
	 * When set, the text field shows N/A, the postfix is blank and evaluateEnabled disables the
	 * control whatever the other flags say.
	 */
	private boolean disableValueAndSetNa = false;

	
	private View root ;
	private TextView titleTextView ;
	private View topLineView ;
	private View bottomLineView ;
	private View anchorView ;
	
	private ImageView iconImageView ;
	private TextView minTextView ;
	private TextView maxTextView ;

	protected CustomEditText editText ;
	protected TextView editTextPostFix ;

	protected SeekBar seekBar ;
	protected ImageButton leftButton;
	protected ImageButton rightButton;
	
	/**
	 * App ids of the last enable and value requests, used by messageReceived to tell the replies
	 * apart.
	 */
	private Integer enableValueAppId ;
	private Integer valueAppId ;
	
	/**
	 * Converts between the device unit and the display unit; null means values are shown
	 * unconverted.
	 */
	private UnitLocalization unitLocalizationHelper = null ;


	public interface OnEditTextClickedListener {
		void onClicked(SliderAdjustmentView sliderAdjustmentView);
	}

	private OnEditTextClickedListener onEditTextClickedListener ;

	public SliderAdjustmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set before readAttributeSet so a decimals attribute can override it, and before setup,
		// whose setValue call formats with the current decimals.
		setDecimals(DEFAULT_SLIDER_DECIMALS);
		readAttributeSet(attrs);
		setup();
	}

	public SliderAdjustmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDecimals(DEFAULT_SLIDER_DECIMALS);
		readAttributeSet(attrs);
		setup();
	}

	protected void readAttributeSet(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SliderAdjustmentView);
		int count = typedArray.getIndexCount();
		for (int i = 0; i < count; ++i) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.SliderAdjustmentView_image:
				imageSrc = typedArray.getResourceId(attr, 0);
				break;
			case R.styleable.SliderAdjustmentView_message:
				messageName = typedArray.getString(attr);
				break;
			case R.styleable.SliderAdjustmentView_postFix:
				postFix = typedArray.getString(attr);
				break;
			case R.styleable.SliderAdjustmentView_enableMessage:
				enableMessageName = typedArray.getString(attr);
				break;
			case R.styleable.SliderAdjustmentView_onFocus:
				onFocus = typedArray.getBoolean(attr, false);
				break;
			case R.styleable.SliderAdjustmentView_topLineVisible:
				topLineVisible = typedArray.getBoolean(attr, false);
				break;
			case R.styleable.SliderAdjustmentView_bottomLineVisible:
				bottomLineVisible = typedArray.getBoolean(attr, false);
				break;
			case R.styleable.SliderAdjustmentView_decimals:
				setDecimals(typedArray.getInt(attr, 1));
				break;
			case R.styleable.SliderAdjustmentView_mirrorView:
				mirrorView = typedArray.getBoolean(attr, false);
				break;
			case R.styleable.SliderAdjustmentView_showValueOnIcon:
				showValueOnIcon = typedArray.getBoolean(attr, false);
				break;
			case R.styleable.SliderAdjustmentView_value:
				valueString = typedArray.getString(attr);
				break;
			case R.styleable.SliderAdjustmentView_viewMode:
				viewMode = typedArray.getInteger(attr, 0);
				break;
			case R.styleable.SliderAdjustmentView_title:
				title = typedArray.getString(attr);
				break;
			case R.styleable.SliderAdjustmentView_unit:
				if(!isInEditMode()) {
					// The attribute holds an index into UnitLocalization.values(); -1 means no
					// unit conversion.
					int unitLocalizationHelperIndex = typedArray.getInt(attr, -1);
					if(unitLocalizationHelperIndex != -1) {
						unitLocalizationHelper = UnitLocalization.values()[unitLocalizationHelperIndex];
					}
				}
				break;
			}
		}
		// Recycled only after all attributes have been read, as the TypedArray must not be used
		// afterwards.
		typedArray.recycle();
	}
	
	private void setup() {
		// view mode 1: wide layout, 2: offset layout, otherwise the default layout
		if(viewMode == 1) {
			if(!mirrorView) {
				root = View.inflate(getContext(), R.layout.view_slider_adjustment_wide, this);
			} else {
				root = View.inflate(getContext(), R.layout.view_slider_adjustment_wide_mirror, this);
			}
		} else if(viewMode == 2) {
			if(!mirrorView) {
				root = View.inflate(getContext(), R.layout.view_slider_adjustment_offset, this);
			} else {
				root = View.inflate(getContext(), R.layout.view_slider_adjustment_offset_mirror, this);
			}
		} else {
			if(!mirrorView) {
				root = View.inflate(getContext(), R.layout.view_slider_adjustment, this);
			} else {
				root = View.inflate(getContext(), R.layout.view_slider_adjustment_mirror, this);
			}
		}

		editText = (CustomEditText) root.findViewById(R.id.editText);
		editTextPostFix = (TextView) root.findViewById(R.id.editTextPostFix);
		seekBar = (SeekBar) root.findViewById(R.id.seekBar);
		leftButton = (ImageButton) root.findViewById(R.id.leftButton);
		rightButton = (ImageButton) root.findViewById(R.id.rightButton);
		iconImageView = (ImageView) root.findViewById(R.id.imageView);
		minTextView = (TextView) root.findViewById(R.id.minValue);
		maxTextView = (TextView) root.findViewById(R.id.maxValue);
		titleTextView = (TextView) root.findViewById(R.id.titleText);
		topLineView = root.findViewById(R.id.line_view_top) ;
		bottomLineView = root.findViewById(R.id.line_view_bottom);
		anchorView = root.findViewById(R.id.anchor_view);
		new InputMethodCloser(root, editText);
		// Must run after the lookups above, since it uses every one of these views.
		setupViews();
	}

	public void setOnEditTextClickedListener(OnEditTextClickedListener listener) {
		this.onEditTextClickedListener = listener ;
	}
	
	private void setupViews() {

		// A localized postfix replaces the attribute text only when one was given, so a control
		// declared without a unit label stays without one.
		if(unitLocalizationHelper != null && postFix != null && !postFix.isEmpty()) {
			postFix = unitLocalizationHelper.getLocalizedPostFix();
		}

		setTitle(title);

		// Starts disabled until the first complete value reply arrives.
		internalEnabled = false ;
		evaluateEnabled();
		
		setValue(value);
		setPostFix(postFix);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Marks an edit in progress so incoming value replies are ignored and do not
				// overwrite the slider.
				valueChanging = true ;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled; setValue calls setProgress itself, which arrives
				// here with fromUser false, so there is no feedback loop.
				if(fromUser) {
					// Progress is (value - min) times 10^decimals, so this reverses it: with one
					// decimal, min -10000 and progress 5000, value = 500 - 10000 = -9500, shown as
					// -95.0.
					int value = progress / getSeekBarMultiplier();
					value = value + getMin() ;
					setValue(value);
					// Cleared after each user step, so during a drag the flag only blocks replies
					// from touch-down until the first movement.
					valueChanging = false;
				}
			}
		});

		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The step is in hundredths, e.g. 100 moves one visible unit; setValue clamps at
				// the range ends.
				addProgress(getStepSize());
			}
		});
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addProgress(-getStepSize());
			}
		});

		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onEditTextClickedListener != null) {
					onEditTextClickedListener.onClicked(SliderAdjustmentView.this);
				}
				valueChanging = true ;
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus && onEditTextClickedListener != null) {
					onEditTextClickedListener.onClicked(SliderAdjustmentView.this);
				}
				// Gaining focus starts an edit and losing it ends one, so device replies resume
				// once the field loses focus.
				valueChanging = hasFocus ;
			}
		});
		
		editText.setOnImeBackListener(new OnImeBackListener() {
			@Override
			public void OnBack(CustomEditText edittext) {
				valueChanging = false ;
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action commits: the text is delocalized, parsed and scaled;
				// unparsable input ends the edit without changing the stored value.
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					try {
						setValue(editText.getText().toString(), true);
					} catch (ParseException e) {
						setValueChanging(false);
					}
					if(!Preferences.isEasyMultiEditingEnabled()) {
						InputMethodCloser.closeInput(v);
					}
					return true;
				}
				return false;
			}
		});

		// A null image hides the icon, 0 keeps whatever image the layout declares, and any other
		// id replaces it.
		if(this.imageSrc == null) {
			iconImageView.setVisibility(View.INVISIBLE);
		} else if(this.imageSrc != 0) {
			iconImageView.setImageResource(this.imageSrc);
		}
		
		topLineView.setVisibility(topLineVisible ? View.VISIBLE : View.GONE );
		bottomLineView.setVisibility(bottomLineVisible ? View.VISIBLE : View.GONE );
		
		// Placeholder range text for the layout editor preview only.
		if(isInEditMode()) {
			minTextView.setText("-100");
			maxTextView.setText("20");
		}
		
		// Without the onFocus attribute the control starts collapsed to icon and text.
		setControlState(onFocus);
	}

	private int getSeekBarMultiplier() {
		// Seek bar ticks per hundredth of the value: 10 for one decimal, 100 for two.
		return (int) Math.pow(10, getDecimals());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Kept separately so evaluateEnabled can still combine it with the device and read-only
		// state.
		this.enabled = enabled;
		this.evaluateEnabled() ;
	}

	
	private void evaluateEnabled() {
		// All conditions must hold: not N/A, enabled by the caller, enabled by the device, PKF
		// configuration satisfied, a valid value received, and not read-only.
		boolean newEnableStatus = !disableValueAndSetNa && enabled && userEnabled && pkfCheckOk() && internalEnabled && !isControlElementReadOnly ;
		super.setEnabled(newEnableStatus);
		// The child widgets are switched too, because disabling the parent view does not disable
		// its children.
		editText.setEnabled(newEnableStatus);
		editTextPostFix.setEnabled(newEnableStatus);
		seekBar.setEnabled(newEnableStatus);
		leftButton.setEnabled(newEnableStatus);
		rightButton.setEnabled(newEnableStatus);
	}

	// sets the focus state, which shows or hides the adjustment controls
	public void setFocus(boolean focus) {
		onFocus = focus ;
		setControlState(focus);
	}

	// this method compresses ui view if onFocus is false
	private void setControlState(boolean state) {
		final int visibility = state ? View.VISIBLE : View.GONE ;

		// The text container is re-anchored: collapsed, it sits next to the icon; expanded, it
		// lines up with the seek bar's left edge, or right edge when mirrored.
		final RelativeLayout textContainer = (RelativeLayout) root.findViewById(R.id.text_container) ;
		RelativeLayout.LayoutParams textContainerParams = (RelativeLayout.LayoutParams) textContainer.getLayoutParams();

		if(!mirrorView) {
			if (visibility == View.GONE) {
				textContainerParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
			} else {
				textContainerParams.addRule(RelativeLayout.ALIGN_LEFT, seekBar.getId());
				// A subject of 0 removes the RIGHT_OF rule added in the collapsed state.
				textContainerParams.addRule(RelativeLayout.RIGHT_OF, 0);
			}
		} else {
			if (visibility == View.GONE) {
				textContainerParams.addRule(RelativeLayout.LEFT_OF, iconImageView.getId());
			} else {
				textContainerParams.addRule(RelativeLayout.ALIGN_RIGHT, seekBar.getId());
				// Likewise removes the LEFT_OF rule of the mirrored collapsed state.
				textContainerParams.addRule(RelativeLayout.LEFT_OF, 0);
			}
		}

		minTextView.setVisibility(visibility);
		maxTextView.setVisibility(visibility);
		leftButton.setVisibility(visibility);
		seekBar.setVisibility(visibility);
		rightButton.setVisibility(visibility);

		// hack to update layout
		this.editTextPostFix.setLayoutParams(editTextPostFix.getLayoutParams());
		textContainer.setLayoutParams(textContainerParams);
	}
	
	public void setMirrorView(boolean enabled) {
		mirrorView = enabled ;
		RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) iconImageView.getLayoutParams() ;
		// Mirroring moves the icon to the right edge and puts the right button beside it;
		// unmirrored, the right button takes the parent's right edge with a 10 dp margin.
		imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, mirrorView ? RelativeLayout.TRUE : 0) ;
		iconImageView.setLayoutParams(imageViewParams);
		
		RelativeLayout.LayoutParams rightButtonParams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams() ;
		rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, mirrorView ? 0 : RelativeLayout.TRUE) ;
		rightButtonParams.addRule(RelativeLayout.LEFT_OF, mirrorView ? iconImageView.getId() : 0) ;
		rightButtonParams.rightMargin = mirrorView ? 0 : ViewHelper.pixelsFromDP(getContext(), 10) ;
		rightButton.setLayoutParams(rightButtonParams);

		RelativeLayout.LayoutParams leftButtonParams = (RelativeLayout.LayoutParams) leftButton.getLayoutParams() ;
		// Unmirrored, the left button follows the icon; mirrored, it drops that anchor and gets a
		// 10 dp left margin instead.
		leftButtonParams.addRule(RelativeLayout.RIGHT_OF, mirrorView ? 0 : iconImageView.getId()) ;
		leftButtonParams.leftMargin = mirrorView ? ViewHelper.pixelsFromDP(getContext(), 10) : 0 ;
		leftButton.setLayoutParams(leftButtonParams);
	}

	public void setTitle(String text) {
		this.title = text;
		// A null title hides the title row entirely.
		if(title != null) {
			titleTextView.setText(title);
			titleTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setVisibility(View.GONE);
		}
	}
	
	public void setTopMargin(int dp) {
		RelativeLayout.LayoutParams iconImageViewParams = (RelativeLayout.LayoutParams) iconImageView.getLayoutParams() ;
		// Moves the icon below the top line instead of centring it vertically.
		iconImageViewParams.addRule(RelativeLayout.BELOW, topLineView.getId());
		iconImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		iconImageView.setLayoutParams(iconImageViewParams);

		RelativeLayout.LayoutParams leftButtonParams = (RelativeLayout.LayoutParams) leftButton.getLayoutParams() ;
		// The buttons sit dp + 6 below the top: a call with 10 gives 16 dp, converted to pixels.
		leftButtonParams.topMargin = ViewHelper.pixelsFromDP(getContext(), dp + 6) ;
		leftButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		leftButton.setLayoutParams(leftButtonParams);

		RelativeLayout.LayoutParams rightButtonParams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams() ;
		rightButtonParams.topMargin = ViewHelper.pixelsFromDP(getContext(), dp + 6) ;
		rightButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		rightButton.setLayoutParams(rightButtonParams);

		RelativeLayout.LayoutParams topViewLayoutParams = (RelativeLayout.LayoutParams) topLineView.getLayoutParams() ;
		topViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0) ;
		// The top line's height becomes the requested margin, so it acts as a spacer.
		topViewLayoutParams.height = ViewHelper.pixelsFromDP(getContext(), dp) ;
		topLineView.setLayoutParams(topViewLayoutParams);
		
	}

	/**
	 * Returns this so setMessage and setEnableMessage can be chained; nothing is sent until
	 * sendMessage.
	 */
	public SliderAdjustmentView setMessage(final String message) {
		this.messageName = message;
		return this;
	}

	public SliderAdjustmentView setEnableMessage(final String enableMessage) {
		this.enableMessageName = enableMessage;
		return this;
	}

	public void setDriverType(DriverHelper driverType) {
		this.driverType = driverType;
	}

	public void setPostFix(String postFix) {
		// In N/A mode the postfix is only remembered; setNaState(false) shows it later.
		if (disableValueAndSetNa) {
			this.postFix = postFix;
			return;
		}

		this.postFix = postFix;
		editTextPostFix.setText(postFix);
	}

	@Override
	protected void setMin(int min) {
		super.setMin(min);
		// Integer division truncates toward zero: min -10050 shows as -100 before localization,
		// and the localized result is truncated again by intValue.
		Integer minValue = getMin() / VALUE_TO_VISIBLE_MULTIPLIER;
		if(unitLocalizationHelper != null) {
			minValue = unitLocalizationHelper.localize(minValue.doubleValue()).intValue();
		}
		minTextView.setText(minValue.toString());
		// Resizes the seek bar and re-clamps the current value to the new bounds.
		checkRange();
	}

	/*
	 * Min and max are given in integers multiplied by 100.
	 */
	@Override
	protected void setMax(int max) {
		super.setMax(max);
		// Same truncation as setMin: a max of 2099 shows as 20.
		Integer maxValue = getMax() / VALUE_TO_VISIBLE_MULTIPLIER;
		if(unitLocalizationHelper != null) {
			maxValue = unitLocalizationHelper.localize(maxValue.doubleValue()).intValue();
		}
		maxTextView.setText(maxValue.toString());
		checkRange();
	}

	/**
	 * Calculates the seekBar range. So, 100 values in both directions from zero
	 * gives 200 values between minimum and maximum.
	 */
	private void checkRange() {
		double range = getMax() - getMin();
		// With one decimal, a range of -10000 to 2000 gives 12000 * 10 = 120000 ticks.
		seekBar.setMax((int) (range * getSeekBarMultiplier()));
		// Re-applied so the value is clamped to the new range and the progress is recomputed.
		setValue(value);
	}

	/**
	 * Set progress on seekbar. Internally add manual step size which is in int
	 * range, + or -1*
	 */
	private void addProgress(int manualStepSize) {
		 // Goes through setValue, so the result is clamped and the change is reported to the save
		 // support.
		 setValue(value + manualStepSize);
	}

	/**
	 * @return view value
	 */
	private Double getValue() {
		return Double.valueOf(editText.getText().toString());
	}

	public void setStepRelatedAdjustmentMode(AdjustmentMode adjustmentMode) {
		this.adjustmentMode = adjustmentMode;
	}
	
	@Override
	public int getStepSize() {
		int stepSize = super.getStepSize();
		// INT_MANUAL forces a step of one whole visible unit (100 hundredths), whatever step size
		// the device sent.
		if (adjustmentMode != null && adjustmentMode == AdjustmentMode.INT_MANUAL) {
			stepSize = VALUE_TO_VISIBLE_MULTIPLIER;
		}
		
		return stepSize;
	}

	/**
	 * Set given string value in decimal range
	 * 
	 * @param str
	 *            -value
	 * @param parse
	 *            -delocalize the value before parsing it and multiplying it
	 *            to integer range
	 * @throws ParseException
	 */
	private void setValue(String str, boolean parse) throws ParseException {
		if (parse) {
			if(unitLocalizationHelper != null) {
				str = unitLocalizationHelper.delocalize(str, false);
			}
		}
		NumberFormat nf = NumberFormat.getInstance();
		// The parsed number is in visible units and is scaled to hundredths, rounded to the
		// nearest hundredth: "12.346" becomes 1235. NumberFormat uses the default locale here, while
		// display formatting uses Constants.LOCALE.
		setValue((int) Math.round(nf.parse(str).doubleValue() * VALUE_TO_VISIBLE_MULTIPLIER));
	}

	private void setValue(int value) {
		// Clamped first: with a max of 2000, an input of 2500 stores 2000.
		this.value = Math.max(Math.min(getMax(), value), getMin());

		// Range is in decimals
		if (getDecimals() == 1 && adjustmentMode != null && adjustmentMode == AdjustmentMode.INT_MANUAL) {
			// Round to integer range
			this.value = Math.round((float) this.value / VALUE_TO_VISIBLE_MULTIPLIER) * VALUE_TO_VISIBLE_MULTIPLIER;
		}

		// Converted to the visible unit and localized for display only; this.value stays in device
		// hundredths.
		Double valueAsDecimal = this.value * 0.01;
		if (unitLocalizationHelper != null) {
			valueAsDecimal = unitLocalizationHelper.localize(valueAsDecimal);
		}

		// With one decimal in INT_MANUAL the text has no decimals; otherwise it has getDecimals()
		// places, grouped as Constants.LOCALE does.
		if (getDecimals() == 1) {
			int decimalsToUse = 1;
			if (adjustmentMode != null && adjustmentMode == AdjustmentMode.INT_MANUAL) {
				decimalsToUse = 0;
			}
			valueString = String.format(Constants.LOCALE, getFormatWithGivenDecimals(decimalsToUse), valueAsDecimal);
		} else {
			valueString = String.format(Constants.LOCALE, getFormatWithGivenDecimals(getDecimals()), valueAsDecimal);
		}

		// In N/A mode valueString is still updated so setNaState(false) can restore it.
		if (!disableValueAndSetNa) {
			editText.setText(valueString);
		}
		// The seek bar is moved even in N/A mode, when the control is disabled.
		int progress = (this.value - getMin()) * getSeekBarMultiplier();
		seekBar.setProgress(progress);
		// Fired on every set, including programmatic ones; messageReceived suspends the support
		// while applying device values so those updates are not reported.
		saveValueChangedSupport.fire(true);
	}

	private void setProgress() {
		int progress = (this.value - getMin()) * getSeekBarMultiplier();
		seekBar.setProgress(progress);
	}
	
	private String getFormatWithGivenDecimals(Integer decimals) {
		// Replaces the 0 in the pattern: 2 decimals gives "%1$,.2f", a grouped number with two
		// decimal places.
		String str = "%1$,.0f";
		str = str.replace("0", decimals.toString());
		return str;
	}

	public void setPKFCheck(boolean doCheck, String confName) {
		// Only configuration names containing "PKF" enable the check
		if (doCheck && confName != null && confName.contains("PKF")) {
			doPkfCheck = true ;
			pkfName = confName ;
		} else {
			pkfName = null ; 
			doPkfCheck = false ;
		}
	}

	private boolean pkfCheckOk() {
		// A missing configuration entry counts as false, so the control stays disabled while the
		// check is active.
		return !doPkfCheck || SystemConfigurationHelper.getBooleanConfig(mMainActivity.getSysConfig(), pkfName, false);
	}

	@Override
	public void sendMessage() {
		// The enable request goes first; each app id is stored so the replies can be matched, and
		// a null message is skipped.
		EMSMessage enableMessage = mMainActivity.createMessage(enableMessageName);
		if(enableMessage != null) {
			enableValueAppId = enableMessage.getAppId() ;
			mMainActivity.sendMessage(enableMessage, this);
		}
		
		EMSMessage message = mMainActivity.createMessage(messageName);
		if(message != null) {
			valueAppId = message.getAppId() ;
			mMainActivity.sendMessage(message, this);
		}
	}

	@Override
	public void messageReceived(EMSMessage msg) {
		// A reply to the last save clears the pending-change flag, so device values are accepted
		// again.
		if(saveAppId == msg.getAppId()) {
			logger.debug("Saved value");
			valueChanged = false ;
			saveAppId = -1 ;
			return ;
		}
		
		if(!MessageHelper.isMessageOk(msg)) {
			// A failed value reply disables the control and shows N/A; failed replies to other
			// requests are just ignored.
			if(valueAppId != null && valueAppId.equals(msg.getAppId())) {
			 internalEnabled = false ;
			 evaluateEnabled();
			 editText.setText("N/A");
			}
			return ;
		}

		if(mMainActivity == null) {
			return;
		}
		Map<String, Object> values = mMainActivity.parseMessage(msg);
		if (values == null) {
			return;
		}

		// Enable reply: userEnabled is true only if the value field is exactly "Enabled".
		if(enableValueAppId != null && enableValueAppId.equals(msg.getAppId() )) {
			String enableValue = ObjectConvertUtils.convertInstanceOfObject(values.get("value"), String.class);
			userEnabled = "Enabled".equals(enableValue);
			evaluateEnabled();
		} else {
			// While the user edits or a change is unsaved, device values are dropped so they do
			// not overwrite the input.
			if (valueChanging || valueChanged) {
				return;
			}

			// Applies any read-only change deferred by setControlElementReadOnlyState.
			updateReadOnlyState();

			// Suspended so the setValue calls below are not reported as changes; re-enabled after
			// the block.
			saveValueChangedSupport.setEnabled(false);
			Short maxValue = StringUtils.numberValueOf(values.get("MAX"), Short.class);
			Short minValue = StringUtils.numberValueOf(values.get("MIN"), Short.class);
			Short stepSizeValue = StringUtils.numberValueOf(values.get("STEP_SIZE"), Short.class);
			Short currentValue = StringUtils.numberValueOf(values.get("VALUE"), Short.class);
			String enableStr = ObjectConvertUtils.convertInstanceOfObject(values.get("ENABLED"), String.class);

			// Here max/min values in integer range
			if (maxValue != null && minValue != null && stepSizeValue != null && currentValue != null) {
				// Each of setMax and setMin re-clamps through checkRange; the final setValue then
				// applies the device value against the full new range.
				setMax(maxValue);
				setMin(minValue);

				setStepSize(stepSizeValue);
				setValue(currentValue);
				// Kept for saveValue, so a value equal to what the device sent is not written
				// back.
				receivedValue = currentValue;

				// A missing ENABLED field counts as enabled, unless an enable message supplies the
				// state.
				if (enableStr != null || enableValueAppId == null) {
					userEnabled = enableStr == null || enableStr.equals("Enabled");
				}
				internalEnabled = true;
				evaluateEnabled();
			}
			saveValueChangedSupport.setEnabled(true);
		}
	}

	@Override
	public void saveValue() {
		// Checks only the caller's flag, not the combined enable state.
		if (enabled) {
			if (value == receivedValue) {
				logger.debug("Value not changed, no need to save");
				return;
			}

			Map<String, Object> parameters = new HashMap<String, Object>();
			if (driverType != null) {
				parameters.put("type", driverType.getDriverType(mMainActivity.getSysConfig()));
			}

			short writeData = (short) value;
			ByteHelper.saveWord(new byte[2], 0, writeData);
			parameters.put("data", writeData);

			// The save message name is the value message name with "_save" appended; its app id is
			// kept so messageReceived can recognise the acknowledgement.
			EMSMessage msg = mMainActivity.createMessage(messageName + "_save", parameters);
			if (msg != null) {
				saveAppId = msg.getAppId();
				mMainActivity.sendMessage(msg, this);
			}
		}
	}
	
	@Override
	public void setControlElementReadOnlyState(boolean disabled) {
		this.isControlElementReadOnly = disabled ;
		// During an edit or with an unsaved change the request is stored but not applied;
		// messageReceived applies it later through updateReadOnlyState.
		if(valueChanged || valueChanging) {
			return ;
		}
		
		updateReadOnlyState();
		
		// reflect current state
		internalIsControlElementReadOnly = this.isControlElementReadOnly ;
	}
	
	@Override
	public boolean isControlElementReadOnly() {
		return isControlElementReadOnly ;
	}

	public void setNaState(boolean disableValueAndSetNa) {
		this.disableValueAndSetNa = disableValueAndSetNa;

		// Entering N/A blanks the postfix; leaving it restores the last formatted value and the
		// postfix.
		if (disableValueAndSetNa) {
			editText.setText("N/A");
			editTextPostFix.setText("");
		} else {
			editText.setText(valueString);
			editTextPostFix.setText(postFix);
		}

		// N/A mode forces the control disabled; leaving it re-evaluates the other flags.
		evaluateEnabled();
	}

	private void updateReadOnlyState() {
		// Re-evaluates only when the requested state differs from the one last applied.
		if(isControlElementReadOnly != internalIsControlElementReadOnly) {
			this.evaluateEnabled();
			internalIsControlElementReadOnly = isControlElementReadOnly ;
		}
	}
}
