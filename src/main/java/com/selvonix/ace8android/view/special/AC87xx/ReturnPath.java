/*
 * Builds the return path panel from the layout named by the return path layout extension, with two
 * control lines. Each line has an ingress selection view, an ingress slider and output images,
 * joined by a connection view. Tapping a slider's image toggles focus on its line. setFocus then
 * updates the views' focus flags, the connection view's focus side, the line's layout weight and
 * the output images' gravity. ExitBlockTask resets focus to none, and openSettings pushes the
 * return settings fragment.
 */
package com.selvonix.ace8android.view.special.AC87xx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetSettingsFragment;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.retPathViews.ConnectionView;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSliderAdjustmentView;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReturnPath extends RelativeLayout implements ReturnPathElement {

    private MainActivity mainActivity;
    private ConnectionView connectionView;
    private LinearLayout controls1, controls2;
    private IngressSelectionAdjustmentView ingressSelectionAdjustmentView1,
            ingressSelectionAdjustmentView2;
    private IngressSliderAdjustmentView ingressSliderAdjustmentView1,
            ingressSliderAdjustmentView2;
    private ImageView outputImage1, outputImage2, outputArrowImage1, outputArrowImage2;
    /**
     * 0 means no line is focused, 1 the first control line and 2 the second.
     */
    private int focusedLine = 0;
    private OpenDialogListener openDialogListener;

    public ReturnPath(Context context) {
        super(context);
        // The cast throws ClassCastException if the context is not a MainActivity.
        this.mainActivity = (MainActivity) context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mainActivity = (MainActivity) context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mainActivity = (MainActivity) context;
        setup();
    }

    private void setup() {
        // If no return path layout extension is configured nothing is inflated and the view
        // setup below is skipped.
        DeviceConfigurationDefinition.LayoutEx layoutEx = UISettings.getSettings().getReturnPathLayoutEx();
        if (layoutEx != null) {
            int resId = getResources().getIdentifier(layoutEx.getViewEx(), "layout",
                    getContext().getPackageName());
            View.inflate(getContext(), resId, this);
        } else {
            return;
        }

        connectionView = (ConnectionView) findViewById(R.id.routing_view);
        controls1 = (LinearLayout) findViewById(R.id.controls_1);
        controls2 = (LinearLayout) findViewById(R.id.controls_2);

        ingressSelectionAdjustmentView1 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view1);
        ingressSelectionAdjustmentView2 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view2);
        ingressSliderAdjustmentView1 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view1);
        ingressSliderAdjustmentView2 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view2);
        ingressSliderAdjustmentView1.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (focusedLine == 0) {
                    setFocus(1);
                } else if (focusedLine == 1) {
                    setFocus(0);
                }
            }
        });
        ingressSliderAdjustmentView2.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (focusedLine == 0) {
                    setFocus(2);
                } else if (focusedLine == 2) {
                    setFocus(0);
                }
            }
        });
        outputImage1 = (ImageView) findViewById(R.id.outputImage_1);
        outputImage2 = (ImageView) findViewById(R.id.outputImage_2);
        outputArrowImage1 = (ImageView) findViewById(R.id.outputImage_arrow_1);
        outputArrowImage2 = (ImageView) findViewById(R.id.outputImage_arrow_2);
    }

    @Override
    public List<ViewGroup> getViewGroups() {
        List<ViewGroup> subGroups = new ArrayList<>();
        subGroups.add((ViewGroup) findViewById(R.id.control_container1));
        subGroups.add((ViewGroup) findViewById(R.id.controls_1));
        subGroups.add((ViewGroup) findViewById(R.id.controls_2));
        return subGroups;
    }

    private void setFocus(int line) {
        focusedLine = line;
        if (line == 0) {
            this.ingressSelectionAdjustmentView1.setFocus(false, true);
            this.ingressSliderAdjustmentView1.setFocus(false, true);
            connectionView.setFocus(ConnectionView.FocusState.NO_FOCUS);
            setViewWeight(controls1, 1);
            setViewGravity(outputImage1, 1);
            setViewGravity(outputArrowImage1, 1);
            this.ingressSelectionAdjustmentView2.setFocus(false, true);
            this.ingressSliderAdjustmentView2.setFocus(false, true);
            setViewWeight(controls2, 1);
            setViewGravity(outputImage2, 1);
            setViewGravity(outputArrowImage2, 1);
        } else if (line == 1) {
            // The argument order flips between focused (true, false) and the reset (false, true);
            // the second flag's meaning lives in IngressSelectionAdjustmentView and
            // IngressSliderAdjustmentView.
            this.ingressSelectionAdjustmentView1.setFocus(true, false);
            this.ingressSliderAdjustmentView1.setFocus(true, false);
            connectionView.setFocus(ConnectionView.FocusState.RIGHT);
            setViewWeight(controls1, 0);
            setViewGravity(outputImage1, 0);
            setViewGravity(outputArrowImage1, 0);
        } else if (line == 2) {
            this.ingressSelectionAdjustmentView2.setFocus(true, false);
            this.ingressSliderAdjustmentView2.setFocus(true, false);
            connectionView.setFocus(ConnectionView.FocusState.LEFT);
            setViewWeight(controls2, 0);
            setViewGravity(outputImage2, 0);
            setViewGravity(outputArrowImage2, 0);
        }
    }

    /**
     * The view must sit in a LinearLayout, since its params are cast to LinearLayout.LayoutParams;
     * setting them back makes the new weight take effect on the next layout pass.
     */
    private void setViewWeight(View v, int weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.weight = weight;
        v.setLayoutParams(params);
    }

    /**
     * Stores the raw int as the child's layout gravity inside its LinearLayout parent; setFocus
     * passes 1 for the reset state and 0 for a focused line.
     */
    private void setViewGravity(View v, int gravity) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.gravity = gravity;
        v.setLayoutParams(params);
    }

    @Override
    public void setOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;
    }

    /**
     * Returns true only when a focused line was reset to 0, and false when nothing was focused.
     */
    @Override
    public boolean ExitBlockTask() {
        if (focusedLine != 0) {
            setFocus(0);
            return true;
        }
        return false;
    }

    /**
     * The return settings fragment is pushed with no arguments, unlike the forward path which
     * passes mode flags.
     */
    @Override
    public void openSettings() {
        mainActivity.pushFragment(RetSettingsFragment.class);
    }

    /**
     * Back press never exits through this view.
     */
    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public void onResume() {

    }


    /**
     * Both response callbacks are empty, so responses passed in change nothing in this panel.
     */
    @Override
    public void getResponseReceived(Map<String, Object> message) {

    }

    @Override
    public void setResponseReceived(Map<String, Object> message) {

    }
}
