/*
 * Callback that receives a text view together with its old and new text.
 */
package com.selvonix.ace8android.view.commonViews;

import android.widget.TextView;

public interface OnTextChangedListener {
	void onTextChanged(TextView textView, String oldText, String newText);
}
