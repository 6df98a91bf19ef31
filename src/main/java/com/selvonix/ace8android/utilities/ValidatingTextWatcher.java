package com.selvonix.ace8android.utilities;

import android.text.TextWatcher;

/**
 * Abstract class for validating TextWatcher
 */
public abstract class ValidatingTextWatcher  implements TextWatcher{

	/**
	 * Starts invalid, so the first setValid(true) notifies the listener.
	 */
	private boolean valid = false;

	/**
	 * Change listener
	 */
	public interface OnValidChangedListener {
		void onValidChanged(boolean valid);
	}

	/**
	 * Change listener where one can get notified on validness changes.
	 */
	private OnValidChangedListener onValidChangedListener;

	/**
	 * Add valid changed listener
	 * @param onValidChangedListener
	 */
	public void setOnValidChangedListener(OnValidChangedListener onValidChangedListener) {
		this.onValidChangedListener = onValidChangedListener;
	}

	/**
	 * The listener fires only on an actual change, not on repeated equal values.
	 */
	protected void setValid(boolean valid) {
		if(this.valid != valid) {
			this.valid = valid;
			notifyChanged();
		}
	}

	private void notifyChanged() {
		if(onValidChangedListener != null) {
			onValidChangedListener.onValidChanged(valid);
		}
	}
}
