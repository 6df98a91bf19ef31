/*
 * Hides the soft keyboard when the user presses on a root view outside every listed target view,
 * then clears focus and resets the changing flag of adjustment elements. The constructor registers
 * the instance as the root's touch listener, so creating one is enough to wire it up. On each
 * press, the raw screen position is tested against each visible target's on-screen rectangle.
 * closeInput is public and static, so other code can close the keyboard directly.
 */
package com.selvonix.ace8android.view.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.selvonix.ace8android.intergration.AdjustmentElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputMethodCloser implements View.OnTouchListener {

	private static final Logger logger = LoggerFactory
			.getLogger(InputMethodCloser.class);
	/**
	 * A press inside any visible one of these views keeps the keyboard open.
	 */
	private final View[] mTargets;
	/**
	 * Reused for every target check, so no rectangle is allocated per touch.
	 */
	private final Rect mRect = new Rect();

	public InputMethodCloser(View root, View... views) {
		mTargets = views;
		root.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the initial press is tested; move and up events of the same gesture are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			boolean hide = true;
			for (View view : mTargets) {
				view.getGlobalVisibleRect(mRect);
				// Raw coordinates are screen-based, like getGlobalVisibleRect, so the test holds
				// wherever the root sits. Invisible or gone targets never block hiding.
				if (view.getVisibility() == View.VISIBLE && mRect.contains((int) event.getRawX(), (int) event.getRawY())) {
					hide = false;
				}
			}
			if (hide) {
				closeInput(v);
			}
		}
		// The event is left unconsumed so the root and its children still handle it normally.
		return false;
	}

	public static void closeInput(View view) {
		Context context = view.getContext();

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// The passed view's focus is cleared first if it is a focused ViewGroup; otherwise the
		// activity's focused view is cleared, so at most one of the two is used.
		tryToClearFocus(view, context);
        clearViewChanging(view);
	}

	private static void tryToClearFocus(View view, Context context) {
		// Try clear focus with active view
		if (view instanceof ViewGroup && view.hasFocus()) {
			logger.debug("Clearing focus of {}", view.toString());
			view.clearFocus();
		}
		// Or clear focus with current focus if activity is used
		else if (context instanceof AppCompatActivity) {
			View currentFocus = ((AppCompatActivity) context).getCurrentFocus();
			if (currentFocus != null) {
				logger.debug("Clearing focus of {}", currentFocus.toString());
				currentFocus.clearFocus();
			}
		}
	}
    private static void clearViewChanging(View view) {
        AdjustmentElement element = null;
        // Only views implementing AdjustmentElement are affected; for them the value stops
        // counting as being edited, so incoming updates may refresh them again.
        if (view instanceof AdjustmentElement) {
            element = (AdjustmentElement) view;
            element.setValueChanging(false);
        }
    }
}
