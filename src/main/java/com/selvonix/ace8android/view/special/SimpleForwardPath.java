/*
 * Forward-path element with no behaviour of its own. BaseElement inflates the configured
 * forward-path layout, because this class implements ForwardPathElement. Every interface method
 * here is a no-op or returns a fixed value.
 */
package com.selvonix.ace8android.view.special;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.List;

public class SimpleForwardPath extends BaseElement implements ForwardPathElement
{
    public SimpleForwardPath(Context context) {
        super(context);
    }

    public SimpleForwardPath(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleForwardPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SimpleForwardPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }


    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    /**
     * Nothing to refresh on resume.
     */
    @Override
    public void onResume() {

    }

    /**
     * The listener is dropped, so no dialog openings are ever reported.
     */
    @Override
    public void setOpenDialogListener(OpenDialogListener listener) {

    }

    @Override
    public List<ViewGroup> getViewGroups()
    {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public void setAdjustmentMode(ValueIndexedEnum value)
    {
        return;
    }

    @Override
    public void openSettings()
    {
        return;
    }

    @Override
    public int getCommonControlOffset()
    {
        // Fixed offset of zero.
        return 0;
    }
}
