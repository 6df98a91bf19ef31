/*
 * Contract for return-path elements: back-press handling and fragment hooks, plus opening settings
 * and two calls that each take a user data map.
 */
package com.selvonix.ace8android.view.special;

import com.selvonix.ace8android.intergration.OnBackPressedExtra;

import java.util.Map;

public interface ReturnPathElement extends OnBackPressedExtra, FragmentElement
{
    void openSettings();

    void setResponseReceived(Map<String, Object> userData);

    void getResponseReceived(Map<String, Object> userData);
}
