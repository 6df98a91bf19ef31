/*
 * Builds the return-path settings screen from one inflated layout and reshapes it for the device
 * layout style read from UISettings, plus the extended-style flag, where 0 means the new style.
 * The setup methods choose which of four ReturnPathControlViews are shown, and for each one set
 * its message names, driver helpers, routing widgets and focus click handlers; several styles
 * chain one setup method into another, so the order of those calls matters. Only the AC9x00 style
 * queries the device: sendMessage requests the routing mode, and messageReceived matches replies
 * by app id and pushes the state into whichever routing views exist. The stored routing mode then
 * gates opening the routing options, and ExitBlockTask uses the controls' focus state to clear an
 * expanded control before the screen can be left.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.fragment.popupFragments.RetOldRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.RetRoutingOptionsFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.preference.UISettings.LayoutStyle;
import com.selvonix.ace8android.preference.UISettings.MessagingStyle;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.OutputTwoView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.ConnectionView;
import com.selvonix.ace8android.view.retPathViews.IngressSelectionAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.IngressSliderAdjustmentView;
import com.selvonix.ace8android.view.retPathViews.PluginConfigurationView;
import com.selvonix.ace8android.view.retPathViews.RetOePropertyTextView;
import com.selvonix.ace8android.view.retPathViews.ReturnPathControlView;
import com.selvonix.ace8android.view.routingViews.RetPathOldRoutingView;
import com.selvonix.ace8android.view.routingViews.RetPathRoutingView;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.util.HashMap;

public class ReturnPathFragment extends BaseNavigationFragment implements CommunicatingElement, OnBackPressedExtra{

    /**
     * Inflated layout that every setup and helper method searches; it is assigned in onCreateView
     * before setupViews runs.
     */
    private View root;

    /**
     * Assigned only in the non-AC9x00 branch of setupAC8700StyleLayout and stays null in every
     * other layout, which is why ExitBlockTask checks it for null.
     */
    private ConnectionView connectionView;
    /**
     * The four channel controls: setupAC8700StyleLayout uses 3 and 4 for channels 2 and 1,
     * setupAC9x00StyleLayout adds 1 and 2 for Tx4 and Tx3, and the ACE8 layout uses 1 alone.
     */
    private ReturnPathControlView controlView1;
    private ReturnPathControlView controlView2;
    private ReturnPathControlView controlView3;
    private ReturnPathControlView controlView4;

    /**
     * Created only by setupAC9x00StyleLayout; in any other layout they stay null, so
     * messageReceived checks each one before use.
     */
    private RetPathRoutingView retPathRoutingView1;
    private RetPathRoutingView retPathRoutingView2;
    private RetPathRoutingView retPathRoutingView3;
    private RetPathRoutingView retPathRoutingView4;

    /**
     * Created only in the AC9x00 layout when the extended style is not 0; they are hosted in
     * controlView3 and controlView4.
     */
    private RetPathOldRoutingView retPathOldRoutingView1;
    private RetPathOldRoutingView retPathOldRoutingView2;

    /**
     * Stays null until a routing-mode reply arrives; openRoutingSettings does nothing while it is
     * null.
     */
    private Integer routingModeInt = null;

    /**
     * Set true by setupAC9x00StyleLayout and setupAC8700StyleLayout; the ACE8-based layouts leave
     * it false, so ExitBlockTask then always returns false.
     */
    private boolean focusChangeEnabled =false;

    /**
     * App ids of requests still waiting for a reply, where -1 means none is pending; the
     * operation-mode ids reset to -1 after their first reply, but the routing-mode id is kept.
     */
    private int mAppIdOpMode1 = -1;
    private int mAppIdOpMode2 = -1;
    /**
     * True only when the device reported "Enabled"; a status-type reply sets them to false.
     */
    private boolean operationMode1 = false;
    private boolean operationMode2 = false;
    private int mAppIdRoutingMode = -1;

    /**
     * One listener shared by every routing widget passed to showRouting, so any routing button
     * opens the same options screen.
     */
    private final OnClickListener onRoutingClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openRoutingSettings();
        }
    };

    /**
     * The layout is inflated unattached (false) because the fragment's container adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_return_path2, container, false);
        // Needed so the refresh and save menu actions reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        setupViews();

        return root;
    }

    /**
     * Registers the control container in the inherited mContentViews, then runs the setup for the
     * current layout style. A style that no case matches keeps only the unfocused controls set
     * here.
     */
    private void setupViews(){
        mContentViews.add((ViewGroup)root.findViewById(R.id.control_container));

        controlView1 = (ReturnPathControlView) root.findViewById(R.id.return_control_1);
        controlView2 = (ReturnPathControlView) root.findViewById(R.id.return_control_2);
        controlView3 = (ReturnPathControlView) root.findViewById(R.id.return_control_3);
        controlView4 = (ReturnPathControlView) root.findViewById(R.id.return_control_4);
        // Every control starts unfocused; only the ACE8 layout later focuses controlView1.
        controlView1.setFocus(false);
        controlView2.setFocus(false);
        controlView3.setFocus(false);
        controlView4.setFocus(false);

        switch(UISettings.getSettings().getLayoutStyle()){
            case AC9x00:
                // AC9x00 first runs the AC8700 setup for controls 3 and 4 (Tx2 and Tx1), which
                // hides controls 1 and 2; the new-style call after it shows them again.
                setupAC8700StyleLayout();
                if(UISettings.getSettings().getLayoutStyleEx() == 0){//new style
                    setupAC9x00StyleLayout();
                }else{

                    // In the old style both routing widgets use index 0, and only the third
                    // argument differs between controlView3 and controlView4.
                    retPathOldRoutingView1 = (RetPathOldRoutingView) controlView3.showRouting(true, true, false, 0, onRoutingClick);
                    retPathOldRoutingView2 = (RetPathOldRoutingView) controlView4.showRouting(true, true, true, 0, onRoutingClick);
                    View routingTitle = root.findViewById(R.id.routingViewTitle);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) routingTitle.getLayoutParams();
                    // Moves the routing title down by 125 dp, converted to pixels for this
                    // display.
                    layoutParams.setMargins(0, ViewHelper.pixelsFromDP(getActivity().getBaseContext(), 125), 0, 0 );
                    routingTitle.setLayoutParams(layoutParams);
                    root.findViewById(R.id.omi_test_point_selection).setVisibility(View.GONE);
                    controlView1.setVisibility(View.GONE);
                    controlView2.setVisibility(View.GONE);
                }

                // Both AC9x00 variants allow focus changes on controls 3 and 4.
                controlView3.enableFocusChange();
                controlView4.enableFocusChange();
                break;
            case AC8700:
                setupAC8700StyleLayout();
                break;
            case ACE8:
                setupACE8StyleLayout();
                break;
            case AC3x10:
            case AC3x00:
                setupAC3x00StyleLayout();
                break;
        }
    }


    /**
     * Shared by AC3x00 and AC3x10. The new style reuses the single-channel ACE8 layout; the old
     * style builds on the two-channel AC8700 layout, then mirrors it and swaps controlView3's
     * level slider for an offset view.
     */
    private  void setupAC3x00StyleLayout() {
        // True for AC3x10, or for AC3x00 in the new style when messaging is not ACE. For example,
        // AC3x00 with extended style 0 and ACE messaging gives false.
        boolean showImg           = ( (UISettings.getSettings().getLayoutStyle() == LayoutStyle.AC3x00) && (UISettings.getSettings().getLayoutStyleEx() == 0) &&  (UISettings.getSettings().getMessageStyle() != MessagingStyle.ACE)  ) || (UISettings.getSettings().getLayoutStyle() == LayoutStyle.AC3x10);
        boolean AC30x10PluginImg  = (UISettings.getSettings().getLayoutStyle() == LayoutStyle.AC3x10);

        if(UISettings.getSettings().getLayoutStyleEx() == 0){//new style
            // ACE8 setup runs first, and this layout then hides controlView1's OE view and shows
            // its plugin and node with the output_1 image.
            setupACE8StyleLayout();
            controlView1.findViewById(R.id.oe_view).setVisibility(View.GONE);
            controlView1.showPlugin(showImg,true);
            controlView1.showNode(false,true,R.drawable.output_1);

        }else {
            // Must run before connectionView is used below. For AC3x00 and AC3x10 it takes the
            // non-AC9x00 branch, which is the only place connectionView is assigned.
            setupAC8700StyleLayout();
            root.findViewById(R.id.oe_view).setVisibility(View.GONE);

            connectionView.setMidConnectorAlign(ConnectionView.Align.RIGHT);

            // The level view is hidden here, so the click handler that setupAC8700StyleLayout put
            // on it can no longer be reached; the offset view's image gets the same focus toggle
            // instead.
            controlView3.findViewById(R.id.return_path_level_view).setVisibility(View.GONE);
            controlView3.findViewById(R.id.return_path_level_offset_view).setVisibility(View.VISIBLE);

            controlView3.findViewById(R.id.return_path_level_offset_view).findViewById(R.id.imageView).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The focus flag is read before changeFocus toggles it, so an unfocused
                    // control points the connection LEFT and a focused one clears it.
                    if (controlView3.mOnFocus == false)
                        connectionView.setFocus(ConnectionView.FocusState.LEFT);
                    else
                        connectionView.setFocus(ConnectionView.FocusState.NO_FOCUS);

                    controlView3.changeFocus();
                }
            });


            // The page-level plugin is shown unless the messaging style is ACE.
            showPlugin(UISettings.getSettings().getMessageStyle() != MessagingStyle.ACE);
            // controlView4 shows a plugin image only on AC3x10, and for AC3x10 both controls get
            // false as the second argument.
            controlView3.showPlugin(showImg,!AC30x10PluginImg);
            controlView4.showPlugin(AC30x10PluginImg,!AC30x10PluginImg);

            // On AC3x10 both plugins wrap onto several lines and the universal plug title is
            // shown.
            if(AC30x10PluginImg) {
                controlView3.setPluginMultiLine(true);
                controlView4.setPluginMultiLine(true);
                root.findViewById(R.id.universalPlugTitle).setVisibility(View.VISIBLE);
            }

            TextView returnPathGainTitleView = (TextView) root.findViewById(R.id.returnPathGainTitle);

            // AC3x00 only: sets the gain title's top margin to 234 dp, converted to pixels.
            if(UISettings.getSettings().getLayoutStyle() == LayoutStyle.AC3x00){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) returnPathGainTitleView.getLayoutParams();
                int marginTop = ViewHelper.pixelsFromDP(getMainActivity(), 234);

                layoutParams.topMargin = marginTop;
            }

            returnPathGainTitleView.setVisibility(View.VISIBLE);
            controlView3.showNode(false,AC30x10PluginImg,R.drawable.output_2);
            controlView4.showNode(false,AC30x10PluginImg,R.drawable.output_1);
            controlView3.setCenterWhenUnfocused(false);
            controlView4.setCenterWhenUnfocused(false);
            // controlView4 and the page-level slope, plugin and images are mirrored so that they
            // align to the right.
            controlView4.setMirrorView(true);
            connectionView.setCenterWhenUnfocused(false);
            setMirrorView(true);
        }

        // Both branches show the static output image and show and enable the slope slider.
        root.findViewById(R.id.stcOutputImage).setVisibility(View.VISIBLE);
        SliderAdjustmentView ret_slope= ((SliderAdjustmentView) root.findViewById(R.id.return_path_slope));
        ret_slope.setVisibility(View.VISIBLE);
        ret_slope.setEnabled(true);
    }

    /**
     * Single-channel layout: controlView1 carries the unnumbered gain and ingress messages and the
     * TX1 optical info, while the other three controls, the routing UI and the test-point selector
     * are hidden.
     */
    private void setupACE8StyleLayout(){

        IngressSliderAdjustmentView ingressSlider1 = (IngressSliderAdjustmentView) controlView1.findViewById(R.id.return_path_level_view);
        IngressSelectionAdjustmentView ingressSelection1 = (IngressSelectionAdjustmentView) controlView1.findViewById(R.id.ingress_selection_view);
        RetOePropertyTextView retOePropertyTextView1 = (RetOePropertyTextView) controlView1.findViewById(R.id.oe_view);

        retOePropertyTextView1.textToRight(true);
        retOePropertyTextView1.setDriverHelper(DriverHelper.TX1, new byte[]{(byte) 0xBE});

        controlView2.setVisibility(View.GONE);
        controlView3.setVisibility(View.GONE);
        controlView4.setVisibility(View.GONE);

        controlView1.findViewById(R.id.routingImageBtn).setVisibility(View.GONE);
        root.findViewById(R.id.routingViewTitle).setVisibility(View.GONE);
        root.findViewById(R.id.omi_test_point_selection).setVisibility(View.GONE);

        ingressSlider1.setMessage("return_path_gain");
        ingressSelection1.setMessage("ingress");

        OutputTwoView output1 = ((OutputTwoView) controlView1.findViewById(R.id.outputImage));
        output1.setImageSrc(R.drawable.out2checkbox_ret_clone);
        // The output checkbox on this control is bound to the "forward_path_output2" message and
        // uses its own image.
        output1.setMessageName("forward_path_output2");

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) output1.getLayoutParams();
        // Sets a 3 dp left margin, converted to pixels.
        layoutParams.setMargins(ViewHelper.pixelsFromDP(getMainActivity().getApplicationContext(), 3), 0, 0, 0);
        output1.setLayoutParams(layoutParams);


        // This control starts focused; focusChangeEnabled stays false here, so ExitBlockTask never
        // unfocuses it.
        controlView1.setFocus(true);

        mContentViews.add(controlView1);
    }

    /**
     * Adds controls 1 and 2 to the AC9x00 new-style screen for Tx4 and Tx3, and builds routing
     * widgets on all four controls. It relies on setupAC8700StyleLayout having already prepared
     * controls 3 and 4.
     */
    private void setupAC9x00StyleLayout(){
        IngressSliderAdjustmentView ingressSlider1 = (IngressSliderAdjustmentView) controlView1.findViewById(R.id.return_path_level_view);
        IngressSliderAdjustmentView ingressSlider2 = (IngressSliderAdjustmentView) controlView2.findViewById(R.id.return_path_level_view);
        IngressSelectionAdjustmentView ingressSelection1 = (IngressSelectionAdjustmentView) controlView1.findViewById(R.id.ingress_selection_view);
        IngressSelectionAdjustmentView ingressSelection2 = (IngressSelectionAdjustmentView) controlView2.findViewById(R.id.ingress_selection_view);

        RetOePropertyTextView retOePropertyTextView1 = (RetOePropertyTextView) controlView1.findViewById(R.id.oe_view);
        retOePropertyTextView1.setTitle("Tx4");
        retOePropertyTextView1.setMessage("rp_optical_info_4");
        retOePropertyTextView1.setDriverHelper(DriverHelper.TX4, new byte[]{(byte) 0xBE, (byte) 0xBF});

        RetOePropertyTextView retOePropertyTextView2 = (RetOePropertyTextView) controlView2.findViewById(R.id.oe_view);
        retOePropertyTextView2.setTitle("Tx3");
        retOePropertyTextView2.setMessage("rp_optical_info_3");
        retOePropertyTextView2.setDriverHelper(DriverHelper.TX3, new byte[]{(byte) 0xBE, (byte) 0xBF});

        ((OutputTwoView) controlView1.findViewById(R.id.outputImage)).setImageSrc(R.drawable.return_output_4);
        ((OutputTwoView) controlView2.findViewById(R.id.outputImage)).setImageSrc(R.drawable.return_output_3);

        //Slider messages
        ingressSlider1.setMessage("return_path_gain_4");
        ingressSlider2.setMessage("return_path_gain_3");
        ingressSelection1.setMessage("ingress_4");
        ingressSelection2.setMessage("ingress_3");


        // The routing index is the Tx number minus one: controlView1 (Tx4) gets 3, and
        // controlView4 (Tx1) gets 0.
        retPathRoutingView1 = (RetPathRoutingView) controlView1.showRouting(true, false, false, 3, onRoutingClick);
        retPathRoutingView2 = (RetPathRoutingView) controlView2.showRouting(true, false, false, 2, onRoutingClick);
        retPathRoutingView3 = (RetPathRoutingView) controlView3.showRouting(true, false, false, 1, onRoutingClick);
        retPathRoutingView4 = (RetPathRoutingView) controlView4.showRouting(true, false, false, 0, onRoutingClick);

        ingressSlider2.setEnabled(true);
        ingressSlider1.setEnabled(true);

        controlView1.enableFocusChange();
        controlView2.enableFocusChange();

        focusChangeEnabled = true;

        // Added as 2 then 1, after the AC8700 setup added 4 then 3, so mContentViews ends up as
        // the container followed by controls 4, 3, 2 and 1.
        mContentViews.add(controlView2);
        mContentViews.add(controlView1);

        // These controls must be shown again because setupAC8700StyleLayout, which runs first,
        // sets them to GONE.
        controlView1.setVisibility(View.VISIBLE);
        controlView2.setVisibility(View.VISIBLE);
    }

    /**
     * Two-channel layout: the message suffixes make controlView3 channel 2 and controlView4
     * channel 1. AC9x00 gives each control its own optical info, and other styles use one
     * page-level OE view with a connection graphic and focus toggles.
     */
    private void setupAC8700StyleLayout(){
        IngressSelectionAdjustmentView ingressSelection3 = (IngressSelectionAdjustmentView) controlView3.findViewById(R.id.ingress_selection_view);
        IngressSelectionAdjustmentView ingressSelection4 = (IngressSelectionAdjustmentView) controlView4.findViewById(R.id.ingress_selection_view);
        IngressSliderAdjustmentView ingressSlider3 = (IngressSliderAdjustmentView) controlView3.findViewById(R.id.return_path_level_view);
        IngressSliderAdjustmentView ingressSlider4 = (IngressSliderAdjustmentView) controlView4.findViewById(R.id.return_path_level_view);

        ingressSelection3.setMessage("ingress_2");
        ingressSelection4.setMessage("ingress_1");
        ingressSlider3.setMessage("return_path_gain_2");
        ingressSlider4.setMessage("return_path_gain_1");
        ingressSlider3.setEnabled(true);
        ingressSlider4.setEnabled(true);

        RetOePropertyTextView retOePropertyTextView3 = (RetOePropertyTextView) controlView3.findViewById(R.id.oe_view);
        RetOePropertyTextView retOePropertyTextView4 = (RetOePropertyTextView) controlView4.findViewById(R.id.oe_view);

        // The AC9x00 branch labels the controls Tx2 and Tx1 and binds each one to its own driver
        // helper and optical-info message.
        if (UISettings.getSettings().getLayoutStyle() == LayoutStyle.AC9x00) {
            retOePropertyTextView3.setTitle("Tx2");
            retOePropertyTextView3.setMessage("rp_optical_info_2");
            retOePropertyTextView3.setDriverHelper(DriverHelper.TX2, new byte[]{(byte) 0xBE, (byte) 0xBF});

            retOePropertyTextView4.setTitle("Tx1");
            retOePropertyTextView4.setMessage("rp_optical_info_1");
            retOePropertyTextView4.setDriverHelper(DriverHelper.TX1, new byte[]{(byte) 0xBE, (byte) 0xBF});
        } else {
            root.findViewById(R.id.omi_test_point_selection).setVisibility(View.GONE);

            controlView4.findViewById(R.id.return_path_level_view).findViewById(R.id.imageView).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same toggle as on controlView3, but pointing RIGHT, because channel
                            // 1 sits on the other side of the connection graphic.
                            if (controlView4.mOnFocus == false)
                                connectionView.setFocus(ConnectionView.FocusState.RIGHT);
                            else
                                connectionView.setFocus(ConnectionView.FocusState.NO_FOCUS);

                            controlView4.changeFocus();
                        }
                    }
            );

            controlView3.findViewById(R.id.return_path_level_view).findViewById(R.id.imageView).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (controlView3.mOnFocus == false)
                                connectionView.setFocus(ConnectionView.FocusState.LEFT);
                            else
                                connectionView.setFocus(ConnectionView.FocusState.NO_FOCUS);

                            controlView3.changeFocus();
                        }
                    }
            );

            // Per-control OE views and routing buttons are hidden; one page-level OE view on TX1
            // replaces them.
            retOePropertyTextView3.setVisibility(View.GONE);
            retOePropertyTextView4.setVisibility(View.GONE);
            root.findViewById(R.id.routingViewTitle).setVisibility(View.GONE);
            controlView3.findViewById(R.id.routingImageBtn).setVisibility(View.GONE);
            controlView4.findViewById(R.id.routingImageBtn).setVisibility(View.GONE);

            RetOePropertyTextView retOePropertyTextView = (RetOePropertyTextView) root.findViewById(R.id.oe_view);
            retOePropertyTextView.textToRight(false);
            retOePropertyTextView.setVisibility(View.VISIBLE);
            retOePropertyTextView.setDriverHelper(DriverHelper.TX1, new byte[]{(byte) 0xBE, (byte) 0xBF});

            // This is the only assignment of connectionView, and setupAC3x00StyleLayout depends on
            // it having run.
            connectionView = (ConnectionView) root.findViewById(R.id.connectionView);
            connectionView.setVisibility(View.VISIBLE);
        }

        ((OutputTwoView) controlView3.findViewById(R.id.outputImage)).setImageSrc(R.drawable.return_output_2);

        mContentViews.add(controlView4);
        mContentViews.add(controlView3);

        focusChangeEnabled=true;

        // The AC9x00 new-style setup shows these two again afterwards.
        controlView1.setVisibility(View.GONE);
        controlView2.setVisibility(View.GONE);
    }

    /**
     * Refresh re-sends the inherited messages, and save shows a toast and then stores the values.
     * Any other item goes to the superclass and returns its result; the two handled actions return
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){
            case R.id.action_refresh:{
                sendMessages(true);
                break;
            }
            case R.id.action_save:{
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * In the old style the two operation-mode queries are sent before the routing-mode query. Each
     * app id is recorded before its send so that messageReceived can match the reply.
     */
    private void getRoutingMode(){
        if(UISettings.getSettings().getLayoutStyleEx() != 0){
            EMSMessage operationMode1Message = getMainActivity().createMessage("return_path_operation_mode_1");

            if (operationMode1Message != null){
                mAppIdOpMode1 = operationMode1Message.getAppId();
                getMainActivity().sendMessage(operationMode1Message, this);
            }

            EMSMessage operationMode2Message = getMainActivity().createMessage("return_path_operation_mode_2");

            if (operationMode2Message != null){
                mAppIdOpMode2 = operationMode2Message.getAppId();
                getMainActivity().sendMessage(operationMode2Message, this);
            }
        }

        EMSMessage routingModeMessage = getMainActivity().createMessage("return_path_routing_mode_status");
        // The routing mode is queried in every style; the old routing views only read the
        // operation-mode flags when this reply arrives, so any flag reply that comes later is not
        // shown until the next query.
        if (routingModeMessage != null) mAppIdRoutingMode = routingModeMessage.getAppId();
        getMainActivity().sendMessage(routingModeMessage, this);
    }

    /**
     * Handles only replies that pass MessageHelper.isMessageOk and routes them by app id. A
     * message matching no pending id is ignored.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    @Override
    public void messageReceived(EMSMessage message) {
        if (MessageHelper.isMessageOk(message)) {
            if (message.getAppId() == mAppIdOpMode1) {
                // A status-type reply counts as disabled; any other reply is parsed and its
                // "value" field is compared with "Enabled".
                if (message.getMessageType().equals(MessageType.MESSAGE_TYPE_STATUS)) {
                    operationMode1 = false;
                } else {
                    HashMap messageFields = getMainActivity().parseMessage(message);
                    operationMode1 = messageFields.get("value").toString().equals("Enabled");
                }
                // Resetting to -1 means a later message with the same id is no longer treated as
                // this reply.
                mAppIdOpMode1 = -1;
            }
            else if (message.getAppId() == mAppIdOpMode2) {
                if (message.getMessageType().equals(MessageType.MESSAGE_TYPE_STATUS)) {
                    operationMode2 = false;
                } else {
                    HashMap messageFields = getMainActivity().parseMessage(message);
                    operationMode2 = messageFields.get("value").toString().equals("Enabled");
                }
                mAppIdOpMode2 = -1;
            }
            else if (message.getAppId() == mAppIdRoutingMode) {
                HashMap messageFields = getMainActivity().parseMessage(message);
                // The "value" field is parsed as an integer and kept for openRoutingSettings, and
                // is then applied to whichever routing widgets the current style created.
                routingModeInt = Integer.valueOf(messageFields.get("value").toString());

                if (routingModeInt != null) {
                    if (UISettings.getSettings().getLayoutStyleEx() == 0) {//new style
                        if (retPathRoutingView1 != null) retPathRoutingView1.setState(routingModeInt);
                        if (retPathRoutingView2 != null) retPathRoutingView2.setState(routingModeInt);
                        if (retPathRoutingView3 != null) retPathRoutingView3.setState(routingModeInt);
                        if (retPathRoutingView4 != null) retPathRoutingView4.setState(routingModeInt);
                    } else {
                        // The pairing is crossed on purpose: controlView3 is channel 2 and takes
                        // operationMode2, while controlView4 is channel 1 and takes
                        // operationMode1.
                        if (retPathOldRoutingView1 != null) retPathOldRoutingView1.setState(routingModeInt, operationMode2);
                        if (retPathOldRoutingView2 != null) retPathOldRoutingView2.setState(routingModeInt, operationMode1);
                    }
                }
            }
        }
    }

    @Override
    public void sendMessage() {
        // Only AC9x00 queries the device; every other style sends nothing from here.
        switch(UISettings.getSettings().getLayoutStyle()) {
            case AC9x00:
                getRoutingMode();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the routing options only after a routing-mode reply, passing the mode under
     * "routingMode". This fragment's menu is hidden before the options fragment is pushed.
     */
    private void openRoutingSettings(){

        if (routingModeInt == null) return;

        Bundle bundle = new Bundle();

        bundle.putInt("routingMode", routingModeInt);

        setMenuVisibility(false);

        if(UISettings.getSettings().getLayoutStyleEx() == 0) { //new style
            getMainActivity().pushFragment(RetRoutingOptionsFragment.class, bundle);
        } else {
            getMainActivity().pushFragment(RetOldRoutingOptionsFragment.class, bundle);
        }
    }

    @Override
    public boolean OnBackPressExit() {
        // Always false.
        return false;
    }

    /**
     * Clears focus on the first focused control, checking 1 to 4, so at most one control changes
     * per call. For 3 and 4 it also resets the connection graphic when it exists. Returns true
     * only if a control was unfocused.
     */
    @Override
    public boolean ExitBlockTask() {
        boolean bok = false;
        if ( focusChangeEnabled ){
            if ( controlView1.mOnFocus ) {
                controlView1.changeFocus();
                bok = true;
            }
            else if ( controlView2.mOnFocus ) {
                controlView2.changeFocus();
                bok = true;
            }
            else if ( controlView3.mOnFocus ) {
                controlView3.changeFocus();
                if ( connectionView != null )
                    connectionView.setFocus(ConnectionView.FocusState.NO_FOCUS);
                bok = true;
            }
            else if ( controlView4.mOnFocus ) {
                controlView4.changeFocus();
                if ( connectionView != null )
                    connectionView.setFocus(ConnectionView.FocusState.NO_FOCUS);
                bok = true;
            }
        }
        return bok;
    }

    /**
     * Toggles ALIGN_PARENT_RIGHT on the return image, static output image and path line, and
     * mirrors the slope and plugin views. An anchor of 0 removes the rule, so passing false aligns
     * them back to their defaults.
     */
    private void setMirrorView(boolean isMirror){
        int trueRule = RelativeLayout.TRUE;

        {
            SliderAdjustmentView ret_slope = ((SliderAdjustmentView) root.findViewById(R.id.return_path_slope));
            ret_slope.setMirrorView(isMirror);
        }

        {
            PluginConfigurationView pluginConfigurationView = (PluginConfigurationView) root.findViewById(R.id.return_path_plugin);
            pluginConfigurationView.setMirrorView(isMirror);
            View returnImage = root.findViewById(R.id.returnImage);
            RelativeLayout.LayoutParams returnImageParams = (RelativeLayout.LayoutParams) returnImage.getLayoutParams();

            returnImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isMirror ? trueRule : 0);
            // The changed params are set again so that the view is laid out with the new rule.
            returnImage.setLayoutParams(returnImageParams);

            View staticOutputImage = root.findViewById(R.id.stcOutputImage);
            RelativeLayout.LayoutParams staticOutputParams = (RelativeLayout.LayoutParams) staticOutputImage.getLayoutParams();

            staticOutputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isMirror ? trueRule : 0);
            staticOutputImage.setLayoutParams(staticOutputParams);

            View returnImagePathLine = root.findViewById(R.id.returnImagePathLine);
            RelativeLayout.LayoutParams returnLineParams = (RelativeLayout.LayoutParams) returnImagePathLine.getLayoutParams();

            returnLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isMirror ? trueRule : 0);
            returnImagePathLine.setLayoutParams(returnLineParams);
        }
    }

    /**
     * Shows or hides the page-level plugin, its image and its path line together; the plugin title
     * is always set to shown, even when the plugin is hidden.
     */
    private void showPlugin(boolean show){
        int visibility = show ? View.VISIBLE : View.GONE;
        root.findViewById(R.id.returnImage).setVisibility(visibility);
        root.findViewById(R.id.returnImagePathLine).setVisibility(visibility);
        PluginConfigurationView pluginConfigurationView = ((PluginConfigurationView) root.findViewById(R.id.return_path_plugin));
        pluginConfigurationView.setVisibility(visibility);
        pluginConfigurationView.showTitle(true);
    }
}
