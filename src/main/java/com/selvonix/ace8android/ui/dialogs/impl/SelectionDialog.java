/*
 * Shows a single-choice list and reports the last tapped item's string through an
 * OnFinishedListener when OK is pressed. Tapping an item only records it in selection, and nothing
 * is reported until a button is clicked. The listener is looked up at click time, so it may be set
 * after construction.
 */
package com.selvonix.ace8android.ui.dialogs.impl;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;

import java.util.List;

public class SelectionDialog
{
	private OnFinishedListener onFinishedListener;
	private final AlertDialog alertDialog;
	/**
	 * Stays null until an item is tapped, so pressing OK without a choice passes null to OnOK.
	 */
	private String selection = null;
	private String[] selections = null;

	public SelectionDialog(Context context, String title, List<String> strings)
	{
		// Copied into an array because the click listener looks items up by the index the dialog
		// reports.
		selections = strings.toArray(new String[strings.size()]);

		alertDialog = new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(selections, -1, onClickListener)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int whichButton) { if (onFinishedListener != null) { onFinishedListener.OnOK(selection);}}})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int whichButton) {if (onFinishedListener != null) { onFinishedListener.OnCancel(); }}}).create();
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor passes it to setSingleChoiceItems.
	 */
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			selection = selections[which];
		}
	};

	public void setOnFinishedListener(OnFinishedListener onFinishedListener)
	{
		this.onFinishedListener = onFinishedListener;
	}

	public void show()
	{
		alertDialog.show();
	}
}
