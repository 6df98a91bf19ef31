package com.selvonix.ace8android.intergration;

/**
 * Class to be used as a building block for Saving value change support
 */
public class SaveValueChangedSupport{

	/**
	 * The source is also the ValueChange that gets notified, when it implements that interface.
	 */
	private final Object source;
	private SaveValueChangedListener listener = null;
	private ValueChange valueChangeInterface = null;
	private boolean enabled = true;

	public SaveValueChangedSupport(Object source){
		this.source = source;
		if(source instanceof ValueChange){
			valueChangeInterface = (ValueChange)source;
		}
	}

    /**
     * Add a listener
     * @param listener {@link SaveValueChangedListener} that will listen to event trigger
     */
	public void setListener(SaveValueChangedListener listener){
		this.listener = listener;
	}

    /**
     * Trigger
     * @param valueChanged if state is changed
     */
	public void fire(boolean valueChanged){
		// With no listener, or while disabled, nothing happens, not even the onValueChange call on
		// the source.
		if(listener != null && enabled){
			listener.OnChange(new SaveValueChangedEvent(source, valueChanged));
			// The source is notified only after the listener has seen the event, and only when the
			// value really changed.
			if(valueChanged && valueChangeInterface != null){
				valueChangeInterface.onValueChange();
			}
		}
	}

	/**
	 * Enable state
	 * @param enabled or not
     */
	public void setEnabled(boolean enabled){ this.enabled = enabled;}

	/**
	 * Get enabled state
	 * @return state
     */
	public boolean isEnabled(){
		return this.enabled;
	}

	/**
	 * Add new save warning
	 * @param warningTitle Warning title
	 * @param warningDescription warning body string
	 */
	public void addSaveWarning(String warningTitle, String warningDescription, String ... options){
		// Warnings are dropped when no listener is set.
		if(listener!=null)
			listener.onAddWarning(warningTitle, warningDescription, options);
	}
}
