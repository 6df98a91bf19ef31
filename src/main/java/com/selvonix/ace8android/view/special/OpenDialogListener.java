/*
 * Single callback, invoked with no arguments when a dialog is being opened.
 */
package com.selvonix.ace8android.view.special;

public interface OpenDialogListener
{
    void openingDialog();
}
