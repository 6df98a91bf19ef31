/*
 * After the base resume logic, updates the main activity's action icon for this fragment's class.
 */
package com.selvonix.ace8android.fragment;

public class BaseNavigationFragment extends BaseFragment {
    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setActionIcon(this.getClass());
    }
}
