/*
 * Wraps an AlertDialog that is built once in the constructor, with an OK button and, when
 * withCancel is true, a Cancel button. Clicks are passed to an OnFinishedListener that can be set
 * at any time before the click. The two shorter constructors always include Cancel.
 */
package com.selvonix.ace8android.ui.dialogs.impl;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;

/**
 * Confirmation prompt: OK or Cancel on a message. Without a cancel button it is a note that the
 * user can only acknowledge. The listener is read at click time.
 */
public class ActionDialog
{
	private OnFinishedListener onFinishedListener;
	private final AlertDialog alertDialog;

	public ActionDialog(Context context, String title, String message)
	{
		this(context, title, message, true);
	}

	public ActionDialog(Context context, int titleRes, int messageRes)
	{
		this(context, context.getString(titleRes), context.getString(messageRes), true);
	}

	public ActionDialog(Context context, String title, String message, boolean withCancel)
	{
		// setCancelable(withCancel) means that without Cancel, the back key and a touch outside do
		// not dismiss the dialog, so OK is the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(withCancel)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int whichButton)
				{if (onFinishedListener != null) { onFinishedListener.OnOK(null);}}});
		if (withCancel)
		{
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int whichButton) {if (onFinishedListener != null) { onFinishedListener.OnCancel(); }}});
		}
		alertDialog = builder.create();
	}

	public void setOnFinishedListener(OnFinishedListener onFinishedListener)
	{
		// The click handlers read this field when clicked, so it can be set before or after show.
		this.onFinishedListener = onFinishedListener;
	}

	public void show()
	{
		alertDialog.show();
	}
}
