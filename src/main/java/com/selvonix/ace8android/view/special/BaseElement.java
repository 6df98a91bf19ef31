/*
 * Base for configurable path elements. Each constructor stores the context as a MainActivity and
 * inflates the layout named in the UI settings into this RelativeLayout. Which setting is used
 * depends on the interface the subclass implements, so subclasses find their child views already
 * present once super returns. The context must be a MainActivity, or the cast throws.
 */
package com.selvonix.ace8android.view.special;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.preference.UISettings;

public abstract class BaseElement extends RelativeLayout
{
    public BaseElement(Context context) {
        super(context);
        mainActivity = (MainActivity)context;
        setup();
    }

    public BaseElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity)context;
        setup();
    }

    public BaseElement(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainActivity = (MainActivity)context;
        setup();
    }

    public BaseElement(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mainActivity = (MainActivity)context;
        setup();
    }

    /**
     * Private, so subclasses reach it only through getMainActivity.
     */
    private MainActivity mainActivity = null;


    private void setup()
    {
        // Inflate the layout configured for this element's path type
        DeviceConfigurationDefinition.LayoutEx configEx = null;
        // Forward path is checked first, so a class implementing both interfaces gets the
        // forward-path layout; one implementing neither inflates nothing.
        if (this instanceof ForwardPathElement)
            configEx = UISettings.getSettings().getForwardPathLayoutEx();
        else if (this instanceof ReturnPathElement)
            configEx = UISettings.getSettings().getReturnPathLayoutEx();

        if (configEx != null)
        {
            int layoutId = getResources().getIdentifier(configEx.getViewEx(),
                    "layout", getContext().getPackageName());
            inflate(getContext(), layoutId, this);
        }
    }

    protected MainActivity getMainActivity()
    {
        return mainActivity;
    }
}
