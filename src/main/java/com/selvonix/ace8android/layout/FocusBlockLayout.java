package com.selvonix.ace8android.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.selvonix.ace8android.R;

/**
 * FocusBlockLayout is a ViewGroup that shows only curently focused child. 
 * If no child is focused, then all children are shown.
 * 
 */
@RemoteViews.RemoteView
public class FocusBlockLayout extends ViewGroup
{
    /**
     * Packs Gravity.START | Gravity.TOP, so children without a layout_gravity attribute are placed
     * from the left edge.
     */
    private static final int GRAVITY = 8388659;

    private View focusedChild;

    private final Rect tmpContainerRect = new Rect();
    private final Rect tmpChildRect = new Rect();

    /**
     * Creates a new block layout with default measure.
     * 
     * @param context the application environment
     */
    public FocusBlockLayout(Context context)
    {
        super(context);
    }

    /**
     * Creates a new block layout.
     * 
     * @param context the application environment
     * @param attrs a collection of attributes
     * @param defStyleAttr The default style to apply to this view. If 0, no style
     *  will be applied (beyond what is included in the theme). This may either be
     *  an attribute resource, whose value will be retrieved from the current
     *  theme, or an explicit style resource.
     */
    public FocusBlockLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates a new block layout.
     * 
     * @param context the application environment
     * @param attrs a collection of attributes
     */
    public FocusBlockLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Measures the current view with respect to the current focus.
     * If there is focused child, then only it is measured and the other
     * children are hidden. Otherwise all children are measured.
     * 
     * @param widthMeasureSpec the requirements for the width
     * @param heightMeasureSpec the requirements for the height
     * 
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = 0;
        int maxHeight = 0;
        int childState = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            // With no focused child every child is measured and shown; otherwise only the focused
            // child is measured and all others are set to GONE, which is what hides them.
            if (focusedChild == null || focusedChild == child)
            {
                child.setVisibility(VISIBLE);

                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Adds this child's width with margins to the total, so the width is the sum of
                // the children placed side by side.
                maxWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                maxHeight = Math.max(maxHeight,
                        child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
            else
            {
                // Hide view for measurement
                child.setVisibility(GONE);
            }
        }

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // Shifting the combined state moves the child's height flags into the height slot that
        // resolveSizeAndState expects.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Layouts all visible children of the view.
     * </p> Children with right gravity are placed from the right edge,
     * others from the left edge.
     * 
     * @param changed flag to signal if the view is being layouted for the first time
     * @param l the left position in pixels
     * @param t the top position in pixels
     * @param r the right position in pixels
     * @param b the bottom position in pixels
     */
    @SuppressWarnings("checkstyle:magicnumber")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int count = getChildCount();

        int leftPos = getPaddingLeft();
        // Subtracting l makes the right limit local to this view, matching leftPos.
        int rightPos = r - l - getPaddingRight();

        final int parentTop = getPaddingTop();
        // Subtracting t makes the bottom limit local to this view, as for rightPos.
        final int parentBottom = b - t - getPaddingBottom();

        tmpContainerRect.left = leftPos;
        tmpContainerRect.right = rightPos;

        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();

                // Any horizontal gravity other than RIGHT, including START and LEFT, packs the
                // child from the left edge.
                if ((lp.layout_gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT)
                {
                    tmpChildRect.left = leftPos + lp.leftMargin;
                    tmpChildRect.right = tmpChildRect.left + width;
                    leftPos = tmpChildRect.right + lp.rightMargin;
                    // A child that overflows is collapsed to zero width at r, but leftPos still
                    // advances past it, so later left-packed children are also pushed out.
                    if (rightPos < tmpChildRect.right)
                    {
                        // Child does not fit, collapse it
                        tmpChildRect.left = r;
                        tmpChildRect.right = r;
                    }
                }
                else
                {
                    tmpChildRect.left = rightPos - width - lp.rightMargin;
                    // A right-packed child keeps its measured width.
                    tmpChildRect.right = tmpChildRect.left + width;
                    rightPos = tmpChildRect.left - lp.leftMargin;
                    // A right-packed child that reaches into the area already used by left-packed
                    // children is collapsed so the two never overlap.
                    if (leftPos > tmpChildRect.left)
                    {
                        // Child overlaps the left placed children, collapse it
                        tmpChildRect.left = r;
                        tmpChildRect.right = r;
                    }
                }

                tmpContainerRect.top = parentTop + lp.topMargin;
                tmpContainerRect.bottom = parentBottom - lp.bottomMargin;

                // Collapse child edges that are outside the container
                if (tmpChildRect.left > tmpContainerRect.right)
                {
                    tmpChildRect.left = r;
                }
                if (tmpChildRect.right > tmpContainerRect.right)
                {
                    tmpChildRect.right = r;
                }
                // Limit the bottom edge to the child height
                if (tmpContainerRect.bottom - tmpContainerRect.top > height)
                {
                    tmpContainerRect.bottom = tmpContainerRect.top + height;
                }

                tmpChildRect.top = tmpContainerRect.top;
                tmpChildRect.bottom = tmpContainerRect.bottom;
                child.layout(tmpChildRect.left, tmpChildRect.top, tmpChildRect.right, tmpChildRect.bottom);
            }
        }


    }

    /**
     * Sets the focused child by giver position.
     * 
     * @param position New focused position of the child view
     * @return true is focused child was changed, otherwise false
     */
    @SuppressWarnings("checkstyle:innerassignment")
    public boolean setFocusedChildByPosition(int position)
    {
        // -1 clears focus only if a child is focused; with nothing focused it falls through, and
        // -1 < count, so getChildAt(-1) is called and its null result is compared with the null
        // focus.
        if (position == -1 && focusedChild != null)
        { // no focused child
            focusedChild = null;
            // Focus is taken back by this view so that no child keeps it after the focus is
            // cleared.
            this.requestFocus();
            this.requestLayout();
            return true;
        }
        else if (position < this.getChildCount())
        {
            View requestedView = this.getChildAt(position);
            if (focusedChild != requestedView)
            {
                focusedChild = requestedView;
                this.requestLayout();
                return true;
            }
        }
        return false;
    }

    /*
     * Overrides the default view's requestChildFocus to make the child requesting focus the focused child
     * (non-Javadoc)
     * @see android.view.ViewGroup#requestChildFocus(android.view.View, android.view.View)
     */
    @Override
    public void requestChildFocus(View child, View focused)
    {
        // Each focus request from a descendant makes its direct child the only visible one, and
        // the next layout pass then hides the siblings.
        if (child != null && focusedChild != child)
        {
            focusedChild = child;
            this.requestLayout();
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        // Only this class's LayoutParams pass, because onMeasure and onLayout cast to them without
        // checking.
        return p instanceof FocusBlockLayout.LayoutParams;
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        return false;
    }

    /**
     * Per-child layout information associated with FocusBlockLayout.
     */
    public static class LayoutParams extends MarginLayoutParams
    {
        /**
         * Gravity for the view associated with these LayoutParams.
         *
         * @see android.view.Gravity
         */
        public int layout_gravity = GRAVITY;

        /**
         * Creates a new set of layout parameters with the specified width
         * and height.
         *
         * @param width the width, either {@link #WRAP_CONTENT},
         *        {@link #MATCH_PARENT}, or a fixed size in pixels
         * @param height the height, either {@link #WRAP_CONTENT},
         *        {@link #MATCH_PARENT}, or a fixed size in pixels
         */
        public LayoutParams(int width, int height)
        {
            super(width, height);
        }

        /**
         * Copy constructor. Clones the width and height values of the source.
         *
         * @param source The layout params to copy from.
         */
        public LayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
        }

        /**
         * Creates a new set of layout parameters. The values are extracted from
         * the supplied attributes set and context.
         *
         * @param c the application environment
         * @param attrs the set of attributes from which to extract the layout
         *              parameters' values
         */
        @SuppressWarnings("checkstyle:magicnumber")
        public LayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FocusBlockLayout);
            // Index 0 is the first attribute of the FocusBlockLayout styleable; when it is
            // missing, the default gravity is used.
            layout_gravity = a.getInt(0, GRAVITY);

            // The TypedArray must be recycled after reading its values.
            a.recycle();
        }
    }
}
