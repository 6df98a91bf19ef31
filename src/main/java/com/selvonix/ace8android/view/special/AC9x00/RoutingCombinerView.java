/*
 * Draws a routing-combiner graphic whose child lines are switched between four arrangements by
 * toggling visibility and RelativeLayout rules. Each constructor that receives attributes first
 * reads the combine mode from them. setup then inflates the combiner layout, caches the child
 * views and applies that mode through setMode. The one-argument constructor skips the attributes,
 * so it always starts in Double. Each show method explicitly sets every rule and margin it
 * changes, so the public show methods can be called in any order after construction.
 */
package com.selvonix.ace8android.view.special.AC9x00;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.R;

public class RoutingCombinerView extends LinearLayout {

    /**
     * getMode maps an integer to a constant by its ordinal, so reordering these constants changes
     * which mode each stored integer selects.
     */
    public enum CombineMode {
        Single,
        Double,
        DoubleCombined,
        DoubleCombinedUncentered;

        /**
         * Indexes values() directly, so 0 gives Single and 2 gives DoubleCombined. A negative
         * value or one above 3 throws ArrayIndexOutOfBoundsException instead of falling back to a
         * default.
         */
        public static CombineMode getMode(int mode) {
            return CombineMode.values()[mode];
        }
    }

    private View   rightCombiner;
    private View   leftCombiner;
    private View   centerLine1;
    private View   centerLine2;
    private View   centerLine1Container;
    private View   centerLine2Container;
    private View   leftCenter;
    private View   rightCenter;

    /**
     * This default holds when no attribute sets the mode. Only setup reads the field, so later
     * setMode calls leave it unchanged.
     */
    private CombineMode combineMode = CombineMode.Double;


    public RoutingCombinerView(Context context) {
        super(context);
        setup();
    }

    public RoutingCombinerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributeSet(attrs);
        setup();
    }

    public RoutingCombinerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributeSet(attrs);
        setup();
    }

    /**
     * Must run before setup, because setup applies whatever combineMode holds at that moment. The
     * TypedArray is recycled after the loop so it goes back to the shared pool.
     */
    protected void readAttributeSet(AttributeSet attrs) {

        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.RoutingCombinerView);

        final int N = a.getIndexCount();
        // getIndex yields positions within the RoutingCombinerView styleable array, so index 0 is
        // its first attribute, the combine mode. Attributes not set in XML are not visited, which
        // leaves the Double default in place.
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                // combine mode attribute
                case 0:
                    int mode = a.getInt(attr, CombineMode.Double.ordinal());
                    combineMode = CombineMode.getMode(mode);
                    break;
            }
        }
        a.recycle();
    }

    private void setup() {

        // Attaches the combiner layout as children of this view. Every findViewById below depends
        // on it, and setMode would hit null views if it ran first.
        inflate(getContext(), R.layout.view_combiner, this);

        rightCombiner = findViewById(R.id.rightCombiner);
        leftCombiner = findViewById(R.id.leftCombiner);
        centerLine1 = findViewById(R.id.centerLine1);
        centerLine2 = findViewById(R.id.centerLine2);
        centerLine1Container = findViewById(R.id.centerLine1Container);
        centerLine2Container = findViewById(R.id.centerLine2Container);
        leftCenter = findViewById(R.id.leftCenter);
        rightCenter = findViewById(R.id.rightCenter);

        setMode(combineMode);
    }

    /**
     * Dispatches to one of the show methods without storing the mode. Each show method casts a
     * child's layout params to RelativeLayout.LayoutParams, so those children must sit in
     * RelativeLayout parents in the inflated layout.
     */
    public void setMode(CombineMode combineMode) {

        switch (combineMode) {
            case Single:
                showSingle();
                break;
            case Double:
                showDouble();
                break;
            case DoubleCombined:
                showDoubleCombined();
                break;
            case DoubleCombinedUncentered:
                showDoubleCombinedUncentered();
                break;
        }
    }

    public void showDouble() {
        leftCombiner.setVisibility(GONE);
        rightCombiner.setVisibility(GONE);

        centerLine1Container.setVisibility(VISIBLE);
        // Edits the existing params in place. Passing them back through setLayoutParams below
        // makes the view request a new layout pass for the changed rule.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerLine1.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lp.leftMargin = 0;

        centerLine1.setLayoutParams(lp);

        centerLine2Container.setVisibility(VISIBLE);
    }

    public void showSingle() {
        leftCombiner.setVisibility(GONE);
        rightCombiner.setVisibility(GONE);

        centerLine1Container.setVisibility(VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerLine1.getLayoutParams();
        // A subject of 0 clears the centering rule, so the line falls back to the left edge,
        // offset by the margin set next.
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.adjustment_icon_line_margin);

        centerLine1.setLayoutParams(lp);

        centerLine2Container.setVisibility(GONE);
    }

    public void showDoubleCombined() {
        leftCombiner.setVisibility(VISIBLE);
        rightCombiner.setVisibility(VISIBLE);

        // Both center lines are hidden here, so the combined arrangement is drawn only by the left
        // and right combiners and their inner center views.
        centerLine1Container.setVisibility(GONE);
        centerLine2Container.setVisibility(GONE);

        RelativeLayout.LayoutParams leftCenterLp = (RelativeLayout.LayoutParams) leftCenter.getLayoutParams();
        leftCenterLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        leftCenterLp.leftMargin = 0;

        leftCenter.setLayoutParams(leftCenterLp);

        RelativeLayout.LayoutParams rightCenterLp = (RelativeLayout.LayoutParams) rightCenter.getLayoutParams();
        rightCenterLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // showDoubleCombinedUncentered sets right alignment. Clearing it here stops the right view
        // from keeping its right-edge pin alongside the centering rule.
        rightCenterLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        rightCenterLp.rightMargin = 0;

        rightCenter.setLayoutParams(rightCenterLp);
    }

    public void showDoubleCombinedUncentered() {
        leftCombiner.setVisibility(VISIBLE);
        rightCombiner.setVisibility(VISIBLE);

        centerLine1Container.setVisibility(GONE);
        centerLine2Container.setVisibility(GONE);

        RelativeLayout.LayoutParams leftCenterLp = (RelativeLayout.LayoutParams) leftCenter.getLayoutParams();
        // Mirrors showDoubleCombined. The left view loses centering and sits at the left edge plus
        // the margin, and the right view is pinned to the right edge with the same margin.
        leftCenterLp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        leftCenterLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.adjustment_icon_line_margin);

        leftCenter.setLayoutParams(leftCenterLp);

        RelativeLayout.LayoutParams rightCenterLp = (RelativeLayout.LayoutParams) rightCenter.getLayoutParams();
        rightCenterLp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        rightCenterLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rightCenterLp.rightMargin = getResources().getDimensionPixelSize(R.dimen.adjustment_icon_line_margin);

        rightCenter.setLayoutParams(rightCenterLp);
    }
}
