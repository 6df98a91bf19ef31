/*
 * Renders a four-line return-path panel as a RelativeLayout and keeps its controls in step with
 * device responses. setup inflates a layout chosen by the UI settings, binds each line's views and
 * installs per-view warning handlers whose flag rules depend on whether the station driver is
 * AC9400. Each getResponseReceived call first runs validate, which reads the transmitter drivers
 * from the system config into the digital and RPD flags, then stores routing values and refreshes
 * the routing buttons and the optional port-to-RPD labels. focusedLine is shared state: 0 shows
 * all lines, 1 to 4 expands one, and setFocus, validateDigis and setRpdPortVisibilities all read
 * it.
 */
package com.selvonix.ace8android.view.special.AC9x00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.IngressModeACX;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetSettingsFragment;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.view.CustomDriverStatusHandler;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.RetOePropertyTextView;
import com.selvonix.ace8android.view.routingViews.RetPathRoutingView;
import com.selvonix.ace8android.view.routingViews.RetPathRoutingView.RoutingMode;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;
import com.selvonix.tsemp.message.parser.FlagParser.FlagMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements ReturnPathElement, through which responses, back-navigation and settings requests
 * reach this panel.
 */
public class ReturnPath extends RelativeLayout implements ReturnPathElement{

    /**
     * Host activity, taken from the constructor's context and used for the system config and for
     * pushing fragments.
     */
    private MainActivity mainActivity;

    /**
     * Per-line control columns; setFocus gives a column weight 1 when all lines share the row and
     * weight 0 while its own line is focused.
     */
    private LinearLayout controls1;
    private LinearLayout controls2;
    private LinearLayout controls3;
    private LinearLayout controls4;

    private IngressSelectionAdjustmentView ingressSelectionAdjustmentView1;
    private IngressSelectionAdjustmentView ingressSelectionAdjustmentView2;
    private IngressSelectionAdjustmentView ingressSelectionAdjustmentView3;
    private IngressSelectionAdjustmentView ingressSelectionAdjustmentView4;

    private IngressSliderAdjustmentView ingressSliderAdjustmentView1;
    private IngressSliderAdjustmentView ingressSliderAdjustmentView2;
    private IngressSliderAdjustmentView ingressSliderAdjustmentView3;
    private IngressSliderAdjustmentView ingressSliderAdjustmentView4;

    private RetOePropertyTextView oeView1;
    private RetOePropertyTextView oeView2;
    private RetOePropertyTextView oeView3;
    private RetOePropertyTextView oeView4;
    private RetOePropertyTextView oeRpdView2;
    private RetOePropertyTextView oeRpdView4;

    private RetPathRoutingView routingView1;
    private RetPathRoutingView routingView2;
    private RetPathRoutingView routingView3;
    private RetPathRoutingView routingView4;

    /**
     * Last routing mode that resolved from a response value; stays null until one does, and
     * port-to-RPD visibility is not applied while it is null.
     */
    private RoutingMode routingModeEnum;
    /**
     * Raw routing and split values from the latest response that carried them; a response without
     * them leaves the old values in place.
     */
    private Integer routingModeValue;
    private Integer routingSplitValue;

    /**
     * Transmitter kinds refreshed by validate from the system config: digital for TX1 and TX3, RPD
     * for TX2 and TX4. The digital flags drive the routing pairs and OE layout, the RPD flags swap
     * in the RPD OE views and enable the port label rows.
     */
    private boolean isDigiTx1 = false;
    private boolean isDigiTx3 = false;
    private boolean isRPDTx2 = false;
    private boolean isRPDTx4 = false;

    /**
     * 0 means no line is focused and all four are laid out; 1 to 4 names the single expanded line.
     * Only setFocus writes it.
     */
    private int focusedLine = 0;

    /**
     * Optional; when set it is told before the routing dialog opens.
     */
    private OpenDialogListener openDialogListener;

    /**
     * Port-to-RPD labels, optional in the layout and checked through portToRpd_1_1 alone; row 1
     * belongs to TX2 and row 2 to TX4, and the last digit is the ingress port 1 to 4.
     */
    private TextView portToRpd_1_1;
    private TextView portToRpd_1_2;
    private TextView portToRpd_1_3;
    private TextView portToRpd_1_4;
    private TextView portToRpd_2_1;
    private TextView portToRpd_2_2;
    private TextView portToRpd_2_3;
    private TextView portToRpd_2_4;

    /**
     * Output images per line; centred horizontally while all lines are shown and given no gravity
     * while their own line is focused.
     */
    private ImageView outputImage1;
    private ImageView outputImage2;
    private ImageView outputImage3;
    private ImageView outputImage4;

