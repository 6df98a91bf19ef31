/*
 * Shows or hides the laser-mode view once, at construction, based on the station driver's
 * generation read from the main activity's system configuration. After that, every interface
 * callback leaves the display unchanged, getViewGroups returns null, and both exit checks return
 * false, so the element never holds up leaving.
 */
package com.selvonix.ace8android.view.special.E8;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.view.special.BaseElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.List;
import java.util.Map;

public class ReturnPath extends BaseElement implements ReturnPathElement {

    public ReturnPath(Context context) {
        super(context);
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setup();
    }

    /**
     * Every constructor runs this after the super constructor. If either the laser-mode view or
     * the system config is absent, the view keeps whatever visibility the layout gave it.
     */
    private void setup() {
        View laserMode = findViewById(R.id.laserMode);
        if (laserMode != null) {
            Map<String, Object> config = getMainActivity().getSysConfig();
            if (config != null) {
                Driver driver = DriverHelper.STATION.getDriverEnum(config);
                // Integer.equals is false for a null or non-Integer generation, so only a
                // generation of exactly 1 hides the view. For example, generation 2 or null leaves
                // it visible.
                laserMode.setVisibility(Integer.valueOf(1).equals(driver.getGeneration()) ? View.GONE : View.VISIBLE);
            }
        }
    }


    @Override
    public void getResponseReceived(Map<String, Object> response) {
    }

    @Override
    public void openSettings() {
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        return null;
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public void setResponseReceived(Map<String, Object> response) {

    }

    @Override
    public void onResume() {
    }
}
