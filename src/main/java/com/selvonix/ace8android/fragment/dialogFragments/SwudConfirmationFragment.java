/*
 * Shows a cancelable software-update confirmation dialog whose layout can be tailored by a signed
 * notification level. Callers set the level and optional OK and Cancel listeners before the
 * framework calls onCreateDialog, which reads them once to build the AlertDialog. The sign of the
 * level picks both the title background and the message text, and an unset level keeps the
 * layout's own title and message.
 */
package com.selvonix.ace8android.fragment.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvonix.ace8android.R;

/**
 * Dialog fragment for Software Update.
 */
public class SwudConfirmationFragment extends DialogFragment {
    /**
     * Integer.MAX_VALUE marks "no level set", so passing that exact value behaves the same as
     * never calling the setter.
     */
    private int level = Integer.MAX_VALUE;

    public void setPositiveButtonListener(final DialogInterface.OnClickListener onClickListener) {
        this.onPositiveClick = onClickListener;
    }

    public void setNegativeButtonListener(final DialogInterface.OnClickListener onClickListener) {
        this.onNegativeClick = onClickListener;
    }

    /**
     * Takes effect only if called before onCreateDialog runs, because the level is read only while
     * the dialog is built.
     */
    public void setSoftwareUpdateNotificationLevel(final int level) {
        this.level = level;
    }

    private DialogInterface.OnClickListener onPositiveClick;
    private DialogInterface.OnClickListener onNegativeClick;

    public SwudConfirmationFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        builder.setCancelable(true);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = layoutInflater.inflate(R.layout.view_swud_start_notice, null);
        // Both views are changed together, and only when a level was set. For example, a level of
        // 2 gives the notification_level_ok background and the update_message_new_version text.
        if (level != Integer.MAX_VALUE) {
            TextView title = (TextView) view.findViewById(R.id.swud_confirmation_title);
            TextView message = (TextView) view.findViewById(R.id.swud_confimation_message);
            title.setBackgroundResource(GetTitleColor(level));
            message.setText(GetMessage(level));
        }
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a listener the click does nothing extra, and AlertDialog still
                        // dismisses the dialog after a button press.
                        if (onPositiveClick != null)
                            onPositiveClick.onClick(dialog, id);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onNegativeClick != null)
                            onNegativeClick.onClick(dialog, id);
                        // Runs after the caller's listener, so the listener sees the dialog while
                        // it is still showing.
                        SwudConfirmationFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    private String GetMessage(int level) {
        String message;
        if (level < 0) {
            message = getString(R.string.update_message_old_version);
        } else if (level > 0) {
            message = getString(R.string.update_message_new_version);
        } else {
            message = getString(R.string.update_message_same_version);
        }
        return message;
    }

    /**
     * Returns a color resource id rather than a color value, which is why the caller passes it to
     * setBackgroundResource.
     */
    private int GetTitleColor(int level) {
        int color;
        if (level < 0) {
            color = R.color.notification_level_error;
        } else if (level > 0) {
            color = R.color.notification_level_ok;
        } else {
            color = R.color.notification_level_warning;
        }
        return color;
    }
}
