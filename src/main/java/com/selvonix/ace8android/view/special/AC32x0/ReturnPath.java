/*
 * Return-path element with two ingress lines, each made of a selection switch, a gain control and
 * a control group. It inflates its own layout from the configured return-path layout. Clicks on
 * each gain control's image toggle focus, which resizes the two groups by weight and marks the
 * focused line's switch and gain. For the AC3210 type only, it also hooks up the RPC control and
 * passes its state changes to the slope and gain controls, then to one outer listener.
 */
package com.selvonix.ace8android.view.special.AC32x0;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.intergration.ControlElementUserState;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.retPathViews.IngressOffsetAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IrpcStateInformer;
import com.selvonix.ace8android.view.retPathViews.OnirpcStateChange;
import com.selvonix.ace8android.view.retPathViews.RetRPCSettingView;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extends RelativeLayout directly rather than BaseElement, so setup does its own inflation and
 * there is no getMainActivity.
 */
public class ReturnPath extends RelativeLayout implements ReturnPathElement, OnirpcStateChange, IrpcStateInformer
{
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

    private MainActivity mainActivity;

    private IngressSelectionAdjustmentView ingressSwitch1;
    private IngressSelectionAdjustmentView ingressSwitch2;

    private ControlElementUserState gain1UserState;
    private ControlElementUserState gain2UserState;
    private ControlElementUserState slopeUserState;

    private IngressSliderAdjustmentView returnGain1;
    private IngressOffsetAdjustmentView returnGain2;
    private ViewGroup controlGroup1;
    private ViewGroup controlGroup2;
    private ViewGroup rpcControlGroup;
    /**
     * 0 means no line is focused and both groups share the space; 1 or 2 names the focused ingress
     * line. It changes only through setFocus.
     */
    private int focusedLine = 0;

    @Override
    public boolean OnBackPressExit() {
        return false;
    }


    /**
     * While a line is focused, the exit request is consumed: focus returns to 0 and true is
     * returned. With focusedLine already 0 it returns false.
     */
    @Override
    public boolean ExitBlockTask() {
        if (focusedLine != 0)
        {
            setFocus(0);
            return true;
        }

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
     * Always returns a new list with both control groups in line order, with the RPC container
     * appended last only when setup set it.
     */
    @Override
    public List<ViewGroup> getViewGroups()
    {
        List<ViewGroup> list = new ArrayList<>();
        list.add(controlGroup1);
        list.add(controlGroup2);
        if (rpcControlGroup != null)
            list.add(rpcControlGroup);

        return list;
    }

    /**
     * Passes the read-only flag to the slope and both gain controls that implement
     * ControlElementUserState, then on to the outer listener.
     */
    @Override
    public void onirpcStateChange(boolean value)
    {
        if (slopeUserState != null)
            slopeUserState.setControlElementReadOnlyState(value);

        if (gain1UserState != null)
            gain1UserState.setControlElementReadOnlyState(value);

        if (gain2UserState != null)
            gain2UserState.setControlElementReadOnlyState(value);

        if (irpcStateListener != null)
            irpcStateListener.onirpcStateChange(value);
    }

    private void setup()
    {
        // Resolves the configured view name to a layout resource id in this package and inflates
        // it into this view; with no configuration nothing is inflated.
        DeviceConfigurationDefinition.LayoutEx configEx = UISettings.getSettings().getReturnPathLayoutEx();
        if (configEx != null)
        {
            int layoutId = getResources().getIdentifier(configEx.getViewEx(),
                    "layout", getContext().getPackageName());
            inflate(getContext(), layoutId, this);
        }

        ingressSwitch1 = (IngressSelectionAdjustmentView)findViewById(R.id.ingressSwitch1);
        returnGain1 = (IngressSliderAdjustmentView)findViewById(R.id.returnGain1);
        returnGain1.setImageClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setFocus(focusedLine == 1 ? 0 : 1);
            }
        });

        controlGroup1 = (ViewGroup)findViewById(R.id.controls_1);

        ingressSwitch2 = (IngressSelectionAdjustmentView)findViewById(R.id.ingressSwitch2);
        returnGain2 = (IngressOffsetAdjustmentView)findViewById(R.id.returnGain2);
        returnGain2.setImageClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setFocus(focusedLine == 2 ? 0 : 2);
            }
        });

        controlGroup2 = (ViewGroup)findViewById(R.id.controls_2);

        // The RPC control is only shown for AC3210, depending on the device software version
        if (SessionInfo.getInstance().getTypeName().equals("AC3210"))
        {
            SessionInfo session = SessionInfo.getInstance();
            int swComp = session.compareSw("1.10.9", "\\.");

            if (swComp <= 0) {

                rpcControlGroup = (ViewGroup)findViewById(R.id.rpc_container);
                RetRPCSettingView rpcView = (RetRPCSettingView) findViewById(R.id.rpc_control);
                rpcView.setVisibility(VISIBLE);
                rpcView.setirpcStateChangeListener(this);

                View slope = findViewById(R.id.returnSlope);
                if (slope instanceof ControlElementUserState)
                    slopeUserState = (ControlElementUserState) slope;

                // The gain states come from the views already found above rather than fresh
                // lookups, and are kept only if those views implement ControlElementUserState.
                if (returnGain1 instanceof ControlElementUserState)
                    gain1UserState = (ControlElementUserState) returnGain1;

                if (returnGain2 instanceof ControlElementUserState)
                    gain2UserState = (ControlElementUserState) returnGain2;
            }
        }
    }

    private void setFocus(int value)
    {
        focusedLine = value;
        if (value == 0)
        {
            ViewHelper.setWeight(controlGroup1, 1.0F);
            ViewHelper.setWeight(controlGroup2, 1.0F);

            returnGain1.setFocus(false, false);
            returnGain2.setFocus(false, false);

            ingressSwitch1.setFocus(false, false);
            ingressSwitch2.setFocus(false, false);
        } else if (value == 1)
        {
            ViewHelper.setWeight(controlGroup1, 1.0F);
            ViewHelper.setWeight(controlGroup2, 0.0F);

            returnGain1.setFocus(true, false);
            returnGain2.setFocus(false, false);

            ingressSwitch1.setFocus(true, false);
            ingressSwitch2.setFocus(false, false);
        } else if (value == 2)
        {
            ViewHelper.setWeight(controlGroup1, 0.0F);
            ViewHelper.setWeight(controlGroup2, 1.0F);

            returnGain1.setFocus(false, false);
            returnGain2.setFocus(true, false);

            ingressSwitch1.setFocus(false, false);
            ingressSwitch2.setFocus(true, false);
        }
    }

    /**
     * Only one outer listener is held; a later set replaces it, and removeIrpcStateListener clears
     * it.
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
