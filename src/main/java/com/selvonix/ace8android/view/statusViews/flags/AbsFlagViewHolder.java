/*
 * Base view holder for flag list rows; subclasses fill their item view from one FlagDescription.
 */
package com.selvonix.ace8android.view.statusViews.flags;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract class AbsFlagViewHolder extends RecyclerView.ViewHolder {
    AbsFlagViewHolder(View parent) {
        super(parent);
    }
    abstract void setData(FlagDescription data);
}
