/*
 * Callback for the app's dialogs: OnOK receives the entered or chosen text, and OnCancel reports
 * the cancel button.
 */
package com.selvonix.ace8android.ui.dialogs;

public interface OnFinishedListener
{
	void OnOK(String returnValue);
	void OnCancel();
}
