/*
 * Draws a routing path directly on the canvas instead of toggling child views. SEPARATE draws one
 * vertical line, and COMBINED draws a shape joining short stubs at the top and bottom to the far
 * side. onSizeChanged computes the drawing rectangle from the size, padding, alignMode and
 * rightToLeft. onDraw builds a 4dp paint and asks getLines for the segment endpoints of the
 * current mode. The setters store their value and invalidate only on change, and the two that
 * affect the bounds recompute them first.
 */
package com.selvonix.ace8android.view.routingViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.RoutingMode2;
import com.selvonix.ace8android.utilities.ViewHelper;

public class RoutingView extends View 
{
	/**
	 * The alignMode attribute's integer is used as an ordinal into values(), so 0 means PADDING
	 * and 1 means CENTER.
	 */
	public enum AlignMode { 
		PADDING,
		CENTER 
	}
	
	/**
	 * Holds a RoutingMode2 code. Only codes that resolve to SEPARATE or COMBINED draw anything.
	 */
	private int mode = 0;
	/**
	 * The drawing rectangle, rebuilt by onSizeChanged and copied in getLines.
	 */
	private RectF bounds;
	private AlignMode alignMode;
	private boolean rightToLeft;
	
	public RoutingView(Context context) {
		super(context);
	}

