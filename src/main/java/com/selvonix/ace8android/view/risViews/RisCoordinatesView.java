/*
 * Coordinates editor bound to a named RIS field. It exposes the latitude and longitude text as a
 * string pair through RisValue and reports a change whenever either text actually changes. Values
 * can only be loaded from a Location through setValueIgnoringChange, which clears the fields for
 * anything else.
 */
package com.selvonix.ace8android.view.risViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.OnTextChangedListener;
import com.selvonix.ace8android.view.propertiesViews.CoordinatesView;

public class RisCoordinatesView extends CoordinatesView implements RisValue {
	
	private String mFieldName;

	/**
	 * No attribute set is read here, so the field name stays null.
	 */
	public RisCoordinatesView(Context context) {
		super(context);
		setup();
	}
	
	public RisCoordinatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributeset(attrs);
		setup();
	}
	
	/**
	 * This constructor calls setup, so text listeners are attached and edits here
	 * report a change.
	 */
	public RisCoordinatesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributeset(attrs);
		setup();
	}
	
	private void readAttributeset(AttributeSet attrs) {
		
		// Only the field_name attribute of the shared RisFieldView styleable is used here. The
		// typed array is recycled once that attribute has been read.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RisFieldView);
		
		int count = a.getIndexCount();
		
		for (int i = 0; i < count; i++) {
			
			int attribute = a.getIndex(i);
			
			switch (attribute) {
			case R.styleable.RisFieldView_field_name:
				mFieldName = a.getString(attribute);
				break;
			}
		}
		
		a.recycle();
		
	}

	private void setup() {
		
		CustomEditText latitudeText = (CustomEditText) getRootView().findViewById(R.id.latitude_text);
		CustomEditText longitudeText = (CustomEditText) getRootView().findViewById(R.id.longitude_text);
	
		// One listener serves both text fields. It reports true only when the old and new text
		// differ, so setting identical text reports no change.
		OnTextChangedListener mListener = new OnTextChangedListener() {
			@Override
			public void onTextChanged(TextView view, String oldText, String newText) {
				fireChange(!StringUtils.equals(oldText, newText));
			}
		};
		
		latitudeText.setOnTextChangedListener(mListener);
		longitudeText.setOnTextChangedListener(mListener);
		
	}

	@Override
	public void setValue(Object value) { }

	@Override
	public Pair<String, String> getValue() {
		return getCoordinates();
	}

	@Override
	public void setValueIgnoringChange(Object value) {
		
		// Any null or non-Location value empties both coordinate fields instead of being rejected.
		if (value != null && value instanceof Location) {
			setLocation((Location) value);
		} else {
			emptyLocation();
		}
		
	}

	@Override
	public String getFieldName() {
		return mFieldName;
	}

}
