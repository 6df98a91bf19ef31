package com.selvonix.ace8android.utilities;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Layout helpers for views built or rearranged in code.
 */
public final class ViewHelper {

	/**
	 * Horizontal placement of a view in its parent.
	 */
	public enum Align {
		LEFT, RIGHT, CENTER_HORIZONTAL
	}

	private ViewHelper() {
	}

	public static int pixelsFromDP(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * Makes the root take the focus first, so that no text field in it opens the keyboard when the
	 * screen is shown.
	 */
	public static void setupFocusHack(View root) {
		root.setFocusable(true);
		root.setFocusableInTouchMode(true);
		if (root instanceof ViewGroup) {
			((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		}
		root.requestFocus();
	}

	/**
	 * Sets the layout weight of a view in a LinearLayout.
	 */
	public static void setWeight(View view, float weight) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.weight = weight;
		view.setLayoutParams(params);
	}

	/**
	 * Places the view at the left, the right or the horizontal centre of its parent.
	 */
	public static void setAlignment(View view, Align align) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;
			relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relativeParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			relativeParams.addRule(align == Align.LEFT ? RelativeLayout.ALIGN_PARENT_LEFT
					: align == Align.RIGHT ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
		} else {
			int gravity = align == Align.LEFT ? Gravity.LEFT
					: align == Align.RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
			if (params instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) params).gravity = gravity;
			} else if (params instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams) params).gravity = gravity;
			}
		}
		view.setLayoutParams(params);
	}
}