    public ReturnPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be a MainActivity; any other context fails this cast before setup runs.
        mainActivity = (MainActivity) context;
        setup();
    }

    public ReturnPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity) context;
        setup();
    }

    public ReturnPath(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
        setup();
    }

    /**
     * Inflates the configured layout into this view, binds every child view and installs listeners
     * and warning handlers. It runs once from each constructor, so all other methods rely on these
     * fields having been bound here.
     */
    private void setup(){
        final DeviceConfigurationDefinition.LayoutEx layoutEx = UISettings.getSettings().getReturnPathLayoutEx();
        if (layoutEx != null){
            // Turns the layout name from the settings into a resource id at runtime and inflates
            // it with this view as parent; every lookup below searches only what was inflated
            // here.
            int id = getResources().getIdentifier(layoutEx.getViewEx(), "layout", getContext().getPackageName());
            View.inflate(getContext(), id, this);
        }

        routingView1 = (RetPathRoutingView) findViewById(R.id.routingImageBtn1);
        routingView2 = (RetPathRoutingView) findViewById(R.id.routingImageBtn2);
        routingView3 = (RetPathRoutingView) findViewById(R.id.routingImageBtn3);
        routingView4 = (RetPathRoutingView) findViewById(R.id.routingImageBtn4);

        // All four routing buttons share one listener, so each opens the same routing dialog
        // whichever line was tapped.
        routingView1.setOnClickListener(routingClickListener);
        routingView2.setOnClickListener(routingClickListener);
        routingView3.setOnClickListener(routingClickListener);
        routingView4.setOnClickListener(routingClickListener);

        controls1 = (LinearLayout) findViewById(R.id.controls_1);
        controls2 = (LinearLayout) findViewById(R.id.controls_2);
        controls3 = (LinearLayout) findViewById(R.id.controls_3);
        controls4 = (LinearLayout) findViewById(R.id.controls_4);

        ingressSelectionAdjustmentView1 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view1);
        ingressSelectionAdjustmentView2 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view2);
        ingressSelectionAdjustmentView3 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view3);
        ingressSelectionAdjustmentView4 = (IngressSelectionAdjustmentView) findViewById(R.id.ingress_selection_view4);

        ingressSliderAdjustmentView1 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view1);
        ingressSliderAdjustmentView2 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view2);
        ingressSliderAdjustmentView3 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view3);
        ingressSliderAdjustmentView4 = (IngressSliderAdjustmentView) findViewById(R.id.return_path_level_view4);

        // Each slider image toggles between the overview (0) and its own line; a tap while a
        // different line is focused is ignored, so focus only moves between 0 and one line at a
        // time.
        ingressSliderAdjustmentView1.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(focusedLine == 0){
                    setFocus(1);
                }
                else if(focusedLine == 1){
                    setFocus(0);
                }
            }
        });

        ingressSliderAdjustmentView2.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(focusedLine == 0){
                    setFocus(2);
                }
                else if(focusedLine == 2){
                    setFocus(0);
                }
            }
        });

        ingressSliderAdjustmentView3.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(focusedLine == 0){
                    setFocus(3);
                }
                else if(focusedLine == 3){
                    setFocus(0);
                }
            }
        });

        ingressSliderAdjustmentView4.setImageClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(focusedLine == 0){
                    setFocus(4);
                }
                else if(focusedLine == 4){
                    setFocus(0);
                }
            }
        });

        oeView1 = (RetOePropertyTextView) findViewById(R.id.oe1_view);
        oeView2 = (RetOePropertyTextView) findViewById(R.id.oe2_view);
        oeRpdView2 = (RetOePropertyTextView) findViewById(R.id.oe2_rpd_view);
        oeView3 = (RetOePropertyTextView) findViewById(R.id.oe3_view);
        oeView4 = (RetOePropertyTextView) findViewById(R.id.oe4_view);
        oeRpdView4 = (RetOePropertyTextView) findViewById(R.id.oe4_rpd_view);

        // AC9400 stations get explicit driver lists and handlers based on fixed flag indices;
        // every other station gets handlers that react to an AC6431 on the paired transmitter.
        if(ACDriver.AC9400.equals(DriverHelper.STATION.getDriverEnum(mainActivity.getSysConfig()))){

            // The RPD views for TX4 and TX2 accept only AC6430 as an expected driver.
            final byte[] rpddrivers = new byte[]{(byte) ACDriver.AC6430.getDriver()};
            oeRpdView4.setDriversToCheck(DriverHelper.TX4, rpddrivers);
            oeRpdView2.setDriversToCheck(DriverHelper.TX2, rpddrivers);

            // Plain OE views accept AC67XX or AC6430 as expected drivers.
            final byte[] drivers = new byte[]{(byte) ACDriver.AC67XX.getDriver(), (byte) ACDriver.AC6430.getDriver()};
            oeView1.setDriversToCheck(DriverHelper.TX1, drivers);
            oeView2.setDriversToCheck(DriverHelper.TX1, drivers);
            oeView3.setDriversToCheck(DriverHelper.TX1, drivers);
            oeView4.setDriversToCheck(DriverHelper.TX1, drivers);

            oeView1.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawValue, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, errorFlags);
                }

                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, new int[]{12, 13});
                }
            });

            oeView2.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawValue, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, new int[]{14, 15});
                }

                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, new int[]{14, 15});
                }
            });

            oeRpdView2.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawData, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {

                    final Driver driver = driverHelper.getDriverEnum(sysConfig);
                    if(!ACDriver.AC6430.equals(driver)){
                        return getUnknownModuleFlag(flagMap);
                    }

                    return FlagHelper.getWarningLevel(flagMap, new int[]{62, 63});
                }

                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {

                    final Driver driver = helper.getDriverEnum(sysConfig);
                    if(!ACDriver.AC6430.equals(driver)){
                        return getUnknownModuleFlag(flagMap);
                    }

                    return FlagHelper.getWarningLevel(flagMap, new int[]{62, 63});
                }
            });

            oeView3.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawData, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, new int[]{41, 42});
                }

                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, new int[]{41, 42});
                }
            });

            oeView4.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawData, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, new int[]{43, 44});
                }

                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {
                    return FlagHelper.getWarningLevel(flagMap, new int[]{43, 44});
                }
            });

            oeRpdView4.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawData, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {

                    final Driver driver = driverHelper.getDriverEnum(sysConfig);
                    if(!ACDriver.AC6430.equals(driver)){
                        return getUnknownModuleFlag(flagMap);
                    }

                    final Driver driver2 = driverHelper.getDriverEnum(sysConfig);
                    if(!ACDriver.AC6430.equals(driver2)){
                        return getUnknownModuleFlag(flagMap);
                    }

                    return FlagHelper.getWarningLevel(flagMap, new int[]{43, 44});
                }

                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {

                    final Driver driver = helper.getDriverEnum(sysConfig);
                    if(!ACDriver.AC6430.equals(driver)){
                        return getUnknownModuleFlag(flagMap);
                    }

                    final Driver driver2 = helper.getDriverEnum(sysConfig);
                    if(!ACDriver.AC6430.equals(driver2)){
                        return getUnknownModuleFlag(flagMap);
                    }

                    return FlagHelper.getWarningLevel(flagMap, new int[]{43, 44});
                }
            });

        } else {
            oeView2.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawValue, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {
                    final Driver driverTx4 = DriverHelper.TX4.getDriverEnum(sysConfig);
                    if(ACDriver.AC6431.equals(driverTx4)){
                        return FlagHelper.getWarningLevel(flagMap, ArrayUtils.addAll(errorFlags, new int[][]{{16, -1}}));
                    }

                    return FlagHelper.getWarningLevel(flagMap, errorFlags);
                }

                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {

                    helper.getDriverEnum(sysConfig);
                    final Driver driverTx4 = DriverHelper.TX4.getDriverEnum(sysConfig);

                    if(ACDriver.AC6431.equals(driverTx4)) {
                        return getUnknownModuleFlag(flagMap);
                    }

                    return WarningLevel.NO_WARNING_LEVEL;
                }
            });

            oeRpdView2.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawValue, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {
                    final Driver driver = driverHelper.getDriverEnum(sysConfig);
                    final Driver driverTx4 = DriverHelper.TX4.getDriverEnum(sysConfig);
                    if(ACDriver.AC6431.equals(driverTx4) && !driver.isRpd()){
                        return FlagHelper.getWarningLevel(flagMap, ArrayUtils.addAll(errorFlags, new int[][]{{16, -1}}));
                    }

                    return FlagHelper.getWarningLevel(flagMap, errorFlags);
                }
                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {

                    final Driver driver = helper.getDriverEnum(sysConfig);
                    final Driver driverTx4 = DriverHelper.TX4.getDriverEnum(sysConfig);

                    if(ACDriver.AC6431.equals(driver)) {
                        return getUnknownModuleFlag(flagMap);
                    }

                    if(ACDriver.AC6431.equals(driverTx4) && !driver.isRpd()) {
                        return getUnknownModuleFlag(flagMap);
                    }

                    return WarningLevel.NO_WARNING_LEVEL;
                }
            });

            oeRpdView4.setCustomDriverStatusHandler(new BaseRpdStatusHandler() {
                @Override
                public WarningLevel getWarningLevel(DriverHelper driverHelper, byte[] rawValue, int[][] errorFlags, Map<String, Object> sysConfig, FlagMap flagMap) {
                    final Driver driver = driverHelper.getDriverEnum(sysConfig);
                    final Driver driverTx2 = DriverHelper.TX2.getDriverEnum(sysConfig);
                    if(ACDriver.AC6431.equals(driver) && !driverTx2.isRpd()) {
                        return FlagHelper.getWarningLevel(flagMap, ArrayUtils.addAll(errorFlags, new int[][]{{16, -1}}));
                    }

                    return FlagHelper.getWarningLevel(flagMap, errorFlags);
                }
                @Override
                public WarningLevel getIncorrectDriverWarningLevel(DriverHelper helper, byte[] rawData, Map<String, Object> sysConfig, FlagMap flagMap) {
                    final Driver driver = helper.getDriverEnum(sysConfig);
                    if(ACDriver.AC6430.equals(driver)) {
                        return getUnknownModuleFlag(flagMap);
                    }

                    return WarningLevel.NO_WARNING_LEVEL;
                }
            });
        }

        // Output images and port labels are bound last; the port labels may be absent from the
        // layout, which later code detects through portToRpd_1_1.
        outputImage1 = (ImageView) findViewById(R.id.outputImage_1);
        outputImage2 = (ImageView) findViewById(R.id.outputImage_2);
        outputImage3 = (ImageView) findViewById(R.id.outputImage_3);
        outputImage4 = (ImageView) findViewById(R.id.outputImage_4);

        portToRpd_1_1 = (TextView) findViewById(R.id.port_to_rpd_1_1);
        portToRpd_1_2 = (TextView) findViewById(R.id.port_to_rpd_1_2);
        portToRpd_1_3 = (TextView) findViewById(R.id.port_to_rpd_1_3);
        portToRpd_1_4 = (TextView) findViewById(R.id.port_to_rpd_1_4);

        portToRpd_2_1 = (TextView) findViewById(R.id.port_to_rpd_2_1);
        portToRpd_2_2 = (TextView) findViewById(R.id.port_to_rpd_2_2);
        portToRpd_2_3 = (TextView) findViewById(R.id.port_to_rpd_2_3);
        portToRpd_2_4 = (TextView) findViewById(R.id.port_to_rpd_2_4);
    }

    /**
     * Returns the two control containers followed by the four per-line control columns, each
     * looked up afresh, always six entries in this order.
     */
    @Override
    public List<ViewGroup> getViewGroups(){
        final ArrayList<ViewGroup> viewGroups = new ArrayList<>();

        viewGroups.add((ViewGroup) findViewById(R.id.control_container1));
        viewGroups.add((ViewGroup) findViewById(R.id.control_container2));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_1));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_2));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_3));
        viewGroups.add((ViewGroup) findViewById(R.id.controls_4));

        return viewGroups;
    }

    /**
     * Switches between the overview (0) and one expanded line (1 to 4); repeating the current
     * value returns at once. For 0 every line is unfocused and spread out. For 1 to 4 only the
     * chosen line's controls are touched, because validateDigis then hides the other lines and
     * sets the OE views' focus.
     */
    private void setFocus(int line){

        if(this.focusedLine == line){
            return;
        }

        this.focusedLine = line;

        if (this.focusedLine == 0) {

            oeView1.setFocus(false);
            ingressSelectionAdjustmentView1.setFocus(false, true);
            ingressSliderAdjustmentView1.setFocus(false, true);
            routingView1.setFocus(false);

            //controls1
            LinearLayout.LayoutParams controlLayoutParams = (LinearLayout.LayoutParams) controls1.getLayoutParams();
            // Weight 1 on each of the four columns splits the row's spare space equally among
            // them.
            controlLayoutParams.weight = 1f;
            controls1.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage1.getLayoutParams();
            controlLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            outputImage1.setLayoutParams(controlLayoutParams);

            oeView2.setFocus(false);
            oeRpdView2.setFocus(false);
            ingressSelectionAdjustmentView2.setFocus(false, true);
            ingressSliderAdjustmentView2.setFocus(false, true);
            routingView2.setFocus(false);

            //controls2
            controlLayoutParams = (LinearLayout.LayoutParams) controls2.getLayoutParams();
            controlLayoutParams.weight = 1f;
            controls2.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage2.getLayoutParams();
            controlLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            outputImage2.setLayoutParams(controlLayoutParams);

            oeView3.setFocus(false);
            ingressSelectionAdjustmentView3.setFocus(false, true);
            ingressSliderAdjustmentView3.setFocus(false, true);
            routingView3.setFocus(false);

            //controls3
            controlLayoutParams = (LinearLayout.LayoutParams) controls3.getLayoutParams();
            controlLayoutParams.weight = 1f;
            controls3.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage3.getLayoutParams();
            controlLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            outputImage3.setLayoutParams(controlLayoutParams);

            oeView4.setFocus(false);
            oeRpdView4.setFocus(false);
            ingressSelectionAdjustmentView4.setFocus(false, true);
            ingressSliderAdjustmentView4.setFocus(false, true);
            routingView4.setFocus(false);

            //controls4
            controlLayoutParams = (LinearLayout.LayoutParams) controls4.getLayoutParams();
            controlLayoutParams.weight = 1f;
            controls4.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage4.getLayoutParams();
            controlLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            outputImage4.setLayoutParams(controlLayoutParams);
        }
        else if(this.focusedLine == 1){

            // OE views are not touched in the focused branches; validateDigis below sets their
            // focus from their visibility.
            ingressSelectionAdjustmentView1.setFocus(true, false);
            ingressSliderAdjustmentView1.setFocus(true, false);
            routingView1.setFocus(true);

            //controls1
            LinearLayout.LayoutParams controlLayoutParams = (LinearLayout.LayoutParams) controls1.getLayoutParams();
            // Weight 0 leaves the column sized by its own layout width instead of taking a share
            // of the row.
            controlLayoutParams.weight = 0f;
            controls1.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage1.getLayoutParams();
            controlLayoutParams.gravity = Gravity.NO_GRAVITY;
            outputImage1.setLayoutParams(controlLayoutParams);
        }
        else if(this.focusedLine == 2){

            ingressSelectionAdjustmentView2.setFocus(true, false);
            ingressSliderAdjustmentView2.setFocus(true, false);
            routingView2.setFocus(true);

            //controls2
            LinearLayout.LayoutParams controlLayoutParams = (LinearLayout.LayoutParams) controls2.getLayoutParams();
            controlLayoutParams.weight = 0f;
            controls2.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage2.getLayoutParams();
            controlLayoutParams.gravity = Gravity.NO_GRAVITY;
            outputImage2.setLayoutParams(controlLayoutParams);
        }
        else if(this.focusedLine == 3){

            ingressSelectionAdjustmentView3.setFocus(true, false);
            ingressSliderAdjustmentView3.setFocus(true, false);
            routingView3.setFocus(true);

            //controls3
            LinearLayout.LayoutParams controlLayoutParams = (LinearLayout.LayoutParams) controls3.getLayoutParams();
            controlLayoutParams.weight = 0f;
            controls3.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage3.getLayoutParams();
            controlLayoutParams.gravity = Gravity.NO_GRAVITY;
            outputImage3.setLayoutParams(controlLayoutParams);
        }
        else if(this.focusedLine == 4){

            ingressSelectionAdjustmentView4.setFocus(true, false);
            ingressSliderAdjustmentView4.setFocus(true, false);
            routingView4.setFocus(true);

            //controls4
            LinearLayout.LayoutParams controlLayoutParams = (LinearLayout.LayoutParams) controls4.getLayoutParams();
            controlLayoutParams.weight = 0f;
            controls4.setLayoutParams(controlLayoutParams);
            //OutputImage
            controlLayoutParams = (LinearLayout.LayoutParams) outputImage4.getLayoutParams();
            controlLayoutParams.gravity = Gravity.NO_GRAVITY;
            outputImage4.setLayoutParams(controlLayoutParams);
        }

        // Port labels depend on focus because they are shown only in the overview; skipped when
        // the layout has no port labels or no routing mode has resolved yet.
        if(portToRpd_1_1 != null && routingModeEnum != null){
            setRpdPortVisibilities(routingModeEnum, isRPDTx2, isRPDTx4, this.focusedLine);
        }

        // Runs after focusedLine changes so visibilities match the new focus.
        validateDigis();
    }

    /**
     * Computes visibility for routing buttons and OE views from focusedLine and the transmitter
     * flags, then applies them in one pass. A routing button shows when no line is focused or its
     * own line is. Example: focusedLine 2 with a digital TX1 and non-RPD TX2 shows oeView1, makes
     * oeView2 INVISIBLE so its space is kept, and hides routing buttons 1, 3 and 4.
     */
    private void validateDigis() {
        final int view1routingViewVisibility = focusedLine == 0 || focusedLine == 1 ? View.VISIBLE : View.GONE;
        final int view3routingViewVisibility = focusedLine == 0 || focusedLine == 3 ? View.VISIBLE : View.GONE;

        final int view2routingViewVisibility = focusedLine == 0 || focusedLine == 2 ? View.VISIBLE : View.GONE;
        final int view4routingViewVisibility = focusedLine == 0 || focusedLine == 4 ? View.VISIBLE : View.GONE;

        // By default each OE view follows its line's routing visibility and the RPD views stay
        // hidden.
        int view2oeGainVisibility = view2routingViewVisibility;
        int view2oeRpdGainVisibility = View.GONE;

        int view4oeGainVisibility = view4routingViewVisibility;
        int view4oeRpdGainVisibility = View.GONE;

        if(isRPDTx2){
            view2oeGainVisibility = View.GONE;
            view2oeRpdGainVisibility = view2routingViewVisibility;
        }
        if(isRPDTx4){
            view4oeGainVisibility = View.GONE;
            view4oeRpdGainVisibility = view4routingViewVisibility;
        }

        int view1oeGainVisibility = view1routingViewVisibility;
        int view1oeWeight = 1;

        int view3oeGainVisibility = view3routingViewVisibility;
        int view3oeWeight = 1;

        // A digital transmitter covers its pair, so its OE view stays shown while the paired line is focused
        if(focusedLine == 2 && isDigiTx1 && !isRPDTx2){
            view1oeGainVisibility = View.VISIBLE;

            view2oeGainVisibility = View.INVISIBLE;
        }
        else if(focusedLine == 4 && isDigiTx3 && !isRPDTx4){
            view3oeGainVisibility = View.VISIBLE;

            view4oeGainVisibility = View.INVISIBLE;
        }
        else if(focusedLine == 0){

            // In the overview a digital TX1 with a non-RPD TX2 hides oeView2 and gives oeView1
            // weight 2, so it takes the space of both; TX3 with oeView4 and oeView3 works the same
            // way.
            if (isDigiTx1 && !isRPDTx2) {
                view2oeGainVisibility = View.GONE;
                view1oeWeight = 2;
            }

            if (isDigiTx3 && !isRPDTx4) {
                view4oeGainVisibility = View.GONE;
                view3oeWeight = 2;
            }
        }

        // Weight is reassigned on every call, so leaving the overview or a TX1 that is no longer
        // digital returns oeView1 to weight 1.
        LinearLayout.LayoutParams oeLayoutParams = (LinearLayout.LayoutParams) oeView1.getLayoutParams();
        oeLayoutParams.weight = view1oeWeight;

        oeView1.setLayoutParams(oeLayoutParams);
        oeView1.setVisibility(view1oeGainVisibility);

        oeView2.setVisibility(view2oeGainVisibility);
        oeRpdView2.setVisibility(view2oeRpdGainVisibility);

        oeLayoutParams = (LinearLayout.LayoutParams) oeView3.getLayoutParams();
        oeLayoutParams.weight = view3oeWeight;

        oeView3.setLayoutParams(oeLayoutParams);
        oeView3.setVisibility(view3oeGainVisibility);

        oeView4.setVisibility(view4oeGainVisibility);
        oeRpdView4.setVisibility(view4oeRpdGainVisibility);

        // In the overview setFocus has already unfocused every OE view; with a line focused,
        // exactly the VISIBLE views are marked focused and INVISIBLE ones count as unfocused.
        if (focusedLine != 0) {
            oeView1.setFocus(view1oeGainVisibility == View.VISIBLE);
            oeView2.setFocus(view2oeGainVisibility == View.VISIBLE);
            oeRpdView2.setFocus(view2oeRpdGainVisibility == View.VISIBLE);
            oeView3.setFocus(view3oeGainVisibility == View.VISIBLE);
            oeView4.setFocus(view4oeGainVisibility == View.VISIBLE);
            oeRpdView4.setFocus(view4oeRpdGainVisibility == View.VISIBLE);
        }

        routingView1.setVisibility(view1routingViewVisibility);
        routingView2.setVisibility(view2routingViewVisibility);
        routingView3.setVisibility(view3routingViewVisibility);
        routingView4.setVisibility(view4routingViewVisibility);
    }

    @Override
    public void setOpenDialogListener(final OpenDialogListener openDialogListener){
        this.openDialogListener = openDialogListener;
    }

    /**
     * Reads gain, ingress mode and attenuation for ports 1 to 4 from the response, updates the
     * stored routing mode and the label visibilities, then writes both rows' labels. A port is
     * written only when all three of its values are present; otherwise its two labels keep their
     * old text. Both rows get the same text for a port; only their visibility differs.
     */
    private void updateRpdPortValues(final Map<String, Object> rawDataReceivedMap, final Integer routingModeValue) {

        final Double gain1 = StringUtils.numberValueOf(rawDataReceivedMap.get("GAIN_1"), Double.class);
        final Double gain2 = StringUtils.numberValueOf(rawDataReceivedMap.get("GAIN_2"), Double.class);
        final Double gain3 = StringUtils.numberValueOf(rawDataReceivedMap.get("GAIN_3"), Double.class);
        final Double gain4 = StringUtils.numberValueOf(rawDataReceivedMap.get("GAIN_4"), Double.class);

        final IngressModeACX mode1 = ObjectConvertUtils.convertInstanceOfObject(rawDataReceivedMap.get("ICS_1_MODE"), IngressModeACX.class);
        final IngressModeACX mode2 = ObjectConvertUtils.convertInstanceOfObject(rawDataReceivedMap.get("ICS_2_MODE"), IngressModeACX.class);
        final IngressModeACX mode3 = ObjectConvertUtils.convertInstanceOfObject(rawDataReceivedMap.get("ICS_3_MODE"), IngressModeACX.class);
        final IngressModeACX mode4 = ObjectConvertUtils.convertInstanceOfObject(rawDataReceivedMap.get("ICS_4_MODE"), IngressModeACX.class);

        final Integer att1 = StringUtils.numberValueOf(rawDataReceivedMap.get("ICS_1_ATT"), Integer.class);
        final Integer att2 = StringUtils.numberValueOf(rawDataReceivedMap.get("ICS_2_ATT"), Integer.class);
        final Integer att3 = StringUtils.numberValueOf(rawDataReceivedMap.get("ICS_3_ATT"), Integer.class);
        final Integer att4 = StringUtils.numberValueOf(rawDataReceivedMap.get("ICS_4_ATT"), Integer.class);

        // A value that yields no routing mode leaves the previous routingModeEnum in place, so
        // visibility keeps using the last known mask.
        RoutingMode routingModeE = RoutingMode.getRoutingMode(routingModeValue);
        if(routingModeE != null){
            this.routingModeEnum = routingModeE;
        }

        if(routingModeEnum != null) {
            setRpdPortVisibilities(routingModeEnum, isRPDTx2, isRPDTx4, focusedLine);
        }

        if(gain1 != null && att1 != null && mode1 != null) {
            setPortToRpdValue(portToRpd_1_1, 1, gain1, att1,  mode1);
            setPortToRpdValue(portToRpd_2_1, 1, gain1, att1,  mode1);
        }
        if(gain2 != null && att2 != null && mode2 != null) {
            setPortToRpdValue(portToRpd_1_2, 2, gain2, att2,  mode2);
            setPortToRpdValue(portToRpd_2_2, 2, gain2, att2,  mode2);
        }
        if(gain3 != null && att3 != null && mode3 != null) {
            setPortToRpdValue(portToRpd_1_3, 3, gain3, att3,  mode3);
            setPortToRpdValue(portToRpd_2_3, 3, gain3, att3,  mode3);

        }
        if(gain4 != null && att4 != null && mode4 != null) {
            setPortToRpdValue(portToRpd_1_4, 4, gain4, att4,  mode4);
            setPortToRpdValue(portToRpd_2_4, 4, gain4, att4, mode4);
        }
    }

    /**
     * Writes one label as "port: value" and colours it by ingress mode. LOW forces the attenuation
     * to 0 and uses the no-warning colour, PAD uses the warning colour, and any other mode the
     * error colour.
     */
    private void setPortToRpdValue(final TextView textView, final int port, final double gain, int attValue, final IngressModeACX ingressModeACX) {
        if(ingressModeACX == IngressModeACX.LOW){
            attValue = 0;
        } else if(ingressModeACX == IngressModeACX.HIGH){
           attValue = -50;
        }

        // The English locale keeps "." as the decimal separator whatever the device locale is.
        final Locale valueFormat = Locale.ENGLISH;
        // HIGH prints OFF instead of a number, whatever the gain.
        if(ingressModeACX == IngressModeACX.HIGH){
            textView.setText(String.format(valueFormat, "%d: OFF", port));
        } else {
            // Example: gain 2.0, attenuation -3 and mode PAD give 8.5 + 2.0 - 3 = 7.5, shown as
            // "2: 7.5" for port 2; with mode LOW the attenuation becomes 0 and the label reads "2:
            // 10.5".
            double value = 8.5 + gain + attValue;
            if(value > 0){
                if(value - value >= 0.5 ){
                    value += 1;
                }
            } else if(value < 0){
                if( value + (value * (-1)) <= -0.5 ){
                    value -= 1;
                }
            }

            // %.1f rounds the displayed value to one decimal place.
            textView.setText(String.format(valueFormat, "%d: %.1f",port, value ));
        }

        int colorResourceId;
        if(ingressModeACX == IngressModeACX.LOW){
            colorResourceId= WarningLevel.NO_WARNING_LEVEL.getColor();
        } else if(ingressModeACX == IngressModeACX.PAD){
            colorResourceId= WarningLevel.WARNING.getColor();
        } else {
            colorResourceId= WarningLevel.ERROR.getColor();
        }

        textView.setTextColor(getResources().getColor(colorResourceId));
    }

    /**
     * Shows a port label only when its bit in the routing mode's RPD control mask is set, its
     * transmitter is RPD and no line is focused. Bits 0 to 3 map to row 1 (TX2) ports 1 to 4, bits
     * 4 to 7 to row 2 (TX4). Example: mask 0x13 with both transmitters RPD and focusedLinePos 0
     * shows ports 1 and 2 of row 1 and port 1 of row 2; any focused line hides all eight.
     */
    private void setRpdPortVisibilities(final RoutingMode routingMode, final boolean rpdTx2, final boolean rpdTx4, final int focusedLinePos) {
        final int rpdCtrlMask = routingMode.getRpdCtrlMask();
        final boolean rpdTx2Enabled = rpdTx2 && focusedLinePos == 0;
        final boolean rpdTx4Enabled = rpdTx4 && focusedLinePos == 0;

        final int port11Visibility = rpdTx2Enabled && ((rpdCtrlMask & (1)) > 0) ? View.VISIBLE : View.GONE;
        final int port12Visibility = rpdTx2Enabled && ((rpdCtrlMask & (1 << 1)) > 0) ? View.VISIBLE : View.GONE;
        final int port13Visibility = rpdTx2Enabled && ((rpdCtrlMask & (1 << 2)) > 0) ? View.VISIBLE : View.GONE;
        final int port14Visibility = rpdTx2Enabled && ((rpdCtrlMask & (1 << 3)) > 0) ? View.VISIBLE : View.GONE;

        portToRpd_1_1.setVisibility(port11Visibility);
        portToRpd_1_2.setVisibility(port12Visibility);
        portToRpd_1_3.setVisibility(port13Visibility);
        portToRpd_1_4.setVisibility(port14Visibility);

        final int port21Visibility = rpdTx4Enabled && ((rpdCtrlMask & (1 << 4)) > 0) ? View.VISIBLE : View.GONE;
        final int port22Visibility = rpdTx4Enabled && ((rpdCtrlMask & (1 << 5)) > 0) ? View.VISIBLE : View.GONE;
        final int port23Visibility = rpdTx4Enabled && ((rpdCtrlMask & (1 << 6)) > 0) ? View.VISIBLE : View.GONE;
        final int port24Visibility = rpdTx4Enabled && ((rpdCtrlMask & (1 << 7)) > 0) ? View.VISIBLE : View.GONE;

        portToRpd_2_1.setVisibility(port21Visibility);
        portToRpd_2_2.setVisibility(port22Visibility);
        portToRpd_2_3.setVisibility(port23Visibility);
        portToRpd_2_4.setVisibility(port24Visibility);
     }

    private void updateRouting() {

        if(routingModeValue != null) {
            this.routingView1.setState(routingModeValue, routingSplitValue, isDigiTx1);
            this.routingView2.setState(routingModeValue, routingSplitValue, isDigiTx1);
            this.routingView3.setState(routingModeValue, routingSplitValue, isDigiTx3);
            this.routingView4.setState(routingModeValue, routingSplitValue, isDigiTx3);
        }
    }

    @Override
    public void onResume() {

    }

    /**
     * Notifies the dialog listener first, then opens the routing options fragment only when the
     * layout style setting is 0, passing the stored routing value, which is null before the first
     * response that carries one.
     */
    private OnClickListener routingClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(openDialogListener != null){
                openDialogListener.openingDialog();
            }

            if(UISettings.getSettings().getLayoutStyleEx() == 0) {
                mainActivity.pushFragment(RetRoutingOptionsFragment.newInstance(routingModeValue));
            }
        }
    };

    /**
     * Rereads each transmitter's driver from the system config, refreshes the digital and RPD
     * flags, then reapplies OE visibility and routing state from them.
     */
    private void validate(){
        final Map<String, Object> rawDataMap = mainActivity.getSysConfig();
        isDigiTx1 = DriverHelper.TX1.getDriverEnum(rawDataMap).isDigi();
        isRPDTx2 = DriverHelper.TX2.getDriverEnum(rawDataMap).isRpd();
        isDigiTx3 = DriverHelper.TX3.getDriverEnum(rawDataMap).isDigi();
        isRPDTx4 = DriverHelper.TX4.getDriverEnum(rawDataMap).isRpd();
        validateDigis();
        updateRouting();
    }

    /**
     * Returns true after collapsing a focused line back to the overview, so the caller treats the
     * exit as handled; returns false when already in the overview.
     */
    @Override
    public boolean ExitBlockTask() {
        if (focusedLine != 0) {
            setFocus(0);
            return true;
        }
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return false;
    }

    @Override
    public void setResponseReceived(Map<String, Object> resultMap) {
    }

    @Override
    public void openSettings() {
        // Opens the return-path settings fragment by class.
        mainActivity.pushFragment(RetSettingsFragment.class);
    }

    /**
     * validate runs first, even for a null map, so the flags are current before routing values are
     * handled. ROUTING and ROUTING_SPLIT are stored only when present, so updateRouting runs twice
     * per response: inside validate with the previous values and again here with the new ones.
     */
    @Override
    public void getResponseReceived(Map<String, Object> responseMap) {
        
        validate();

        if (responseMap != null) {

            final Integer routingModeValue = StringUtils.numberValueOf(responseMap.get("ROUTING"), Integer.class);
            final Integer routingSplitValue = StringUtils.numberValueOf(responseMap.get("ROUTING_SPLIT"), Integer.class);

            if(routingModeValue != null){
                this.routingModeValue = routingModeValue;
            }

            if(routingSplitValue != null){
                this.routingSplitValue = routingSplitValue;
            }

            updateRouting();

            if(portToRpd_1_1 != null){
                // Passes the routing value parsed from this response, not the stored one; when it
                // yields no mode, updateRpdPortValues keeps the previously stored mode.
                updateRpdPortValues(responseMap, routingModeValue);
            }
        }
    }
    
    /**
     * Shared base for the OE warning handlers above, adding the unknown-module helper they fall
     * back to.
     */
    private abstract class BaseRpdStatusHandler implements CustomDriverStatusHandler {
        
        /**
         * Evaluates flag 16 alone; an OK result becomes NO_WARNING_LEVEL so no indicator shows,
         * and any other level is returned unchanged.
         */
        protected WarningLevel getUnknownModuleFlag(final FlagMap flagMap){
            
            final WarningLevel moduleWarningLevel = FlagHelper.getWarningLevel(flagMap, new int[]{16});
            return WarningLevel.OK.equals(moduleWarningLevel) ? WarningLevel.NO_WARNING_LEVEL : moduleWarningLevel;
        }
    }
}
