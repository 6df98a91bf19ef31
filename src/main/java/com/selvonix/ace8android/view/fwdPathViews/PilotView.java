/*
 * Inflates a vertical list of three property text views for the high main, high reserve and low
 * pilot values, and joins message exchange as a CommunicatingElement.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.tsemp.message.EMSMessage;

public class PilotView extends LinearLayout implements CommunicatingElement {

    private PropertyTextView mHighMainView;
    private PropertyTextView mHighReserveView;
    private PropertyTextView mLowMainView;

    public PilotView(Context context)
    {
        super(context);
        setup();
    }
    public PilotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    private void setup()
    {

        inflate(getContext(), R.layout.view_pilots, this);
        setOrientation(LinearLayout.VERTICAL);

        // The children can only be found after inflate has attached the layout to this view.
        mHighMainView = findViewById(R.id.high_main_view);
        mHighReserveView = findViewById(R.id.high_reserve_view);
        mLowMainView = findViewById(R.id.low_view);


    }

    @Override
    public void messageReceived(EMSMessage message) {


    }

    @Override
    public void sendMessage() {
        mHighMainView.sendMessage();
        mHighReserveView.sendMessage();
        mLowMainView.sendMessage();

    }
}
