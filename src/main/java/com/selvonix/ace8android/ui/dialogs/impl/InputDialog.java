/*
 * Wraps an AlertDialog holding one text field and reports either the typed text or a cancel to an
 * optional OnFinishedListener. The listener field is read only when a button is clicked, so it can
 * be set before or after the dialog is built. Clicks made while no listener is set do nothing.
 */
package com.selvonix.ace8android.ui.dialogs.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.view.commonViews.CustomEditText;

public class InputDialog
{
	private OnFinishedListener onFinishedListener;
	private final AlertDialog alertDialog;

	public InputDialog(Context context, String title, String hint)
	{
		// The root view of the input_dialog layout must be a CustomEditText, or this cast throws
		// ClassCastException.
		final CustomEditText editText = (CustomEditText) View.inflate(context, R.layout.input_dialog, null);
		editText.setHint(hint);

		alertDialog = new AlertDialog.Builder(context).setTitle(title)
				.setView(editText)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int whichButton)
				{if (onFinishedListener != null) { onFinishedListener.OnOK(editText.getText().toString());}}})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int whichButton) {if (onFinishedListener != null) { onFinishedListener.OnCancel(); }}}).create();
	}

	public void setOnFinishedListener(OnFinishedListener onFinishedListener)
	{
		this.onFinishedListener = onFinishedListener;
	}

	public void show()
	{
		alertDialog.show();
	}
}
