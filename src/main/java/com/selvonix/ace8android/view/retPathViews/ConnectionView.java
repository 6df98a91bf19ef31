/*
 * Draws connector lines between a middle anchor and left and right anchors, and changes which
 * lines show and how they are aligned according to a focus state. setFocus stores the state and
 * runs one of three routines; those routines read mMidConnectorAlign and mCenterWhenUnfocused,
 * which setMidConnectorAlign and setCenterWhenUnfocused set. setMidConnectorAlign does not rerun
 * the focus routine, so it should come before the setFocus call that is meant to use it.
 * setCenterWhenUnfocused reapplies the stored focus state itself.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.R;

public class ConnectionView extends RelativeLayout {

	/**
	 * Align places the middle top line. LEFT also changes how the left line is anchored and hides
	 * the left connector on right focus.
	 */
	public enum Align { RIGHT, LEFT, CENTER }
	public enum FocusState { RIGHT, LEFT, NO_FOCUS }
	/**
	 * Kept so setCenterWhenUnfocused can reapply the current state. No rules are applied from it
	 * until setFocus is called.
	 */
	private FocusState focusState = FocusState.NO_FOCUS; 
	private ConnectionView.Align mMidConnectorAlign = ConnectionView.Align.CENTER;
	private boolean mCenterWhenUnfocused = true;
	private View mRightLine;
	private View mLeftLine;
	private View mMiddleTopLine;
	private View mBottomLeftLine;
	private View mBottomRightLine;
	private View mMiddleAnchor;
	private View mRightAnchor;
	private View mLeftAnchor;
	private View mLeftConnector;

	public ConnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		// The layout is inflated into this view. The casts to RelativeLayout.LayoutParams in the
		// other methods require each child found below to have a RelativeLayout parent.
		inflate(getContext(), R.layout.view_connectionview, this);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mMiddleAnchor = findViewById(R.id.middleAnchor);
		mLeftAnchor = findViewById(R.id.leftAnchor);
		mRightAnchor = findViewById(R.id.rightAnchor);

		mMiddleTopLine = findViewById(R.id.middleTopLine);
		mRightLine = findViewById(R.id.middleRightLine);
		mLeftLine = findViewById(R.id.middleLeftLine);
		mBottomRightLine = findViewById(R.id.bottomRightLine);
		mBottomLeftLine = findViewById(R.id.bottomLeftLine);
		mLeftConnector = findViewById(R.id.leftConnector);

	}

	/**
	 * A null argument throws NullPointerException at the switch.
	 */
	public void setFocus(FocusState focus) {
		focusState = focus;

		switch(focusState) {
		case RIGHT:
			setFocusRight();
			break;
		case LEFT:
			setFocusLeft();
			break;
		case NO_FOCUS:
			disableFocus();
			break;
		}

	}

	/**
	 * Only removes rules and hides a line. Lines hidden by an earlier RIGHT focus stay hidden
	 * until disableFocus makes them visible again.
	 */
	private void setFocusLeft() {

		if (mCenterWhenUnfocused) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftAnchor.getLayoutParams();
			// Passing 0 removes the CENTER_HORIZONTAL rule, so the anchor falls back to its other
			// layout rules.
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			mLeftAnchor.setLayoutParams(params);
			params = (RelativeLayout.LayoutParams) mBottomLeftLine.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			mBottomLeftLine.setLayoutParams(params);
		}
		mBottomRightLine.setVisibility(View.GONE);
	}

	/**
	 * With centering on, the left anchor and bottom-left line leave the centre and both right-side
	 * lines are hidden. With centering off, only the left line's ALIGN_LEFT is dropped and the
	 * bottom-left line is hidden.
	 */
	private void setFocusRight() {

		if(mCenterWhenUnfocused) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftAnchor.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			mLeftAnchor.setLayoutParams(params);
			params = (RelativeLayout.LayoutParams) mBottomLeftLine.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			mBottomLeftLine.setLayoutParams(params);
			params = (RelativeLayout.LayoutParams) mLeftLine.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_LEFT, 0);
			if(mMidConnectorAlign == ConnectionView.Align.LEFT) {
				// For LEFT alignment the left line is pinned by its right edge to the bottom-left
				// line instead of by its left edge.
				params.addRule(RelativeLayout.ALIGN_RIGHT, mBottomLeftLine.getId());
			}
			mLeftLine.setLayoutParams(params);
			mRightLine.setVisibility(View.GONE);
			mBottomRightLine.setVisibility(View.GONE);
		}

		else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftLine.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_LEFT, 0);
			mLeftLine.setLayoutParams(params);			
			mBottomLeftLine.setVisibility(View.GONE);
		}
		
		if(mMidConnectorAlign == ConnectionView.Align.LEFT) {
			mLeftConnector.setVisibility(View.GONE);
		}
	}

	private void disableFocus() {
		// 0 removes the centering rules below and RelativeLayout.TRUE adds them, so the same calls
		// serve both settings of mCenterWhenUnfocused.
		int centerRuleTrue = 0;
		if (mCenterWhenUnfocused) {
			centerRuleTrue = RelativeLayout.TRUE;
		} 
		// Restores the lines that setFocusLeft and setFocusRight hide.
		mRightLine.setVisibility(View.VISIBLE);
		mBottomRightLine.setVisibility(View.VISIBLE);
		mLeftLine.setVisibility(View.VISIBLE);
		mBottomLeftLine.setVisibility(View.VISIBLE);
		if(mMidConnectorAlign == ConnectionView.Align.LEFT) {
			mLeftConnector.setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftAnchor.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, centerRuleTrue);
		mLeftAnchor.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) mBottomLeftLine.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, centerRuleTrue);
		mBottomLeftLine.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) mRightAnchor.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, centerRuleTrue);
		mRightAnchor.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) mBottomRightLine.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, centerRuleTrue);
		mBottomRightLine.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) mLeftLine.getLayoutParams();
		// Anchors the left line's left edge to the bottom-left line again, after setFocusRight
		// dropped that rule.
		params.addRule(RelativeLayout.ALIGN_LEFT, mBottomLeftLine.getId());
		if(mMidConnectorAlign == ConnectionView.Align.LEFT) {
			// Clears LEFT_OF and ALIGN_RIGHT on the left line so they do not conflict with ALIGN_LEFT
			// when the mid connector is left-aligned.
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		}
		mLeftLine.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) mRightLine.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_RIGHT, mBottomRightLine.getId());
		mRightLine.setLayoutParams(params);

	}

	public void setMidConnectorAlign(ConnectionView.Align position) {
		mMidConnectorAlign = position;
		// Only RIGHT pins the top line to the parent's right edge. LEFT and CENTER both end with
		// neither rule, so they differ only in the focus routines.
		int align = 0;
		if(position == ConnectionView.Align.RIGHT) {
			align = RelativeLayout.TRUE;
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMiddleTopLine.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align);
		mMiddleTopLine.setLayoutParams(params);
	}

	public void setCenterWhenUnfocused(boolean value) {
		mCenterWhenUnfocused = value;

		// The value is inverted: when centering while unfocused, the bottom-right line is not
		// pinned to the parent's right edge.
		int align = RelativeLayout.TRUE;
		if (mCenterWhenUnfocused) {
			align = 0;
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomRightLine.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align);
		// Reapplies the stored focus so the new centering flag takes effect on the lines.
		setFocus(focusState);
	}

}
