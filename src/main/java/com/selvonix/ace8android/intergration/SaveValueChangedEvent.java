package com.selvonix.ace8android.intergration;

/**
 * Event class for value change notification
 */
public class SaveValueChangedEvent{

	/**
	 * Both fields are final, so an event cannot change after it is created.
	 */
	private final boolean valueChanged;
	private final Object source;

	/**
	 * source is the object whose value changed or was saved.
	 */
	public SaveValueChangedEvent(Object source, boolean valueChanged){
		this.source = source;
		this.valueChanged = valueChanged;
	}

    /**
     * Tells if the value has actually changed
     * @return if the value has changed
     */
	public boolean getIsValueChanged(){
		return this.valueChanged;
	}

    /**
     * Tells the source for this event
     * @return an {@link Object}
     */
	public Object getSource(){
		return this.source;
	}
}
