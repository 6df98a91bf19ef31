/*
 * A spinner whose items are evenly spaced integers between a min and a max, shown divided by a
 * scale with a fixed number of decimals and an optional postfix. Settings come from XML attributes
 * or from initValues(min, max, step, scale). setup chooses the adapter's layouts. Each rebuild
 * regenerates the items, the decimal count and the lower and upper limits, and tries to keep the
 * current selection. Selection can be set by display string, by exact stored value or by the
 * nearest step, and getSelectedValue turns the shown text back into the stored integer.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;

import java.math.BigDecimal;

public class MinMaxSpinner extends CustomSpinner {
	private ArrayAdapter<String> spinnerAdapter;
	/**
	 * Decimals used when formatting each item. It is recomputed on each rebuild from the largest
	 * decimal count among the scaled values.
	 */
	private int maxDecimals = 0;
	private int min = 0;
	private int max = 0;
	private int step = 0;
	/**
	 * Divisor from stored value to shown number; -1 skips the division both when formatting and
	 * when parsing back.
	 */
	private int scale = 1;

	/**
	 * Smallest and largest stored values actually listed, set by calculateValues and used by
	 * setSelectionByFittingValue to clamp.
	 */
	private int upperLimit = 0;
	private int lowerLimit = 0;

	/**
	 * -1 means no layout was given in XML, so setup falls back to the platform simple spinner
	 * item.
	 */
	private int spinnerLayout = -1;
	private int dropDownLayout = -1;

	private String postfix = null;

	private int gravity = Gravity.NO_GRAVITY;

	public MinMaxSpinner(Context context) {
		super(context);
		setup();
	}

	public MinMaxSpinner(Context context, int mode) {
		super(context, mode);
		setup();
	}

	public MinMaxSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes must be read before setup so the layouts and range exist when the adapter is
		// created and filled. Constructors without attributes keep step 0, so the list stays empty
		// until initValues is called with a nonzero step.
		readAttributeSet(attrs);
		setup();
	}

	public MinMaxSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributeSet(attrs);
		setup();
	}

	public MinMaxSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
		super(context, attrs, defStyleAttr, mode);
		readAttributeSet(attrs);
		setup();
	}

	private void readAttributeSet(AttributeSet attrs) {
		// Only attributes present in the XML appear among the indexes, so any field the XML omits
		// keeps its default.
		final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.MinMaxSpinner);
		final int count = styledAttributes.getIndexCount();
		for( int i = 0; i < count; i++ ) {
			final int index = styledAttributes.getIndex(i);
			switch( index ) {
				case 6:
					spinnerLayout = styledAttributes.getResourceId(index, -1);
					break;
				case 5:
					dropDownLayout = styledAttributes.getResourceId(index, -1);
					break;
				case 0:
					gravity = styledAttributes.getInteger(index, Gravity.NO_GRAVITY);
					break;
				case 3:
					postfix = styledAttributes.getString(index);
					break;
				case 2:
					min = styledAttributes.getInteger(index, 0);
					break;
				case 1:
					max = styledAttributes.getInteger(index, 0);
					break;
				case 7:
					step = styledAttributes.getInteger(index, 0);
					break;
				case 4:
					scale = styledAttributes.getInteger(index, 1);
					break;
			}
		}
		styledAttributes.recycle();
	}

	/**
	 * Only the final fallback adapter applies the gravity attribute to its item views; custom
	 * layouts are used as they are.
	 */
	private void setup() {
		if( spinnerLayout != -1 && dropDownLayout != -1 ) {
			spinnerAdapter = new ArrayAdapter<String>(getContext(), spinnerLayout);
			spinnerAdapter.setDropDownViewResource(dropDownLayout);
		} else if( spinnerLayout != -1 ) {
			spinnerAdapter = new ArrayAdapter<String>(getContext(), spinnerLayout);
		} else if( dropDownLayout != -1 ) {
			spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
			spinnerAdapter.setDropDownViewResource(dropDownLayout);
		} else {
			spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					if( gravity != Gravity.NO_GRAVITY ) {
						if( view instanceof TextView ) {
							((TextView) view).setGravity(gravity);
						}
					}
					return view;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					if( gravity != Gravity.NO_GRAVITY ) {
						if( view instanceof TextView ) {
							((TextView) view).setGravity(gravity);
						}
					}
					return view;
				}
			};
		}

		this.setAdapter(spinnerAdapter);
		// With notify on change, each clear and add in calculateValues refreshes the spinner right
		// away.
		spinnerAdapter.setNotifyOnChange(true);
		initValues();
	}

	public void initValues(int min, int max, int step, int scale) {
		boolean differentParameters = false;

		// The list is rebuilt only if a parameter changed, so passing the current values again
		// keeps the items and the selection untouched.
		if( this.min != min || this.max != max ) {
			differentParameters = true;
		} else if( this.step != step || this.scale != scale ) {
			differentParameters = true;
		}

		this.min = min;
		this.max = max;
		this.step = step;
		this.scale = scale;

		if( differentParameters ) {
			initValues();
		}
	}

	private void initValues() {
		// The shown text is saved before rebuilding and reselected afterwards only if an identical
		// string is still in the new list.
		String selectedDisplayValue = getSelectedDisplayValue();
		calculateValues(min, max, step, scale);
		if( selectedDisplayValue != null ) {
			setSelectionByDisplayValue(selectedDisplayValue);
		}
	}

	private void calculateValues(int min, int max, int step, int scale) {
		// With step 0 nothing is built, and the previous items and limits stay.
		if( step != 0 ) {
			spinnerAdapter.clear();

			maxDecimals = determineNumberOfMeaningfulDecimals(step, min, max, scale);

			// Integer division drops a partial last step: min 0, max 10 and step 3 give 4 items, 0
			// to 9.
			final int numberOfItems = ((max > min ? max - min : min - max) / step) + 1;

			// The start is the bound with the smaller magnitude. For min -10, max 5 and step 5,
			// increasing is false, firstValue is 5, reverse is true, and the items run 5, 0, -5,
			// -10.
			boolean increasing = (Math.abs(min) < Math.abs(max));
			int firstValue = increasing ? min : max;

			boolean reverse = firstValue > (increasing ? max : min);

			for( int i = 0; i < numberOfItems; i++ ) {
				int value = (i * step);

				if( reverse ) {
					value = firstValue - value;
				} else {
					value = firstValue + value;
				}

				spinnerAdapter.add(convertToDisplayValue(value));
			}

			// The limits are the first and last listed values in sorted order, so lowerLimit is
			// itself an item and every item lies on its step grid.
			if( numberOfItems > 0 ) {
				int lastValue = ((numberOfItems - 1) * step);

				if( reverse ) {
					lastValue = firstValue - lastValue;
				} else {
					lastValue = firstValue + lastValue;
				}

				if( firstValue < lastValue ) {
					lowerLimit = firstValue;
					upperLimit = lastValue;
				} else {
					lowerLimit = lastValue;
					upperLimit = firstValue;
				}
			} else {
				lowerLimit = firstValue;
				upperLimit = firstValue;
			}
		}
	}

	private int determineNumberOfMeaningfulDecimals(int step, int min, int max, double scale) {
		// Starts at -1 so an empty range yields no decimals. Values 0 to 100 with step 25 and
		// scale 10 become 0.0, 2.5 and so on up to 10.0, and 2.5 makes the result 1.
		int greatestNumberOfDecimals = -1;
		final int numberOfItems = ((max > min ? max - min : min - max) / step) + 1;
		boolean increasing = (Math.abs(min) < Math.abs(max));

		for( int i = 0; i < numberOfItems; i++ ) {
			double divisionResult = increasing ? min + (i * step) : max - (i * step);
			if( scale != -1 ) {
				divisionResult /= scale;
			}

			BigDecimal value = BigDecimal.valueOf(divisionResult);
			int numberOfDecimals = getNumberOfDecimals(value);

			if( numberOfDecimals > greatestNumberOfDecimals ) {
				greatestNumberOfDecimals = numberOfDecimals;
			}
		}
		return greatestNumberOfDecimals;
	}

	private int getNumberOfDecimals(BigDecimal value) {
		// Stripping zeros and using the plain string counts the digits after the point without
		// scientific notation: 2.50 gives 1, and 100 gives 0.
		value = value.stripTrailingZeros();
		final String valueString = value.toPlainString();
		final int decimalPointIndex = valueString.indexOf(".");
		return decimalPointIndex < 0 ? 0 : valueString.length() - decimalPointIndex - 1;
	}

	public String getSelectedDisplayValue() {
		return ObjectConvertUtils.convertInstanceOfObject(getSelectedItem(), String.class);
	}

	public Integer getSelectedValue() {
		final String displayValue = getSelectedDisplayValue();
		if( displayValue != null ) {
			return convertToValue(displayValue);
		}
		return null;
	}

	public void setSelectionByDisplayValue(String displayValue) {
		// Matches the exact formatted text, postfix included; an unknown string leaves the
		// selection as it is.
		int position = spinnerAdapter.getPosition(displayValue);
		if( position != -1 ) {
			this.setSelection(position);
		}
	}

	public void setSelectionByValue(int value) {
		// The value must sit on the item grid, since its formatted text has to equal an item's
		// text.
		String displayValue = convertToDisplayValue(value);
		if( displayValue != null ) {
			setSelectionByDisplayValue(displayValue);
		}
	}

	public void setSelectionByFittingValue(int value) {
		// Without a step no list or limits were built.
		if( step == 0 ) {
			return;
		}

		final int lowerLimit = this.lowerLimit;
		// Values outside the range clamp to the nearest end. Inside it, the value rounds to the
		// nearest step counted from lowerLimit, with halves rounding up. With lowerLimit 0 and
		// step 25, 60 is 2.4 steps and selects 50, while 63 is 2.52 steps and selects 75.
		if( value < lowerLimit ) {
			setSelectionByValue(lowerLimit);
		} else if( value > upperLimit ) {
			setSelectionByValue(upperLimit);
		} else {
			double applicableValue = value - lowerLimit;

			double divisionResult = Math.abs(applicableValue / step);

			int steps = (int) divisionResult;
			if( steps == divisionResult ) {
				setSelectionByValue(value);
			} else {
				if( Math.abs(divisionResult - steps) < 0.5 ) {
					setSelectionByValue(this.lowerLimit + (Math.abs(step) * steps));
				} else {
					setSelectionByValue(this.lowerLimit + (Math.abs(step) * (steps + 1)));
				}
			}
		}
	}

	private String convertToDisplayValue(int value) {
		Double numericValue = (double) value;
		if( scale != -1 ) {
			numericValue = numericValue / scale;
		}

		String numericString;
		if( maxDecimals > 0 ) {
			// Builds the pattern %.Nf with N equal to maxDecimals, so with one decimal the stored
			// 25 at scale 10 prints as 2.5 in Constants.LOCALE.
			numericString = String.format(Constants.LOCALE, "%.0f".replace("0", Integer.valueOf(maxDecimals).toString()), numericValue);
		} else {
			// With no decimals the scaled number is truncated toward zero.
			numericString = Integer.valueOf(numericValue.intValue()).toString();
		}

		if( postfix != null ) {
			// A space separates the number and the postfix; convertToValue trims it off again.
			return numericString + " " + postfix;
		}

		return numericString;
	}

	/**
	 * Reverses convertToDisplayValue; the result is rounded to the nearest integer after multiplying by
	 * scale.
	 */
	private Integer convertToValue(String displayValue) {
		if( postfix != null ) {
			// For postfix u and scale 10, "2.5 u" becomes "2.5" and then 25.
			displayValue = displayValue.replace(postfix, "").trim();
		}
		Double numericValue = StringUtils.numberValueOf(displayValue, Double.class);
		if( numericValue != null ) {
			return (int) Math.round(scale != -1 ? numericValue * scale : numericValue);
		}
		return null;
	}
}
