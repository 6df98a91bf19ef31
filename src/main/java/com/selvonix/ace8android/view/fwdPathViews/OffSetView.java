/*
 * Builds a vertical, full-size panel that holds gain and slope offset adjusters and a routing
 * button fixed in its offset-connection state. The constructor reads the focus and mirror
 * attributes. Setup then inflates the layout, styles the container and looks up the children.
 * showPathLineExtension can later toggle an extra path line.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.view.fwdPathViews.offsetViews.OffsetAdjustmentView;
import com.selvonix.ace8android.view.routingViews.FwdPathRoutingView;

public class OffSetView extends LinearLayout {

    private boolean mOnFocus = false;
    private boolean mMirrorView = false;
    private OffsetAdjustmentView offsetSlope;
    private OffsetAdjustmentView offsetGain;
    private View root;

    public OffSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    private void readAttributeSet(AttributeSet attrs)
    {
        // Index 1 fills mOnFocus and index 0 fills mMirrorView. Other indices are ignored, and
        // both flags default to false.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ForwardPathControlView);
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1:
                    mOnFocus = a.getBoolean(attr, false);
                    break;
                case 0:
                    mMirrorView = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();

    }
    private void setup() {
        root = inflate(getContext(), R.layout.view_offsetview, this);
        setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setBackgroundResource(R.color.fragment_background);
        ((FwdPathRoutingView) root.findViewById(R.id.routingImageBtn)).setState(FwdPathRoutingView.StaticState.OFFSET_CONNECTION.ordinal());

        setupViews();
    }


    private void setupViews() {

        offsetGain         = root.findViewById(R.id.adjustment_gain);
        offsetSlope        = root.findViewById(R.id.adjustment_slope);
    }

    public void showPathLineExtension(boolean show) {
        // The line view is looked up on every call instead of being cached.
        root.findViewById(R.id.path_line_ex).setVisibility(show ? VISIBLE : GONE);
    }
}
