/*
 * An auto-complete text field that never passes typed text to the adapter's filter, so the
 * dropdown keeps every adapter item; by default it also offers the list at any text length. The
 * dropdown opens whenever the view is focused and visible, both on focus change and when it is
 * attached to a window. A Tab key release while the list is open keeps it open after completion.
 * The field can also cap input length, report text changes with old and new text through
 * OnTextChangedListener, and handle the Done key by notifying a listener and closing the keyboard.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoFilterAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	private static final Logger logger = LoggerFactory.getLogger(NoFilterAutoCompleteTextView.class);

	/**
	 * Shared empty array; passing it to setFilters removes every input filter, including an
	 * earlier length filter.
	 */
	private static final InputFilter[] NO_FILTERS = new InputFilter[0];
	/**
	 * True by default, so the dropdown may show even when the field is empty.
	 */
	private boolean showAlways = true;
	private int maxCharacters = -1;
	/**
	 * Set by onKeyUp for Tab while the popup is open, then read and cleared by the next
	 * performCompletion.
	 */
	private boolean ignoreCompletionDismiss = false;
	private OnTextChangedListener textChangedListener;
	private OnImeBackListener onImeBackListener;
	private OnDoneListener onDoneListener;

	/**
	 * Registered only while a listener is set, so textChangedListener is non-null when it runs.
	 * Edits that leave the text identical produce no callback.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		private String oldText;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			oldText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			if (!oldText.equals(text)) {
				textChangedListener.onTextChanged(NoFilterAutoCompleteTextView.this, oldText, text);
			}
		}
	};

	public NoFilterAutoCompleteTextView(Context context) {
		super(context);
	}

	public NoFilterAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoFilterAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Whether the dropdown should be shown regardless of the amount of text input.
	 */
	public void setShowAlways(boolean showAlways) {
		this.showAlways = showAlways;
	}

	@Override
	public boolean enoughToFilter() {
		if (showAlways) {
			return true;
		}
		return super.enoughToFilter();
	}

	// Filtering is disabled so every item stays in the dropdown
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// After losing focus isFocused is false, so only gaining focus opens the list.
		showDropDownIfFocused();
	}

	private void showDropDownIfFocused() {
		// Skips when the list is already open, or when the window is not visible.
		if (!isPopupShowing() && enoughToFilter()) {
			if (isFocused() && getWindowVisibility() == View.VISIBLE) {
				showDropDown();
			}
		}
	}

	@Override
	public void showDropDown() {
		super.showDropDown();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Covers a view that already holds focus when it is attached, since no focus change
		// follows.
		showDropDownIfFocused();
	}

	@Override
	public void performCompletion() {
		super.performCompletion(); //Sets text

		// Normally a completion closes the list; after Tab it stays open. The flag is reset on
		// every call either way.
		if (!ignoreCompletionDismiss) {
			dismissDropDown();
		}
		ignoreCompletionDismiss = false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (isPopupShowing() && keyCode == KeyEvent.KEYCODE_TAB && event.hasNoModifiers()) {
			ignoreCompletionDismiss = true;
		}

		boolean handled = super.onKeyUp(keyCode, event);

		// If the superclass ignored the key, no completion consumed the flag, so it is cleared to
		// let a later completion close the list.
		if (!handled && ignoreCompletionDismiss) {
			ignoreCompletionDismiss = false;
		}

		return handled;
	}

	public void setMaxLength(int maxCharacters) {
		// Zero or a negative value removes the limit. Either branch replaces all filters, so any
		// filter set elsewhere is dropped.
		if (maxCharacters > 0) {
			this.maxCharacters = maxCharacters;
			setFilters(new InputFilter[] {new InputFilter.LengthFilter(this.maxCharacters)});
		} else {
			this.maxCharacters = -1;
			setFilters(NO_FILTERS);
		}
	}

	public int getMaxLength() {
		return maxCharacters;
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		this.textChangedListener = listener;
		if (listener != null) {
			// Removing first keeps the watcher from being registered twice when a listener is set
			// again.
			removeTextChangedListener(textWatcher);
			addTextChangedListener(textWatcher);
		} else {
			removeTextChangedListener(textWatcher);
		}
	}

	public void setOnImeBackListener(OnImeBackListener listener) {
		this.onImeBackListener = listener;
	}

	public void setOnDoneListener(OnDoneListener listener) {
		this.onDoneListener = listener;
	}

	/**
	 * Other editor actions return false, so they get the default handling.
	 */
	public void showDoneKey() {
		setSingleLine(true);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					onDone();
					return true;
				}
				return false;
			}
		});
	}

	private void onDone() {
		if (onDoneListener != null) {
			onDoneListener.onDone(this);
		}
		// The listener runs first; the keyboard then closes unless easy multi-editing is enabled
		// in the preferences.
		if (!Preferences.isEasyMultiEditingEnabled()) {
			InputMethodCloser.closeInput(this);
		}
	}
}
