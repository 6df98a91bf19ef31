/*
 * Builds a fixed-height row with an optional icon, a gain spinner, a gain-mode spinner and
 * optional divider lines above and below. Both constructors first read the XML attributes into the
 * fields. They then call setup, which uses those fields to choose the normal or mirrored layout,
 * find the children and set their visibility. The row starts disabled. Callers enable it through
 * either setEnabled overload, and showGainMode toggles the mode spinner on its own.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.PropertySpinnerView;

public class InputGainView extends RelativeLayout {
    private boolean mTopLineVisible = false;
    private boolean mBottomLineVisible = false;
    private boolean mOnFocus = false;
    private boolean mMirrorView = false;
    private Integer mImageSrc = null;

    private View mTopLineView;
    private View mBottomLineView;
    private ImageView mIconImageView;
    private PropertySpinnerView gainSpinner;
    private PropertySpinnerView gainModeSpinner;


    private View root;

    public InputGainView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before setup, because setup picks the layout and child
        // visibility from the fields they fill.
        readAttributeSet(attrs);
        setup();
    }

    public InputGainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributeSet(attrs);
        setup();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        gainSpinner.setEnabled(enabled);
        gainModeSpinner.setEnabled(enabled);
    }

    /**
     * Lets the two spinners be enabled separately. The container counts as enabled when either one
     * is, so (false, true) disables only the gain spinner.
     */
    public void setEnabled(boolean gainEnabled, boolean autoGainEnabled) {
        super.setEnabled(autoGainEnabled || gainEnabled);
        gainSpinner.setEnabled(gainEnabled);
        gainModeSpinner.setEnabled(autoGainEnabled);
    }

    protected void readAttributeSet(AttributeSet attrs) {
        // Only the indices handled below are read. Any other attribute is ignored, and its field
        // keeps its default of false or null.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SliderAdjustmentView);
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 3:
                    mBottomLineVisible = a.getBoolean(attr, false);
                    break;
                case 4:
                    mTopLineVisible = a.getBoolean(attr, false);
                    break;
                case 5:
                    mMirrorView = a.getBoolean(attr, false);
                    break;
                case 6:
                    mOnFocus = a.getBoolean(attr, false);
                    break;
                case 9:
                    mImageSrc = a.getResourceId(attr, 0);
                    break;
            }
        }
        a.recycle();
    }

    public void setup() {
        // The mirror flag picks one of two layouts, and both must provide the child ids looked up
        // below.
        if (!mMirrorView)
            root = inflate(getContext(), R.layout.view_input_gain_view, this);
        else
            root = inflate(getContext(), R.layout.view_input_gain_view_mirror, this);

        // Width fills the parent, and height is fixed at 80 dp, converted to pixels for the screen
        // density.
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.pixelsFromDP(getContext(), 80));
        setLayoutParams(marginLayoutParams);

        this.mIconImageView =  root.findViewById(R.id.imageView);
        this.gainSpinner =  root.findViewById(R.id.inputGainSpinner);
        this.gainModeSpinner =  root.findViewById(R.id.inputGainModeSpinner);
        mTopLineView =  root.findViewById(R.id.line_view_top);
        mBottomLineView =  root.findViewById(R.id.line_view_bottom);
        // Settings are not read in the layout editor preview, so the spinners keep their default
        // value type there.
        if (!isInEditMode()) {
            if (UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) {
                gainSpinner.setValueType(PropertySpinnerView.ValueType.INTEGER);
                gainModeSpinner.setValueType(PropertySpinnerView.ValueType.INTEGER);
            }
        }
        // This runs after the spinners are found, because the overridden setEnabled forwards to
        // them.
        setEnabled(false);
        if (mImageSrc != null) {
            mIconImageView.setImageResource(mImageSrc);
        } else {
            mIconImageView.setVisibility(GONE);
        }

        mTopLineView.setVisibility(mTopLineVisible ? VISIBLE : GONE);
        mBottomLineView.setVisibility(mBottomLineVisible ? VISIBLE : GONE);
    }

    public void showGainMode(boolean show)
    {
        gainModeSpinner.setVisibility(show ? VISIBLE : GONE);
    }
}
