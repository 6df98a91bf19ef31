/*
 * Named field value that can be set with or without reporting a change.
 */
package com.selvonix.ace8android.view.risViews;

public interface RisValue {
	
	public void setValue(Object value);
	public Object getValue();
	public void setValueIgnoringChange(Object value);
	public String getFieldName();

}
