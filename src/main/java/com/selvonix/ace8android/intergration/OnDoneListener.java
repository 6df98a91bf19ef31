/*
 * Callback that takes the EditText it concerns as its only argument.
 */
package com.selvonix.ace8android.intergration;

import android.widget.EditText;

public interface OnDoneListener {
	void onDone(EditText view);
}
