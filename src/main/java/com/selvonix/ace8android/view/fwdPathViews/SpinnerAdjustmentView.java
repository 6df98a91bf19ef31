/*
 * Lets the user pick a device value from a spinner whose items are built from a min, max and step
 * size, optionally divided by a scale and printed with a common number of decimals. The
 * constructors read XML attributes first; setup then inflates a normal or mirrored layout and
 * moves the title, icon, path lines and spinner according to those flags. Device replies arrive in
 * messageReceived, which updates range and step, rebuilds the items when needed, selects the
 * reported value and enables the control. saveValue turns the selected text back into a scaled
 * short and sends it under the message name plus "_save", remembering saveAppId so the matching
 * reply clears the pending change.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.AbstractAdjustmentView;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>SpinnerAdjustmentView</code> is the view where it is possible to adjust
 * the value received from the device with a spinner. <code>Spinner</code> values
 * are determined with {@code setMin(int)}, {@code setMax(int)} and
 * {@code setStepSize(int)}.
 * 
 * Messages are created, parsed and sent through the main activity with
 * {@code createMessage}, {@code parseMessage} and {@code sendMessage}.
 */
public class SpinnerAdjustmentView extends AbstractAdjustmentView {
	
	private final static Logger logger = LoggerFactory.getLogger(SpinnerAdjustmentView.class);
	
	private View root;
	private TextView titleView;
	private Spinner valueSpinner;
	private View topPathLine;
	private View bottomPathLine;
	private ImageView imageView;
	private boolean topLineVisible = false;
	private boolean bottomLineVisible = false;
	private boolean showValueOnIcon = false;
	private boolean mirrorView = false;
	private String titleString = null;
	private int lineLength = -1;
	private String strLastValue = "";
	private boolean centerControlsHorizontal = true;
	private boolean centerControlsVertical = true;
	/**
	 * Pairs of ints, one per flag, handed to FlagHelper to work out the warning level; null means
	 * no flag colouring and a cleared background.
	 */
	private int[][] flagsToCheck = null;
	private String prefix = null;
	private int textAppearance = 0;
	/**
	 * Recomputed by each initializeSpinner call that has a non-zero step size, and used by
	 * formatValue only when getDecimals() is negative.
	 */
	private int maxDecimals = -1; // If this is set, will set spinner item text show this many decimals.

