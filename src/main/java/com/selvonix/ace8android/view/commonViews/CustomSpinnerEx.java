/*
 * Minimal adapter view that holds a spinner adapter and a selected position, with no layout of its
 * own. Each call to getSelectedView builds a fresh view from the adapter for the stored position.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

/**
 * Minimal AdapterView which only keeps its SpinnerAdapter and the selected position.
 */

public class CustomSpinnerEx extends AdapterView<SpinnerAdapter> {
    private SpinnerAdapter adapter;
    /**
     * -1 equals INVALID_POSITION, so the view starts with nothing selected.
     */
    private int selection = -1;

    public CustomSpinnerEx(Context context) {
        super(context);
    }


    public CustomSpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinnerEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        // Setting a new adapter always clears the selection.
        setSelection(INVALID_POSITION);
    }

    @Override
    public View getSelectedView() {
        if (adapter != null && selection >= 0 && selection < adapter.getCount()) {
            // Passes null as the convert view, so each call asks the adapter for a new view.
            return adapter.getView(selection, null, this);
        }

        return getEmptyView();
    }

    @Override
    public void setSelection(int position) {
        // Out-of-range positions other than INVALID_POSITION are ignored and the old selection
        // stays, for example 7 in a 3-item adapter.
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            selection = position;
        } else if (position == INVALID_POSITION) {
            selection = INVALID_POSITION;
        }
    }


}
