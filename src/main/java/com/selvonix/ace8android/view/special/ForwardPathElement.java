/*
 * Contract for forward-path elements: back-press handling and fragment hooks, plus adjustment
 * mode, opening settings and a common control offset.
 */
package com.selvonix.ace8android.view.special;

import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public interface ForwardPathElement extends OnBackPressedExtra, FragmentElement
{
    void setAdjustmentMode(ValueIndexedEnum value);

    void openSettings();

    int getCommonControlOffset();

}
