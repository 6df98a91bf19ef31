/*
 * Return-path element with no behaviour of its own. BaseElement inflates the configured
 * return-path layout, because this class implements ReturnPathElement. Every interface method here
 * is a no-op or returns a fixed value.
 */
package com.selvonix.ace8android.view.special;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

public class SimpleReturnPath extends BaseElement implements ReturnPathElement
{
    public SimpleReturnPath(Context context) {
        super(context);
    }

    public SimpleReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleReturnPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SimpleReturnPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
    public void openSettings()
    {
        return;
    }

    /**
     * Both user data maps are ignored; neither call reads or changes them.
     */
    @Override
    public void setResponseReceived(Map<String, Object> userData)
    {
        return;
    }

    @Override
    public void getResponseReceived(Map<String, Object> userData)
    {
        return;
    }
}
