/*
 * Builds a cancelable OK/Cancel dialog around the view_swud_start_notice layout. The chained
 * setters only store a notification level and the two button listeners and return this. create()
 * then reads that stored state, so it must be called last, and each call builds a fresh dialog.
 * When a level was set, the sign of the level picks both the title background color and the
 * message text.
 */
package com.selvonix.ace8android.fragment.dialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.R;

public class SwudAlertDialogBuilder {
    private Context                     context;
    /**
     * Integer.MAX_VALUE marks "no level set", and create() then keeps the layout's own title and
     * message. Passing MAX_VALUE explicitly has the same effect.
     */
    private int                         level = Integer.MAX_VALUE;
    private DialogInterface.OnClickListener onPositive;
    private DialogInterface.OnClickListener oNegative;

    public SwudAlertDialogBuilder(Context context) {
        this.context = context;
    }

    public SwudAlertDialogBuilder setNotificationLevel(int level) {
        this.level = level;
        return this;
    }

    public SwudAlertDialogBuilder setOnPositive(DialogInterface.OnClickListener listener) {
        this.onPositive = listener;
        return this;
    }

    public SwudAlertDialogBuilder setOnNegative(DialogInterface.OnClickListener listener) {
        this.oNegative = listener;
        return this;
    }

    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        // The view is inflated without a parent because builder.setView attaches it to the dialog.
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_swud_start_notice, null);
        if (level != Integer.MAX_VALUE) {
            TextView title = (TextView) contentView.findViewById(R.id.swud_confirmation_title);
            TextView message = (TextView) contentView.findViewById(R.id.swud_confimation_message);
            title.setBackgroundResource(GetTitleColor(level));
            message.setText(GetMessage(level));
        }
        builder.setView(contentView)
                .setPositiveButton(R.string.ok, onPositive)
                .setNegativeButton(R.string.cancel, oNegative);

        return builder.create();
    }

    private String GetMessage(int level) {
        // Only the sign matters. For example, -3 gives the old-version text, 0 gives the
        // same-version text and 2 gives the new-version text.
        return level < 0 ? context.getString(R.string.update_message_old_version) :
                level > 0 ? context.getString(R.string.update_message_new_version) :
                        context.getString(R.string.update_message_same_version);
    }

    /**
     * Returns a color resource id, not a color value, because the caller passes it to
     * setBackgroundResource. Negative maps to error, positive to ok and zero to warning.
     */
    private int GetTitleColor(int level) {
        return level < 0 ? R.color.notification_level_error :
                level > 0 ? R.color.notification_level_ok :
                        R.color.notification_level_warning;
    }
}
