/*
 * Hooks used on an element: its view groups, a dialog-opening listener and resume.
 */
package com.selvonix.ace8android.view.special;

import android.view.ViewGroup;

import java.util.List;

public interface FragmentElement
{
    List<ViewGroup> getViewGroups();

    void setOpenDialogListener(OpenDialogListener listener);

    void onResume();

}
