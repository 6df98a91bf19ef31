/*
 * Adds a saveValue action to CommunicatingElement, which ResetCountersButton implements.
 */
package com.selvonix.ace8android.view;

import com.selvonix.ace8android.intergration.CommunicatingElement;

public interface ResetCountersElement extends CommunicatingElement {
    void saveValue();
}
