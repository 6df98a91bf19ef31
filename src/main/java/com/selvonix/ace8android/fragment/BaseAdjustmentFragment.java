/*
 * Holds state shared by adjustment fragments: a change-notification helper bound to this fragment
 * and two flags. onValueChange marks a value as changed and no longer in progress,
 * setValueChanging sets the in-progress flag, and resetChanged clears both flags. Subclasses read
 * the flags to ignore incoming values while an edit is pending.
 */
package com.selvonix.ace8android.fragment;

import com.selvonix.ace8android.CloseableFragment;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;

public abstract class BaseAdjustmentFragment extends CloseableFragment implements AdjustmentElement {
    protected SaveValueChangedSupport valueChangedSupport = new SaveValueChangedSupport(this);

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener saveValueChangedListener) {
        valueChangedSupport.setListener(saveValueChangedListener);
    }
    /**
     * Indicate that value has been changed on Save menu item
     */
    protected boolean valueChanging = false;
    protected boolean valueChanged = false;

    @Override
    public void onValueChange() {
        valueChanged = true;
        valueChanging = false;
    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        this.valueChanging = valueChanging;
    }

    @Override
    public void resetChanged() {
        valueChanging = false;
        valueChanged = false;
    }
}
