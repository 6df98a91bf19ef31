/*
 * A layout with a title and a checkbox, where a tap anywhere on the layout toggles the box while
 * it is enabled. The constructors read the title, check mark drawable and background from
 * attributes before setup builds the children, so those values apply from the start. setup is
 * protected and runs inside the constructor, so an overriding subclass's version runs before that
 * subclass's own constructor body and field initializers.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.R;

public class SimpleCheckboxView extends RelativeLayout
{
	protected View     root;
	protected CheckBox checkBox;
	protected TextView titleTextView;
	/**
	 * Empty unless the layout sets a title; it is read once in setup.
	 */
	protected String   titleString = "";

	private int checkMarkResource  = 0;
	/**
	 * Used unless the background attribute is present.
	 */
	private int backgroundResource = R.color.default_property_bg;

	public SimpleCheckboxView(Context context) {
		super(context);
		setup();
	}

	public SimpleCheckboxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributeSet(attrs);
		setup();
	}

	public SimpleCheckboxView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributeSet(attrs);
		setup();
	}

	private void readAttributeSet(AttributeSet attrs) {
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SimpleCheckboxView);

		int attrCount = attributes.getIndexCount();
		for (int i = 0; i < attrCount; i++) {
			int attributeIndex = attributes.getIndex(i);
			switch (attributeIndex) {
				case 1:
					titleString = attributes.getString(attributeIndex);
					break;
				case 2:
					checkMarkResource = attributes.getResourceId(attributeIndex, 0);
					break;
				case 0:
					backgroundResource = attributes.getResourceId(attributeIndex, 0);
					break;
			}
		}

		attributes.recycle();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Also disables the checkbox, which the layout's click listener checks before toggling.
		checkBox.setEnabled(enabled);
	}

	protected void setup() {

		root = inflate(getContext(), R.layout.property_checkbox_ex_view, this);

		setBackgroundResource(backgroundResource);
		checkBox = (CheckBox) root.findViewById(R.id.property_checkbox);
		// The box ignores direct taps; toggling goes through the layout's click listener below.
		checkBox.setClickable(false);
		if (checkMarkResource != 0) {
			checkBox.setButtonDrawable(checkMarkResource);
		}
		titleTextView = (TextView) root.findViewById(R.id.title_textview);
		titleTextView.setText(titleString);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBox.isEnabled()) {
					toggleChecked();
				}
			}
		});
	}

	public void toggleChecked() {
		checkBox.setChecked(!checkBox.isChecked());
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	/**
	 * Replaces any listener already on the checkbox, including the one PropertyCheckboxViewEx
	 * installs in setup.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkBox.setOnCheckedChangeListener(listener);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}
}
