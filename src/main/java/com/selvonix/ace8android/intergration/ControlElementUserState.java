package com.selvonix.ace8android.intergration;

/**
 * Interface for views can be controlled with user access
 */
public interface ControlElementUserState {
    /**
     * Tells if the control element is read only
     * @return read only state
     */
    boolean isControlElementReadOnly();

	/**
	 * Sets the read only state of the control element
	 * @param readOnlyState state on or off
	 */
	void setControlElementReadOnlyState(boolean readOnlyState);
}