	public RoutingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0, 0);
	}

	public RoutingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle, 0);
	}

	public RoutingView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		readAttributes(context, attrs, defStyle, defStyleRes);
	}
	
	private void readAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs,  R.styleable.RoutingView, 
																				defStyle, defStyleRes);
        // The finally block recycles the array even if the ordinal lookup throws.
        try {
        	
            final int alignModeIndex = styledAttributes.getInt(R.styleable.RoutingView_alignMode, 
            														AlignMode.PADDING.ordinal());
            
            alignMode = AlignMode.values()[alignModeIndex];
            rightToLeft = styledAttributes.getBoolean(R.styleable.RoutingView_rightToLeft, false);
            
        } finally {
            styledAttributes.recycle();
        }
    }


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// This is the same 4dp width that onSizeChanged uses when it computes the right-to-left
		// bounds.
		int strokeWidth = ViewHelper.pixelsFromDP(getContext(), 4);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(getResources().getColor(R.color.path_line));
		
		if (!isInEditMode()) {
			// get lines according to the current routing mode
			float[] lines = getLines(strokeWidth, mode);
			
			// drawing lines if not null 	
			if (lines != null) {
				canvas.drawLines(lines, paint);
			}
			
		} else {		// for design mode we set the inital view configuration		
	
			// The layout editor preview always draws COMBINED, whatever the current mode is.
			canvas.drawLines(getLines(strokeWidth, RoutingMode2.COMBINED.ordinal()), paint);
		}
	}
	
	private float[] getLines(int strokeWith, int routingModeCode) {
		RoutingMode2 routingMode;
		// thickness of lines is dependent on strokeWith
		float halfStrokeWith = strokeWith * 0.5f;
		// making a local copy of bounds
		RectF rectF = new RectF(bounds);
			
		// finding correct sub-view and set boundaries accordingly
		if (alignMode == AlignMode.CENTER) {
			// CENTER narrows the rectangle so it starts half a stroke before the centre, or, right
			// to left, ends half a stroke after it. Example: bounds 0..100 with stroke 4 give left
			// 48, so a SEPARATE line lands at x 50.
			if (!rightToLeft) 	rectF.left = rectF.centerX() - halfStrokeWith;
			else				rectF.right = rectF.centerX() + halfStrokeWith;
		}
					
		routingMode = RoutingMode2.getRoutingMode(routingModeCode);
		
		// splitting into two different cases depending on combined or separate mode.
		if (routingMode != null) {
		
			switch (routingMode) {
		
				case SEPARATE:
					
					// Lines sit half a stroke in from the edge, so the full stroke width stays
					// inside the rectangle.
					if (!rightToLeft) 	return new float[] {
														rectF.left + halfStrokeWith, rectF.top, 
														rectF.left + halfStrokeWith, rectF.bottom
														};
					else				return new float[] { 
														rectF.right - halfStrokeWith, rectF.top, 
														rectF.right - halfStrokeWith, rectF.bottom
														};					
					
				case COMBINED:
					
					// Ten points form five segments: a stub down from the top, a diagonal to the
					// far edge, a diagonal back from lower on that edge, a stub up from the
					// bottom, and a short segment on the far edge. Example: top 0 and height 80
					// give stubs over 0..16 and 64..80 and a far-edge segment over 32..48. Each
					// diagonal meets its stub half a stroke inside it, so the joints overlap.
					if (!rightToLeft) 	return new float[] {
														rectF.left + halfStrokeWith, rectF.top,  
														rectF.left + halfStrokeWith, rectF.top + rectF.height()/5,
														rectF.left + halfStrokeWith, rectF.top + rectF.height()/5 - halfStrokeWith,
														rectF.right, rectF.centerY() - rectF.height()/10,
														rectF.right, rectF.centerY() + rectF.height()/10,
														rectF.left + halfStrokeWith, rectF.bottom - rectF.height()/5 + halfStrokeWith ,
														rectF.left + halfStrokeWith, rectF.bottom,
														rectF.left + halfStrokeWith, rectF.bottom - rectF.height()/5,
														rectF.right, rectF.centerY() - rectF.height()/10,
														rectF.right, rectF.centerY() + rectF.height()/10,
														};
											
					else 				return new float[] {
														rectF.right -halfStrokeWith, rectF.top,  
														rectF.right -halfStrokeWith, rectF.top + rectF.height()/5,
														rectF.right -halfStrokeWith, rectF.top + rectF.height()/5 -halfStrokeWith,
														rectF.left, rectF.centerY() - rectF.height()/10,
														rectF.left, rectF.centerY() + rectF.height()/10,
														rectF.right -halfStrokeWith, rectF.bottom - rectF.height()/5 +halfStrokeWith ,
														rectF.right -halfStrokeWith, rectF.bottom,
														rectF.right -halfStrokeWith, rectF.bottom - rectF.height()/5,
														rectF.left, rectF.centerY() - rectF.height()/10,
														rectF.left, rectF.centerY() + rectF.height()/10
														};
				default:
					return null;
			}
		}
		return null;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// bounds of view 
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		
		final int strokeWith = ViewHelper.pixelsFromDP(getContext(), 4);
		
		// bounds depend on alignmode
		if (alignMode == AlignMode.PADDING) {
			if (rightToLeft) {
				int subtractFromRight = 0;
				int addToRight = 0;
				
				// Right to left, each padding plus one stroke is measured from the opposite edge.
				// Example: width 100, stroke 4 and paddingLeft 60 give a right bound of 64;
				// paddingRight 60 gives a left bound of 36. A zero padding leaves that side at the
				// view's edge.
				if (getPaddingLeft() != 0) subtractFromRight = w - getPaddingLeft() - strokeWith;
				if (getPaddingRight() != 0) addToRight = w - getPaddingRight() - strokeWith;
				
				bounds = new RectF(0 + addToRight, 0 + paddingTop, w - subtractFromRight, h - paddingBottom);
			} else {
				bounds = new RectF(0 + paddingLeft, 0 + paddingTop, w - paddingRight, h - paddingBottom);
			}
		} else {		
			// CENTER ignores the padding and uses the whole view.
			bounds = new RectF(0, 0, w, h);
		}
	}
	
	/**
	 * Sets current mode for the routing view, accepts RoutingMode2 codes
	 * (COMBINED or SEPARATE) and invalidates the view if it has changed.
	 * @param mode New mode.
	 */
	public void setMode(int mode) {
		// checking for right value
		boolean changed = this.mode != mode;
		
		this.mode = mode;
		
		// if old mode not same as new mode, invalidate is called 
		if (changed) {
			invalidate();	
		}
	}
	
	public int getMode() {
		return mode;
	}
	/**
	 * Sets alignment mode (centered or padding) and invalidates view if alignMode has changed.
	 * @param alignMode new align mode
	 */
	public void setAlignMode(AlignMode alignMode) {
		boolean changed = this.alignMode != alignMode;
		this.alignMode = alignMode;
		
		if (changed) {
			// bounds depends on alignMode, so it is rebuilt from the current size before the
			// redraw.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			invalidate();
		}
	}
	
	public AlignMode getAlignMode() {
		return alignMode;
	}
	/**
	 * Sets direction of rightToLeft value and invalidates the view if it has changed.
	 * @param rightToLeft new rightToleft value
	 */
	public void setRightToLeft(boolean rightToLeft) {
		boolean changed = this.rightToLeft != rightToLeft;
		this.rightToLeft = rightToLeft;
		
		if (changed) {
			// The bounds are rebuilt here too, because rightToLeft changes how the padding bounds
			// are computed.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			invalidate();
		}
	}
	
	public boolean getRightToLeft() {
		return rightToLeft;
	}
}
