package com.selvonix.ace8android.intergration;

/**
 * Interface to enable saving notifications
 */
public interface ValueChange {

	/**
	 * Value editing state
	 * @param valueEditing on or off
	 */
	void setValueChanging(boolean valueEditing);

    /**
     * Set the listener to listen checking
     * @param listener {@link SaveValueChangedListener} to listen the value change
     */
	void setSaveValueChangedListener(SaveValueChangedListener listener);

    /**
     * Alert support about a new save operation
     */
	void onValueChange();

	/**
	 * Reset the change flag after validation
	 */
	void resetChanged();

}
