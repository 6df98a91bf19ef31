/*
 * RelativeLayout base class whose three constructors each take a LayoutInflater for the context
 * and then call setup(). setup is an empty hook for subclasses to override.
 */
package com.selvonix.ace8android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class ExtendedRelativeLayout extends RelativeLayout {

    /**
     * Assigned before setup() runs, so an override can already use it.
     */
    LayoutInflater mInflater;

    public ExtendedRelativeLayout(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        setup();
    }

    public ExtendedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        setup();
    }

    public ExtendedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        setup();
    }

    /**
     * Runs inside the superclass constructor, so an override sees its own class's field
     * initializers not yet applied.
     */
    public void setup() {
    }

}
