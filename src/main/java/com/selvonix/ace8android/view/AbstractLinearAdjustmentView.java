/*
 * Linear-layout counterpart of the adjustment base view. It holds the same editing flags, message
 * name, listener support and MainActivity reference, plus step size, value and range fields for
 * subclasses to fill in. Unlike AbstractAdjustmentView it has no override flags or update
 * tracking, so setStepSize always writes through.
 */
package com.selvonix.ace8android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.DriverHelper;

public abstract class AbstractLinearAdjustmentView extends LinearLayout implements AdjustmentElement {

    /**
     * Bound to this view at construction; setSaveValueChangedListener replaces only its listener.
     */
    protected final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    protected DriverHelper driverType;
    protected String messageName;
    protected String postFix;
    protected String valueString;
    protected boolean valueChanging = false;
    protected boolean valueChanged = false;
    protected Integer imageSrc = null;
    protected int saveAppId = -1;
    protected int stepSize = 0;
    protected int stepValue = 0;
    protected int stepMin = 0;
    protected int stepMax = 0;
    /**
     * Null unless the view was created with a MainActivity context.
     */
    protected MainActivity mMainActivity;
    /**
     * Starts at Integer.MAX_VALUE; nothing in this class changes it.
     */
    protected int receivedValue = Integer.MAX_VALUE;

    public AbstractLinearAdjustmentView(Context context) {
        super(context);
        if (context instanceof MainActivity)
            mMainActivity = (MainActivity) context;
    }

    public AbstractLinearAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof MainActivity)
            mMainActivity = (MainActivity) context;
    }

    public AbstractLinearAdjustmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (context instanceof MainActivity)
            mMainActivity = (MainActivity) context;
    }

    /**
     * No check against stepMin, stepMax or the previous value; zero and negative values are stored
     * as given.
     */
    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener saveValueChangedListener) {
        saveValueChangedSupport.setListener(saveValueChangedListener);
    }

    /**
     * Called when an edit ends: valueChanged stays true until resetChanged, while valueChanging is
     * cleared.
     */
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
        valueChanged = false;
        valueChanging = false;
    }
}
