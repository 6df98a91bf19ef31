/*
 * Base layout for adjustment views that tracks a value's editing state and its min, max and
 * step-size limits for subclasses. Limits arrive through the protected setters or through the
 * public override setters. Once a limit is overridden, later protected updates to it are ignored.
 * Any effective change sets updateNeeded, which subclasses read with isUpdateNeeded and clear with
 * updated() after refreshing. Save notifications go through the shared SaveValueChangedSupport,
 * which is bound to this view.
 */
package com.selvonix.ace8android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.DriverHelper;

public abstract class AbstractAdjustmentView extends RelativeLayout implements AdjustmentElement {

    public static final int DEFAULT_DECIMALS = -1;

    /**
     * Created with this view as its source; setSaveValueChangedListener only swaps the listener.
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
    protected int value = 0;
    /**
     * Stays null when the context is not a MainActivity, which every constructor checks.
     */
    protected MainActivity mMainActivity;

    private int min = 0;
    private int max = 0;
    private int stepSize = 0;
    private boolean minOverride = false;
    private boolean maxOverride = false;
    private boolean stepSizeOverride = false;
    /**
     * Starts true, so the first refresh runs even if no limit has been set.
     */
    private boolean updateNeeded = true;
    private double scale = -1;
    private int decimals = DEFAULT_DECIMALS;

    protected int receivedValue = Integer.MAX_VALUE;

    public AbstractAdjustmentView(Context context) {
        super(context);
        if (context instanceof MainActivity)
            mMainActivity = (MainActivity) context;
    }

    public AbstractAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof MainActivity)
            mMainActivity = (MainActivity) context;
    }

    public AbstractAdjustmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (context instanceof MainActivity)
            mMainActivity = (MainActivity) context;
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener saveValueChangedListener) {
        saveValueChangedSupport.setListener(saveValueChangedListener);
    }

    /**
     * Marks a finished edit: valueChanged stays set until resetChanged clears it, and
     * valueChanging is dropped.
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

    public int getMin() {
        return min;
    }

    /**
     * Writes the limit unconditionally and pins it, so later setMin calls no longer change it.
     */
    public void setMinOverride(int min) {
        this.min = min;
        updateNeeded = true;
        minOverride = true;
    }

    protected void setMin(int min) {
        // Ignored once the limit is overridden. An unchanged value also leaves updateNeeded
        // untouched, so setMin(0) on a fresh view does nothing.
        if(!minOverride && min != this.min) {
            this.min = min;
            updateNeeded = true;
        }
    }

    public int getMax() {
        return max;
    }

    public void setMaxOverride(int max) {
        this.max = max;
        updateNeeded = true;
        maxOverride = true;
    }

    protected void setMax(int max) {
        if(!maxOverride && max != this.max) {
            this.max = max;
            updateNeeded = true;
        }
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setStepSizeOverride(int stepSize) {
        this.stepSize = stepSize;
        updateNeeded = true;
        stepSizeOverride = true;
    }

    protected void setStepSize(int stepSize) {
        if(!stepSizeOverride && stepSize != this.stepSize) {
            this.stepSize = stepSize;
            updateNeeded = true;
        }
    }

    protected boolean isUpdateNeeded() {
        return updateNeeded;
    }

    protected void updated() {
        updateNeeded = false;
    }

    public double getScale() {
        return scale;
    }

    public int getDecimals() {
        return decimals;
    }

    /**
     * Scale and decimals both start at -1, and changing either does not set updateNeeded.
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }
}
