package com.selvonix.ace8android.intergration;

/**
 * Listener for tracking Control saves
 */
public interface SaveValueChangedListener {
	/**
	 * On value change
	 * @param event contains trigger value source
	 */
	void OnChange(SaveValueChangedEvent event);

	/**
	 * Alert when need to show warning
	 * @param title warning title name
	 * @param desc warning message
	 */
	void onAddWarning(String title, String desc, String... options);
}
