package com.selvonix.ace8android.intergration;

import com.selvonix.ace8android.view.commonViews.CustomEditText;

/**
 * OnBackPressed interface for custom edit text
 */
public interface OnImeBackListener {

    /**
     * Launches after edit is closed
     * @param editText for the that has lost it's focus
     */
	void OnBack(CustomEditText editText);
}