    public SpinnerAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public SpinnerAdjustmentView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }
    
    /**
     * Each attribute is matched by its numeric index in the SliderAdjustmentView styleable array,
     * so the case numbers must follow that array's order; indexes without a case are ignored. Both
     * constructors call this before setup, which reads the fields filled here.
     */
    protected void readAttributeSet(AttributeSet attrs) {
    	TypedArray a  = getContext().obtainStyledAttributes(attrs, R.styleable.SliderAdjustmentView);
        
  	    final int N = a.getIndexCount();
  	    for (int i = 0; i < N; i++) {
  	        int attr = a.getIndex(i);
  	        switch (attr)
  	        {
  	        case 11:
  	        	setMinOverride(a.getInt(attr, 0));
  	        	break;
  	        case 8:
  	        	setMaxOverride(a.getInt(attr, 0));
  	        	break;
  	        case 9:
  	        	messageName = a.getString(attr);
  	        	break;
  	        case 24:
      	        titleString = a.getString(attr);
      	        break;
  	        case 19:
  	        	topLineVisible = a.getBoolean(attr, false);	
      	        break;
  	        case 18:
  	        	bottomLineVisible = a.getBoolean(attr, false);
      	        break;
  	        case 21:
  	        	showValueOnIcon = a.getBoolean(attr, false);
      	        break;
  	        case 12:
  	        	mirrorView = a.getBoolean(attr, false);		
      	        break;
  	        case 6:
  	        	// A negative value keeps the -1 default, which setup reads as "keep the line
  	        	// heights from the layout".
  	        	int customLineLength = a.getInt(attr, -1);
  	        	if(customLineLength >= 0) {
  	        		lineLength = customLineLength;
  	        	}
      	        break;
  	        case 22:
  	        	setStepSizeOverride(a.getInt(attr, 0));
      	        break;
  	        case 5:
  	        	parseFlagsToCheck(a.getString(attr));
      	        break;
  	        case 15:
  	        	postFix = a.getString(attr);
      	        break;
  	        case 16:
  	        	prefix = a.getString(attr);
      	        break;
  	        case 17:
  	        	setScale(a.getInt(attr, -1));
  	        	break;
  	        case 4:
  	        	setDecimals(a.getInt(attr, -1));
  	        	break;
  	        case 0:
  	        	imageSrc = a.getResourceId(attr, 0);
  	        	break;
  	        case 1:
  	        	centerControlsHorizontal = a.getBoolean(attr, true);
  	        	break;
  	        case 2:
  	        	centerControlsVertical = a.getBoolean(attr, true);
  	        	break;
  	        case 23:
  	        	textAppearance = a.getResourceId(attr, 0);
  	        	break;  	        	
  	        }
  	    }
  	    a.recycle();
    }
    
    private void setup() {
    	// Kept disabled while the view is built; messageReceived enables it again after applying
    	// each device reply.
    	saveValueChangedSupport.setEnabled(false);
    	if(mirrorView) {
    		root = inflate(getContext(), R.layout.view_spinner_adjustment_mirror, this);
    	} else {
    		root = inflate(getContext(), R.layout.view_spinner_adjustment, this);
    	}
    	
        // Min height on the view should be big enough so images or layout are displayed all the time in full.
    	setMinimumHeight(ViewHelper.pixelsFromDP(getContext(), 90));
        
        titleView = (TextView) root.findViewById(R.id.titleText);
        valueSpinner = (Spinner) root.findViewById(R.id.value_spinner);
    	imageView = (ImageView) root.findViewById(R.id.imageView);
    	topPathLine = root.findViewById(R.id.line_view_top);
    	bottomPathLine = root.findViewById(R.id.line_view_bottom);
    	View stepSizeLayout = root.findViewById(R.id.spinnerContainer);
    	
    	// Applies the resource read from the attributes; a null resource leaves the icon invisible
    	// but still taking up space.
    	setImageView(imageSrc);
        // First build uses the overrides from the attributes; with a step size of 0 the list stays
        // empty.
        initializeSpinner();
    	if(titleString != null) {
    		titleView.setText(titleString);
    	}
    	
    	if(topLineVisible){
    		topPathLine.setVisibility(VISIBLE);
	    }
    	if(bottomLineVisible){
    		bottomPathLine.setVisibility(VISIBLE);
	    }
    	// lineLength is in dp and is converted to pixels for both lines. Passing 0 to addRule
    	// removes the top line's ALIGN_BOTTOM rule and the bottom line's ALIGN_TOP rule, so those
    	// rules no longer bind the lines' size.
    	if(lineLength != -1){
			RelativeLayout.LayoutParams tpLp = (RelativeLayout.LayoutParams) topPathLine.getLayoutParams();
			RelativeLayout.LayoutParams bpLp = (RelativeLayout.LayoutParams) bottomPathLine.getLayoutParams();
			int pixHeight = ViewHelper.pixelsFromDP(getContext(), lineLength);
			tpLp.height = pixHeight; bpLp.height = pixHeight;
			tpLp.addRule(RelativeLayout.ALIGN_BOTTOM, 0); bpLp.addRule(RelativeLayout.ALIGN_TOP, 0);
			topPathLine.setLayoutParams(tpLp);
			bottomPathLine.setLayoutParams(bpLp);
    	}
    	
    	// Icon mode strips the spinner's background, padding and minimum width and stretches it
    	// over a container aligned to the image's top and bottom. The selected value is then drawn
    	// over the icon, and the adapter receives showValueOnIcon as its multi-row flag.
    	if(showValueOnIcon) {
    		/* Turn off all styling from spinner for the view to not show anything. */
			valueSpinner.setBackgroundResource(0);
			valueSpinner.setMinimumWidth(0);
			valueSpinner.setGravity(0);
			valueSpinner.setPadding(0, 0, 0, 0);
			
			/* Set layoutparams for the spinner to occupy whole view. */
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) valueSpinner.getLayoutParams();
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			valueSpinner.setLayoutParams(lp);
			
			/* Align the control container to the top and bottom of the picture. */
			RelativeLayout.LayoutParams stepSizeLP = (RelativeLayout.LayoutParams) stepSizeLayout.getLayoutParams();
			stepSizeLP.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			stepSizeLP.addRule(RelativeLayout.CENTER_VERTICAL, 0); stepSizeLP.addRule(RelativeLayout.RIGHT_OF, 0); stepSizeLP.addRule(RelativeLayout.LEFT_OF, 0);
			stepSizeLP.addRule(RelativeLayout.ALIGN_TOP, imageView.getId()); stepSizeLP.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
			stepSizeLayout.setLayoutParams(stepSizeLP);	
        	
    		titleView.setTextAppearance(getContext(), R.style.SelvonixTextView_OpticalProperty_Title_AbsoluteSize);
    		titleView.setGravity(Gravity.CENTER_HORIZONTAL);

    		// Edit the layout where title and layoutControlContainer is in relation with each other. 
    		RelativeLayout.LayoutParams titleTextLP = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
    		titleTextLP.addRule(RelativeLayout.ABOVE, 0); titleTextLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    		titleTextLP.addRule(RelativeLayout.RIGHT_OF, 0); titleTextLP.addRule(RelativeLayout.LEFT_OF, 0);
    		if(centerControlsHorizontal) {
    			// If you align things to center, do not show the line between layoutControlContainer and title.
    			findViewById(R.id.separator_line).setVisibility(View.GONE);
    			
    			// Align icon to center of the parent.
    			RelativeLayout.LayoutParams imageLP = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
    			imageLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    			imageLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    			imageView.setLayoutParams(imageLP);
    			
    			// Align line also to center also.
    			RelativeLayout.LayoutParams tpLp = (RelativeLayout.LayoutParams) topPathLine.getLayoutParams();
    			RelativeLayout.LayoutParams bpLp = (RelativeLayout.LayoutParams) bottomPathLine.getLayoutParams();
    			tpLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    			bpLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    			tpLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); bpLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    			topPathLine.setLayoutParams(tpLp);
    			bottomPathLine.setLayoutParams(bpLp);
        	} else {
        		titleTextLP.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId()); titleTextLP.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
        		findViewById(R.id.separator_line).setVisibility(View.VISIBLE);
        	}
    		
    		// If controls are not centered vertically, align the icon to the bottom of the parent.
    		if(!centerControlsVertical) {
    			RelativeLayout.LayoutParams imageLP = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
    			imageLP.addRule(RelativeLayout.CENTER_VERTICAL, 0);
    			imageLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    			imageView.setLayoutParams(imageLP);
    		}
    		
			titleView.setLayoutParams(titleTextLP);
			
     	} else {
			RelativeLayout.LayoutParams stepSizeLP = (RelativeLayout.LayoutParams) stepSizeLayout.getLayoutParams();
			RelativeLayout.LayoutParams spinnerLP = (RelativeLayout.LayoutParams) valueSpinner.getLayoutParams();

     		// -1 is the value of RelativeLayout.TRUE and 0 removes a rule. When both center flags
     		// are false no branch runs and the rules from the layout stay as they are.
     		if(centerControlsHorizontal && centerControlsVertical) {
     			spinnerLP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
     			valueSpinner.setLayoutParams(spinnerLP);
     			
     			// Align the control container to the vertical center.
     			stepSizeLP.addRule(RelativeLayout.CENTER_VERTICAL, -1);
     			stepSizeLayout.setLayoutParams(stepSizeLP);
     		} else if (centerControlsHorizontal) {
     			spinnerLP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
     			valueSpinner.setLayoutParams(spinnerLP);
     			
     			stepSizeLP.addRule(RelativeLayout.CENTER_VERTICAL, 0);
     			stepSizeLayout.setLayoutParams(stepSizeLP);
     		} else if (centerControlsVertical) {
     			spinnerLP.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
     			valueSpinner.setLayoutParams(spinnerLP);
     			
     			stepSizeLP.addRule(RelativeLayout.CENTER_VERTICAL, -1);
     			stepSizeLayout.setLayoutParams(stepSizeLP);
     		}
		}
    	
    	// With flags configured, the layout preview shows WARNING, and at runtime the view starts
    	// at NO_WARNING_LEVEL until updateStatusColor sets the level from device flags.
    	if(flagsToCheck != null) {
    		if(isInEditMode()) {
    			FlagHelper.setWarningLevel(root, WarningLevel.WARNING);
    		} else {
    			FlagHelper.setWarningLevel(root, WarningLevel.NO_WARNING_LEVEL);
    		}
    	}
    	
    	// In the layout preview the spinner is rebuilt with a sample range of 0 to 1500 in steps
    	// of 100 and shows "100". At runtime it stays disabled until a reply carrying VALUE
    	// arrives.
    	if(isInEditMode()) {
    		setMin(0);
    		setMax(1500);
    		setStepSize(100);
    		initializeSpinner();
    		setEnabled(true);
    		setValue("100");
    	} else {
    		setEnabled(false);
    	}
    }
    
    /**
     * Builds one text item per step between min and max, divided by scale when scale is not -1.
     * Example: min 0, max 1500, step 100, scale 10 gives maxDecimals 0 and the items "0", "10", …
     * "150". Replacing the adapter also discards the previous items.
     */
    private void initializeSpinner() {
    	AdjustmentViewSpinnerAdapter adapter = new AdjustmentViewSpinnerAdapter(getContext(), android.R.id.text1, R.layout.centered_spinner_item, textAppearance, postFix, prefix, showValueOnIcon, false);
            	
    	if(getStepSize() != 0){
    		int stepSize = getStepSize();
    		int min = getMin();
    		int max = getMax();
    		double scale = getScale();
            maxDecimals = determineNumberOfMeaningfulDecimals(stepSize, min, max, scale);
    		// Integer division drops a partial last step: min 0, max 250, step 100 gives loop 2
    		// and the items 0, 100 and 200.
    		int loop = (max - min) / stepSize;
    		
    		// Cases where both min and max are below zero we need to take into account that max will go below zero with min going to zero.
    		boolean countUp = true;
    		// Counts down from max when min is at least as far from zero as max. Example: min -50,
    		// max -10, step 10 gives -10, -20, -30, -40, -50.
    		if(Math.abs(min) < Math.abs(max)) {
    			countUp = true;
    		} else {
    			countUp = false;
    		}
    		
    		for(int i = 0; i < loop + 1; i++) {
    			double value = 0;
    			if(countUp) {
    				value = (min + i*stepSize);
    			} else {
    				value = max - i*stepSize;
    			}
    			
    			// -1 means no scale is set, so the raw step values are listed.
    			if(scale != -1) {
    				value = value / scale;
    			}
    			
	            adapter.add(formatValue(value, stepSize, scale));
    		}
    	}
    	
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        valueSpinner.setAdapter(adapter);
        
        // The listener compares the chosen position with the position of strLastValue, the last
        // value the device reported. It fires true when the user picks a different item and false
        // when they pick that item again.
        valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View selectedItem, int position, long id) {
				if(position != -1) {
					ArrayAdapter<String> spinnerAdapter = (ArrayAdapter<String>) valueSpinner.getAdapter();
					if(spinnerAdapter != null) {
						// If the device value was never found in the list, itemPos is -1 and
						// nothing is fired.
						int itemPos = spinnerAdapter.getPosition(strLastValue);
						if(itemPos != -1) {
							saveValueChangedSupport.fire(itemPos != position);
						}
					}
	            }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
    }
    
    /**
     * Walks the same values as initializeSpinner and returns the largest decimal count among them,
     * or -1 when (max - min) / stepSize is below zero and the loop never runs. Example: step 5,
     * min 0, max 20, scale 10 gives 0, 0.5, 1.0, 1.5, 2.0 with 0, 1, 0, 1, 0 decimals, so the
     * result is 1. The caller must ensure stepSize is not zero.
     */
    int determineNumberOfMeaningfulDecimals(int stepSize, int min, int max, double scale){
    	int maxDecimals = -1;
        int loopOver = (max - min) / stepSize;
        boolean readUpwards = Math.abs(min) < Math.abs(max) ? true : false;
        // Find the highest amount of decimals between all values on the selectable values. (i.e. 1, 2, 3.4 will return 1 as a result).
        for(int i = 0; i < loopOver + 1; i++) {
			double postScaleValue = getPostScaleValue(stepSize, min, max, scale, readUpwards, i);
			// BigDecimal.valueOf(double) uses the shortest decimal text of the value, so a result
			// like 0.1 reports 1 decimal.
			int decimals = getNumberOfDecimals(BigDecimal.valueOf(postScaleValue));
			maxDecimals = decimals > maxDecimals ? decimals : maxDecimals;
        }
        
        return maxDecimals;
    }

	/**
	 * Uses the same formula as the loop in initializeSpinner, so the decimal count matches the
	 * items that are actually listed.
	 */
	private double getPostScaleValue(int stepSize, int min, int max, double scale, boolean readUpwards, int i) {
		double value = 0;
		if(readUpwards) {
			value = (min + i*stepSize);
		} else {
			value = max - i*stepSize;
		}
		
		if(scale != -1) {
			value = value / scale;
		}
		return value;
	}
    
    /**
     * Counts the digits after the point once trailing zeros are removed: 2.50 becomes "2.5" and
     * gives 1. For 100, stripTrailingZeros yields 1E+2, and toPlainString turns that back into
     * "100", which has no point and gives 0.
     */
    int getNumberOfDecimals(BigDecimal num){
    	num = num.stripTrailingZeros();
    	String numAsString = num.toPlainString();
    	int decimalPos = numAsString.indexOf(".");
    	if(decimalPos < 0) {
    		return 0;
    	}
    	return numAsString.length() - decimalPos - 1;
    }
    
    /**
     * Replaces the 0 in "%.0f" with the count, so 2 gives "%.2f" and 10 gives "%.10f".
     */
    private String getFormatWithGivenDecimals(Integer numberOfDecimals) {
    	String startingDecimals = "%.0f";
    	return startingDecimals.replace("0", numberOfDecimals.toString());
    }
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// valueSpinner is null until setup has looked it up, so calls made before that only reach
		// the superclass.
		if(valueSpinner != null) {
			valueSpinner.setEnabled(enabled);
		}
	}
	
	/**
	 * The resource is stored even when imageView is not yet found, so the value setup passes in is
	 * the one finally shown.
	 */
	public void setImageView(Integer res) {
    	this.imageSrc = res;
		if(imageView != null) {
	    	if(imageSrc != null) {
	    		imageView.setVisibility(VISIBLE);
	    		imageView.setImageResource(res);
	    	} else {
	    		imageView.setVisibility(INVISIBLE);
	    	}
		}
    }
	
	/**
	 * Example: value "250" with scale 10 becomes 25.0, which formatValue turns into "25" when
	 * maxDecimals is 0. Without a scale the device text is used as it is, so it must match an
	 * item's text exactly.
	 */
	private void setValue(String value) {

		double scale = getScale();
		if (scale != -1) {
			int stepSize = getStepSize();
			double stepSizeAfterConvert = Integer.parseInt(value) / scale;
			value = formatValue(stepSizeAfterConvert, stepSize, scale);

		}
		
		int position = -1;
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) valueSpinner.getAdapter();
		// getPosition matches by text equality, which is why a scaled value goes through the same
		// formatValue used to build the items.
		position = adapter.getPosition(value);
		if(position != -1) {
			// strLastValue changes only when the value is found in the list, so the listener
			// compares against the last value that was found.
			strLastValue = value;
		}
		valueSpinner.setSelection(position);
	}

	/**
	 * Precedence: explicit decimals from getDecimals(), then maxDecimals, then the plain double
	 * text when the step is smaller than the scale, else the integer-truncated value. Example: 2.5
	 * with no decimal setting, step 5 and scale 10 gives "2.5", while 40.0 with step 100 and scale
	 * 10 gives "40".
	 */
	private String formatValue(double value, int stepSize, double scale) {
		String result = "";
		if(getDecimals() > -1) {
			result = String.format(Constants.LOCALE, getFormatWithGivenDecimals(getDecimals()), value);
		} else if (maxDecimals > -1 ) {
			result = String.format(Constants.LOCALE, getFormatWithGivenDecimals(maxDecimals), value);
		} else if (stepSize < scale) {
			// If step size is smaller than scale, show the value with decimals.
			result = String.valueOf(value);
		} else {
			// Otherwise we can just return integer value to avoid getting something like this 40.0 on the actual spinner.
			result = String.valueOf((int) value);
		}
		return result;
	}
	
	/**
	 * Reads the activity's current flag map and sets root's warning level from flagsToCheck; with
	 * a null map the level stays unchanged.
	 */
	private void updateStatusColor() {
		if(flagsToCheck != null) {
			FlagParser.FlagMap flags = mMainActivity.getFlagMap();
			if(flags != null) {
				FlagHelper.setWarningLevel(root, FlagHelper.getWarningLevel(flags, flagsToCheck));
			}
		} else {
			setBackgroundResource(0);
		}
	}
	
	/**
	 * Each flag becomes a pair whose second element is -1: {3, 7} becomes {{3, -1}, {7, -1}}.
	 */
	public void setFlagsToCheck(int[] flags) {
		int[][] result = new int[flags.length][2];
		for(int i = 0; i < result.length; i++) {
			result[i] = new int[] {flags[i], -1};
		}
		this.flagsToCheck = result;
	}

	public void setFlagsToCheck(int[][] flagsToCheck) {
		this.flagsToCheck = flagsToCheck;
	}
	
	/**
	 * A null result from the parser keeps any flags set earlier.
	 */
	private void parseFlagsToCheck(String flagsTobeParsed) {
		int[][] parsedValues = FlagHelper.parseFlagsToCheckWithType(flagsTobeParsed);
		if(null != parsedValues) {
			setFlagsToCheck(parsedValues);
		}
	}

	/**
	 * Sends the selected item only after the user changed it. The text is parsed back to a number,
	 * multiplied by scale when one is set, and stored as a short under "data".
	 */
	@Override
	public void saveValue(){
		if(!valueChanged) {
			return;
		}

		EMSMessage mMessage;
        Map<String, Object> mMap = new HashMap<String, Object>();
        
        String valueStr = (String) valueSpinner.getSelectedItem();
		if(valueStr != null) {
            Double valueDouble = Double.parseDouble(valueStr.trim());
            Short valueShort;

            if(getScale() != -1) {
                // Example: "2.5" with scale 10 becomes round(25.0) = 25. Without a scale,
                // shortValue truncates, so "12.7" becomes 12.
                valueShort = (short) Math.round(valueDouble * getScale()); // Convert short.
            } else {
                valueShort = valueDouble.shortValue(); // Convert short.
            }
            
			// Create message that is send to the device.	
			mMap.put("data", valueShort);
			
			// saveAppId lets messageReceived recognise the reply to this save by its app id; a
			// null message sends nothing.
			mMessage = mMainActivity.createMessage(messageName + "_save", mMap);
			if(mMessage != null) {
				saveAppId = mMessage.getAppId();
				mMainActivity.sendMessage(mMessage, this);
			}
		}
    }
	
	/** 
	 * Handles a message received for this view.
	 * 
	 * If user tries to set value in the view, it will not be updated from the message
	 * received from the device.
	 */
	@Override
	public void messageReceived(EMSMessage emsMessage){		
		// A reply carrying the app id of our own save clears the pending change and the stored id
		// without reading its data.
		if(saveAppId == emsMessage.getAppId()){
			valueChanged = false;
			saveAppId = -1;
		} else if(
				MessageHelper.isMessageOk(emsMessage) &&
				!valueChanged &&
				!valueChanging
				){
			// Range, step and value updates run between disabling and re-enabling
			// saveValueChangedSupport, the object the selection listener fires.
			saveValueChangedSupport.setEnabled(false);
			
			Map<String, Object> mMap;
			String str;
			mMap = mMainActivity.parseMessage(emsMessage);	
			if(mMap != null) {
				try{
					// Each key is parsed as a short; a NumberFormatException skips the remaining
					// keys, including VALUE, and is only logged.
					if((str = (String) mMap.get("MAX")) != null) {
			    		setMax(Short.valueOf(str).shortValue());
					}
					if((str = (String) mMap.get("MIN")) != null) {
			    		setMin(Short.valueOf(str).shortValue());
					}

					if((str = (String) mMap.get("STEP_SIZE")) != null) {
			    		setStepSize(Short.valueOf(str).shortValue());
					}
					// Items are rebuilt only when isUpdateNeeded reports it, and updated() is
					// called after each rebuild.
					if(isUpdateNeeded()) {
						initializeSpinner();
						updated();
					}
		    		// The first reply that carries VALUE is what enables the spinner at runtime,
		    		// and it also refreshes the warning colour.
		    		if((str = (String) mMap.get("VALUE")) != null) {
		    			setEnabled(true);
		    			setValue(str);
		    			updateStatusColor();
		    		}
				} catch (NumberFormatException e) {
					logger.debug("SpinnerAdjustmentView: messageReceived NumberFormatException thrown while handling reply.");
				}
			}
			saveValueChangedSupport.setEnabled(true);
	    }
	}
	
	@Override
	public void sendMessage(){
		// Creates a message from messageName with no data map and sends it with this view as
		// receiver; a null result sends nothing.
		EMSMessage mMsg = mMainActivity.createMessage(messageName);
		if(mMsg != null) {
			mMainActivity.sendMessage(mMsg, this);
		}
	}

	public void setTitle(String title) {
		titleString = title;
		// A null title is stored but leaves the current text unchanged.
		if(titleString != null) {
    		titleView.setText(title);
    	}
	}
	
	/**
	 * Draws each item with an optional prefix and postfix around the value text, using a text
	 * appearance and separate single-row or multi-row settings for the closed spinner and its
	 * drop-down.
	 */
	private class AdjustmentViewSpinnerAdapter extends ArrayAdapter<String> { 
		
		private final int valueResourceId;
		private final int resource;
		private final LayoutInflater inflater;
		private int dropDownResource;
		private final boolean multiRow;
		private final String prefix, postfix;
		private final boolean multiRowDropDown;
		private final int textAppearanceResource;
		
		private AdjustmentViewSpinnerAdapter(Context context, int textViewResourceId, int resource, int textAppearanceResource, String postfix, String prefix, boolean multiRow, boolean multiRowDropDown) {
			super(context, textViewResourceId, resource);
			inflater = LayoutInflater.from(context);
			
			valueResourceId = textViewResourceId;
			dropDownResource = resource;
			this.resource = resource;
			// 0 means no appearance was configured, so the adapter's default value style is used.
			this.textAppearanceResource = (textAppearanceResource == 0) ? R.style.SelvonixTextView_AdjustmentText_NormalValueText : textAppearanceResource;
			this.postfix = postfix;
			this.prefix = prefix;
			this.multiRow = multiRow;
			this.multiRowDropDown = multiRowDropDown;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent, resource);
		}
		
		/**
		 * Reuses convertView when one is given. With a valueResourceId of 0 the whole row must be
		 * a TextView; otherwise the TextView is looked up by that id, and a wrong type ends in an
		 * IllegalStateException.
		 */
		private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
			 View view;
		        TextView text;
		        
		        if (convertView == null) {
		            view = inflater.inflate(resource, parent, false);
		        } else {
		            view = convertView;
		        }

		        try {
		            if (valueResourceId == 0) {
		                //  If no custom field is assigned, assume the whole resource is a TextView
		                text = (TextView) view;
		            } else {
		                //  Otherwise, find the TextView field within the layout
		                text = (TextView) view.findViewById(valueResourceId);
		            }
		        } catch (ClassCastException e) {
		            logger.error("You must supply a resource ID for a TextView");
		            throw new IllegalStateException(
		                    "AdjustmentViewSpinnerAdapter requires the resource ID to be a TextView", e);
		        }
		        
		        // The closed spinner uses multiRow and the drop-down uses multiRowDropDown, chosen
		        // by comparing resources; if both resources were the same, the drop-down would use
		        // multiRow as well.
		        paintAdapterItem(position, view, text, resource == this.resource ? multiRow : multiRowDropDown);
		        return view;
		}
		
		/**
		 * Example: prefix "Gain", value "25", postfix "dB" gives "Gain 25 dB" on one row, or three
		 * lines "Gain", "25" and "dB" when multiRow is set.
		 */
		private void paintAdapterItem(int position, View view, TextView textView, boolean multiRow) {
			if(textAppearanceResource != 0) {
				textView.setTextAppearance(getContext(), textAppearanceResource);
			}
			if(multiRow) {
				// Reached only when multiRow is true, so this only ever turns single-line mode
				// off.
				textView.setSingleLine(!multiRow);
			}
			String value = getItem(position);
        	StringBuilder sb = new StringBuilder();
        	if(prefix != null) {
        		sb.append(prefix);
        		sb.append((multiRow) ? "\n" : " ");
        	}
        	sb.append(value);
        	if(postfix != null) {
        		sb.append((multiRow) ? "\n" : " ");
        		sb.append(postfix);
        	}
        	textView.setText(sb.toString());
		}

		@Override
	    public View getDropDownView(int position, View convertView,
	            ViewGroup parent) {
			return createViewFromResource(position, convertView, parent, dropDownResource);
	    }
		
		@Override
		public void setDropDownViewResource(int resource) {
			// Stored here rather than passed to the superclass because getDropDownView builds its
			// rows from this field.
			this.dropDownResource = resource;
		}
	}
}
