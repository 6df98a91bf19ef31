/*
 * Shows two parallel return-path lines, each made of a routing view, an OE text view, an ingress
 * selection control, an ingress slider and an output image, all taken from a layout named by the
 * UI settings. Tapping a slider's image switches between an overview where both lines are shown
 * equally and a state where one line is expanded and parts of the other are hidden. Get responses
 * carrying a ROUTING entry set the mode on both routing views and store it, and tapping either
 * routing view passes that stored value to the routing options fragment. Exit handling collapses
 * an expanded line before letting the exit proceed. Each constructor casts its context to
 * MainActivity, so any other context throws ClassCastException.
 */
package com.selvonix.ace8android.view.special.AC88xx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetOldRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetSettingsFragment;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.RetOePropertyTextView;
import com.selvonix.ace8android.view.routingViews.RoutingView;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReturnPath extends RelativeLayout implements ReturnPathElement {


    /**
     * 0 means both lines are shown equally, 1 or 2 means that line is expanded; only setFocus
     * changes it, and ExitBlockTask reads it.
     */
    private int focusedLine = 0;

    private RoutingView routingView1;
    private RoutingView routingView2;

    private RetOePropertyTextView oeView1;
    private RetOePropertyTextView oeView2;

    private LinearLayout controls1, controls2;

    private IngressSelectionAdjustmentView ingressSelectionAdjustmentView1;
    private IngressSelectionAdjustmentView ingressSelectionAdjustmentView2;

    private IngressSliderAdjustmentView ingressSliderAdjustmentView1;
    private IngressSliderAdjustmentView ingressSliderAdjustmentView2;

    private ImageView outputImage1, outputImage2;
    private MainActivity mainActivity;

    private OpenDialogListener openDialogListener;
    /**
     * Stays null until a get response arrives, and is passed to the routing options fragment as it
     * is, null included.
     */
    private Integer routingModeInt;
    private static final String ROUTING_STATUS_MESSAGE = "return_path_routing_mode_status";
    public ReturnPath(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity) context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainActivity = (MainActivity) context;
        setup();
    }

    private void setup() {
        DeviceConfigurationDefinition.LayoutEx layoutEx = UISettings.getSettings().getReturnPathLayoutEx();
        if(layoutEx != null) {
            // The layout is looked up by name in this app's package; getIdentifier returns 0 when
            // no layout has that name.
            int resId = getResources().getIdentifier(layoutEx.getViewEx(), "layout", getContext().getPackageName());
            View.inflate(getContext(), resId, this);
        }

        // Every view below is dereferenced or cast right away, so the inflated layout must contain
        // all of these ids.
        routingView1 = (RoutingView) findViewById(R.id.routing_view1);
        routingView2 = (RoutingView) findViewById(R.id.routing_view2);

        routingView1.setOnClickListener(routingClickListener);
        routingView2.setOnClickListener(routingClickListener);

        controls1 = (LinearLayout) findViewById(R.id.controls_1);
        controls2 = (LinearLayout) findViewById(R.id.controls_2);

        ingressSelectionAdjustmentView1 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view1);
        ingressSelectionAdjustmentView2 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view2);

        ingressSliderAdjustmentView1 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view1);
        ingressSliderAdjustmentView2 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view2);

        ingressSliderAdjustmentView1.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focusedLine == 0) setFocus(1);
                else if (focusedLine == 1) setFocus(0);
            }
        });

        ingressSliderAdjustmentView2.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focusedLine == 0) setFocus(2);
                else if (focusedLine == 2) setFocus(0);
            }
        });


        oeView1 = (RetOePropertyTextView) findViewById(R.id.oe1_view);
        oeView2 = (RetOePropertyTextView) findViewById(R.id.oe2_view);

        outputImage1 = (ImageView) findViewById(R.id.outputImage_1);
        outputImage2 = (ImageView) findViewById(R.id.outputImage_2);
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        ArrayList<ViewGroup> viewGroups = new ArrayList<>();
        viewGroups.add((ViewGroup) findViewById(R.id.control_container1));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_1));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_2));
        return viewGroups;
    }

    /**
     * focusedLine is stored first; a value other than 0, 1 or 2 changes only that field and no
     * view.
     */
    private void setFocus(int linkNumber) {
        focusedLine = linkNumber;
        // The overview state undoes every change made by the states for 1 and 2: both OE and
        // routing views visible and unfocused, routing padding zero with CENTER alignment, control
        // weight 1 and centred output images.
        if (linkNumber == 0) {
            oeView1.setVisibility(VISIBLE);
            oeView1.setFocus(false);

            ingressSelectionAdjustmentView1.setFocus(false, true);
            ingressSliderAdjustmentView1.setFocus(false, true);

            routingView1.setPadding(0, 0, 0, 0);
            routingView1.setAlignMode(RoutingView.AlignMode.CENTER);
            routingView1.setVisibility(VISIBLE);

            setViewWeight(controls1, 1);
            setViewGravity(outputImage1, Gravity.CENTER_HORIZONTAL);

            oeView2.setVisibility(VISIBLE);
            oeView2.setFocus(false);

            ingressSelectionAdjustmentView2.setFocus(false, true);
            ingressSliderAdjustmentView2.setFocus(false, true);
            routingView2.setPadding(0, 0, 0, 0);
            routingView2.setAlignMode(RoutingView.AlignMode.CENTER);
            routingView2.setVisibility(VISIBLE);

            setViewWeight(controls2, 1);
            setViewGravity(outputImage2, Gravity.CENTER_HORIZONTAL);

        } else if (linkNumber == 1) {
            oeView2.setVisibility(GONE);
            oeView1.setFocus(true);

            ingressSelectionAdjustmentView1.setFocus(true, false);
            ingressSliderAdjustmentView1.setFocus(true, false);

            // The routing view is shifted right by the adjustment icon margin and switched to
            // PADDING alignment; state 0 sets the padding back to zero.
            routingView1.setPadding(getResources().getDimensionPixelSize(R.dimen.adjustment_icon_line_margin), 0, 0, 0);
            routingView1.setAlignMode(RoutingView.AlignMode.PADDING);
            routingView2.setVisibility(GONE);

            setViewWeight(controls1, 0);
            setViewGravity(outputImage1, Gravity.NO_GRAVITY);

        } else if (linkNumber == 2) {
            oeView1.setVisibility(GONE);
            oeView2.setFocus(true);

            ingressSelectionAdjustmentView2.setFocus(true, false);
            ingressSliderAdjustmentView2.setFocus(true, false);

            routingView2.setPadding(getResources().getDimensionPixelSize(R.dimen.adjustment_icon_line_margin), 0, 0, 0);
            routingView2.setAlignMode(RoutingView.AlignMode.PADDING);

            routingView1.setVisibility(GONE);
            setViewWeight(controls2, 0);
            setViewGravity(outputImage2, Gravity.NO_GRAVITY);

        }
    }

    @Override
    public void getResponseReceived(Map<String, Object> message) {
        if(message != null) {
            // The field is overwritten before the null check, so an unreadable ROUTING value
            // clears the stored mode while both routing views keep their last mode.
            routingModeInt = StringUtils.numberValueOf(message.get("ROUTING"), Integer.class);

            if(routingModeInt != null) {
                routingView1.setMode(routingModeInt);
                routingView2.setMode(routingModeInt);
            }
        }
    }

    /**
     * The cast needs the view's parent to be a LinearLayout. Setting the params again makes the
     * new weight apply.
     */
    private void setViewWeight(View v, int weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.weight = weight;
        v.setLayoutParams(params);
    }

    private void setViewGravity(View v, int gravity) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.gravity = gravity;
        v.setLayoutParams(params);
    }

    /**
     * The dialog listener is told before the fragment is pushed, and it must be set through
     * setOpenDialogListener before any routing view is clicked.
     */
    private View.OnClickListener routingClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openDialogListener.openingDialog();
            mainActivity.pushFragment(RetOldRoutingOptionsFragment.newInstance(routingModeInt, true));
        }
    };

    @Override
    public void setOpenDialogListener(OpenDialogListener listener) {
        this.openDialogListener = listener;
    }

    /**
     * Returning true means the exit is used up by collapsing an expanded line; a second call, now
     * in state 0, returns false.
     */
    @Override
    public boolean ExitBlockTask() {
        if(focusedLine != 0) {
            setFocus(0);
            return true;
        }
        return false;
    }

    /**
     * Back press is never handled here.
     */
    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public void openSettings() {
        mainActivity.pushFragment(RetSettingsFragment.class);
    }

    @Override
    public void onResume() {
    }


    /**
     * Only get responses change this view; set responses are ignored.
     */
    @Override
    public void setResponseReceived(Map<String, Object> message) { }
}
