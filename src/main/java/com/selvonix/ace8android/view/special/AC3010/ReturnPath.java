/*
 * Return-path element for one device family. BaseElement's constructor first inflates the
 * configured return-path layout. Then setup looks up the RPC container and RPC control inside it,
 * and registers this element as the control's state listener. Each state change sets the read-only
 * state of the slope and gain controls and is then relayed to whichever outer listener was set
 * through setIrpcStateLister. When the RPC branch is skipped, getViewGroups returns null.
 */
package com.selvonix.ace8android.view.special.AC3010;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.ControlElementUserState;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.view.retPathViews.IrpcStateInformer;
import com.selvonix.ace8android.view.retPathViews.OnirpcStateChange;
import com.selvonix.ace8android.view.retPathViews.RetRPCSettingView;
import com.selvonix.ace8android.view.special.BaseElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReturnPath extends BaseElement implements ReturnPathElement, OnirpcStateChange, IrpcStateInformer
{
    /**
     * Each constructor lets the superclass inflate the layout before setup runs, so the
     * findViewById calls in setup search views that already exist. The context must be a
     * MainActivity, or the cast throws.
     */
    public ReturnPath(Context context) {
        super(context);
        mainActivity = (MainActivity)context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity)context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainActivity = (MainActivity)context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mainActivity = (MainActivity)context;
        setup();
    }

    private MainActivity mainActivity;

    /**
     * Set only when the RPC branch of setup runs; otherwise it stays null, and getViewGroups
     * checks for that.
     */
    ViewGroup rpcControlGroup;
    /**
     * Slope and gain views are kept only if they implement ControlElementUserState; otherwise they
     * stay null and are skipped on state changes.
     */
    ControlElementUserState slopeUserState;
    ControlElementUserState gainUserState;

    @Override
    public boolean OnBackPressExit() {
        return false;
    }


    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public void onResume() {

    }


    @Override
    public void setOpenDialogListener(OpenDialogListener listener) {

    }

    @Override
    public void openSettings()
    {
        return;
    }

    @Override
    public void setResponseReceived(Map<String, Object> userData)
    {
        return;
    }

    @Override
    public void getResponseReceived(Map<String, Object> userData)
    {
        return;
    }

    /**
     * Returns a one-element list holding the RPC container, or null rather than an empty list when
     * setup never set it, so callers must handle null.
     */
    @Override
    public List<ViewGroup> getViewGroups()
    {
        if (rpcControlGroup != null)
        {
            List<ViewGroup> list = new ArrayList<>();
            list.add(rpcControlGroup);
            return list;
        } else
            return null;
    }

    /**
     * Called by the RPC setting view. Both controls get the flag before the outer listener hears
     * it, so a relayed listener sees the controls already updated.
     */
    @Override
    public void onirpcStateChange(boolean value)
    {
        if (gainUserState != null)
            gainUserState.setControlElementReadOnlyState(value);

        if (slopeUserState != null)
            slopeUserState.setControlElementReadOnlyState(value);

        if (irpcStateListener != null)
            irpcStateListener.onirpcStateChange(value);
    }

    private void setup()
    {
        SessionInfo session = SessionInfo.getInstance();
        // Compares against the reference version string, with a dot as the split pattern; a result
        // of zero or less enables the branch below.
        int swComp = session.compareSw("1.10.9", "\\.");

        // The RPC control is only shown depending on the device software version
        if (swComp <= 0)
        {
            rpcControlGroup = (ViewGroup)findViewById(R.id.rpc_container);
            RetRPCSettingView rpcView = (RetRPCSettingView)findViewById(R.id.rpc_control);
            rpcView.setVisibility(VISIBLE);
            rpcView.setirpcStateChangeListener(this);

            View slope = findViewById(R.id.returnSlope);
            if (slope instanceof ControlElementUserState)
                slopeUserState = (ControlElementUserState)slope;

            View gain = findViewById(R.id.returnGain);
            if (gain instanceof ControlElementUserState)
                gainUserState = (ControlElementUserState)gain;
        }
    }

    /**
     * Holds a single outer listener: setting a new one replaces the previous one, and
     * removeIrpcStateListener clears it so relays stop.
     */
    private OnirpcStateChange irpcStateListener = null;

    @Override
    public void setIrpcStateLister(OnirpcStateChange param)
    {
        irpcStateListener = param;
    }

    @Override
    public void removeIrpcStateListener()
    {
        irpcStateListener = null;
    }
}
