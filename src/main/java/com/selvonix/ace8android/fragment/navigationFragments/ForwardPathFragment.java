/*
 * Builds the forward-path screen from one inflated scroll layout, then reshapes it for the active
 * layout style by hiding, showing, retitling and re-margining views and binding them to named
 * messages. onCreateView runs setupUI, which picks one per-style setup method; those methods set
 * the focusChangeEnabled flag and add views to the inherited mContentViews list before setupUI
 * adds the shared containers. sendMessage requests the adjustment mode and, for the AC9x00 style
 * only, the routing mode; messageReceived matches each reply by its stored app id and pushes the
 * value into both line views and the routing views. The ALC and routing fragments receive the last
 * values received, and a back press first moves focus out of a focused line.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import static com.selvonix.ace8android.utilities.ViewHelper.pixelsFromDP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.fragment.popupFragments.ALCSettingsFragment;
import com.selvonix.ace8android.fragment.popupFragments.ALCSettingsFragmentAC3x00;
import com.selvonix.ace8android.fragment.popupFragments.FwdRoutingOptionsFragment;
import com.selvonix.ace8android.fragment.popupFragments.PilotSettingsFragment;
import com.selvonix.ace8android.intergration.CommonValues;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.preference.UISettings.LayoutStyle;
import com.selvonix.ace8android.preference.UISettings.MessagingStyle;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.OutputTwoView;
import com.selvonix.ace8android.view.fwdPathViews.ForwardPathControlView;
import com.selvonix.ace8android.view.fwdPathViews.FwdOePropertyTextView;
import com.selvonix.ace8android.view.fwdPathViews.InputGainView;
import com.selvonix.ace8android.view.fwdPathViews.OffSetView;
import com.selvonix.ace8android.view.fwdPathViews.PilotsView;
import com.selvonix.ace8android.view.fwdPathViews.SliderAdjustmentView;
import com.selvonix.ace8android.view.routingViews.FwdPathRoutingView;
import com.selvonix.ace8android.view.routingViews.FwdPathRoutingView.StaticState;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

/**
 * Acts as a CommunicatingElement so it can be the reply target of the messages it sends, and as
 * OnBackPressedExtra so a back press can be turned into a focus change.
 */
public class ForwardPathFragment extends BaseNavigationFragment implements CommunicatingElement, OnBackPressedExtra{

	/**
	 * Each style except AC9x00 hides one of these two line views; AC9x00 keeps both and binds the
	 * right line to the "_1" messages and the left line to the "_2" messages.
	 */
	private ForwardPathControlView mFwdLeftLineView;
	private ForwardPathControlView mFwdRightLineView;
	private Button mALCButton;
	private OffSetView mOffsetView;	
	/**
	 * Routing view of the right line; set by AC9x00, AC8700, and AC3x00/AC3x10 with a nonzero
	 * layoutStyleEx, otherwise null, which messageReceived checks before updating it.
	 */
	private FwdPathRoutingView mRoutingView1 = null;
    /**
     * Routing view of the left line, set only by the AC9x00 style.
     */
    private FwdPathRoutingView mRoutingView2 = null;	
    /**
     * Takes focus in ExitBlockTask just before the focused line toggles its own focus.
     */
    private View mControlContainer;
    
	/**
	 * Last adjustment mode parsed from the "fp_adjustment_mode" reply; null until that reply
	 * arrives, and while null openALCSettings puts no mode in its bundle.
	 */
	private ValueIndexedEnum adjustmentMode = null;
	/**
	 * Last routing mode from the "forward_path_routing_mode_status" reply; null until then, and
	 * that request is only sent under AC9x00.
	 */
	private Integer routingModeInt = null;
	
	//For request the ALSC mode...
	private int mALSCMessageAppId;
	/**
	 * App id of the pending routing-status request; messageReceived compares each reply with it
	 * and sets it to -1 once handled, so the handled id no longer matches.
	 */
	private int mRModeMessageAppId;

	/**
	 * Set true by the setup methods that leave a line able to change focus; setupUI reads it to
	 * attach focus listeners and ExitBlockTask reads it before moving focus. It stays false for
	 * ACE8 and for AC3x00/AC3x10 with layoutStyleEx 0.
	 */
	private boolean focusChangeEnabled = false;

	/**
	 * Write-bit values given to the two output views in the AC9x00 style with layoutStyleEx 0; the
	 * RF2 value is also compared with the routing mode in messageReceived.
	 */
	private static final int ROUT_CTRL_ENABLE_RF2 = 2;
	private static final int ROUT_CTRL_ENABLE_RF4 = 8;
	private ScrollView root;
	/**
	 * Title shown next to the plugin chooser; assigned only by AC3x00 with non-ACE messaging and
	 * by AC3x10, and read by the left line's focus listener.
	 */
	TextView uniPlugTitleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setupUI must run after this assignment, since every view lookup goes through root.
		root = (ScrollView) inflater.inflate(R.layout.fragment_forward_path2, container, false);
		setupUI();
		
		// Enables the options menu whose refresh and save items onOptionsItemSelected handles.
		setHasOptionsMenu(true);
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The shared "forward_path_output2" instance is created only by setUpAC9x00StyleLayout
		// under this same condition, during onCreateView, which runs before onResume.
		if( UISettings.getSettings().getLayoutStyle() == LayoutStyle.AC9x00 && 
			UISettings.getSettings().getLayoutStyleEx() == 0)
			mCommunicatingElements.add(CommonValues.getInstance("forward_path_output2"));
	}

	private void setupUI() {
		
		ViewHelper.setupFocusHack(root);
		
		mALCButton = (Button) root.findViewById(R.id.alc_button);
		mALCButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openALCSettings();
			}
		});
		
		mFwdLeftLineView = (ForwardPathControlView) root.findViewById(R.id.fwdLeftLine);
		mFwdRightLineView = (ForwardPathControlView) root.findViewById(R.id.fwdRightLine);
		mControlContainer = root.findViewById(R.id.control_container);
		
		PilotsView pilotsView = (PilotsView) root.findViewById(R.id.pilots_table);
		pilotsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPilotSettings();
			}
		});
		
		// Exactly one style setup method runs; a style outside these five gets neither line
		// hidden, no offset or routing view set up, and focusChangeEnabled left false.
		LayoutStyle layoutStyle = UISettings.getSettings().getLayoutStyle();
		
		if( layoutStyle == LayoutStyle.AC9x00 )
		{
			setUpAC9x00StyleLayout();
		}
		else if (layoutStyle == LayoutStyle.AC8700)
		{
			setUpAC8700StyleLayout();
		}
		else if (layoutStyle == LayoutStyle.ACE8)
		{
			setUpACE8StyleLayout();
		}
		else if (layoutStyle == LayoutStyle.AC3x00) 
		{
			setUpAC3x00StyleLayout();
		}
		else if (layoutStyle == LayoutStyle.AC3x10) 
		{
			setUpAC3x10StyleLayout();
		}
		
		// Must follow the style setup, because the setup methods are what set focusChangeEnabled.
		if( focusChangeEnabled )
		{
			mFwdLeftLineView.setupListeners();
			mFwdRightLineView.setupListeners();
		}
		
		// Four small containers inside the pilots table; together with the two main containers
		// they are added after the style-specific views for every style.
		ViewGroup conrol_container_small1 = (ViewGroup) root.findViewById(R.id.pilots_table).findViewById(R.id.control_container1);
		ViewGroup conrol_container_small2 = (ViewGroup) root.findViewById(R.id.pilots_table).findViewById(R.id.control_container2);
		ViewGroup conrol_container_small3 = (ViewGroup) root.findViewById(R.id.pilots_table).findViewById(R.id.control_container3);
		ViewGroup conrol_container_small4 = (ViewGroup) root.findViewById(R.id.pilots_table).findViewById(R.id.control_container4);

		mContentViews.add((ViewGroup)root.findViewById(R.id.control_container));
		mContentViews.add((ViewGroup)root.findViewById(R.id.control_container_2));
		mContentViews.add(conrol_container_small1);
		mContentViews.add(conrol_container_small2);
		mContentViews.add(conrol_container_small3);
		mContentViews.add(conrol_container_small4);


	}

	/**
	 * Configures the single-line AC3x00 layout: layoutStyleEx 0 keeps the left line focused with
	 * interstage titles on its sliders, any other value keeps the right line with a static offset
	 * routing view, a visible offset view and separate title views. Both cases then show input and
	 * total but no optical section, hide the second output, and place the pilot/ALC container by a
	 * margin in dp.
	 */
	private void setUpAC3x00StyleLayout() {
		

		root.findViewById(R.id.ace8_preslope).setVisibility(View.GONE);
		
		root.findViewById(R.id.routingViewTitle).setVisibility(View.GONE);

		int layoutStyleEx = UISettings.getSettings().getLayoutStyleEx();
		MessagingStyle messageStyle = UISettings.getSettings().getMessageStyle();
		
		// Top margin in dp of control_container_2; e.g. layoutStyleEx 0 with non-ACE messaging
		// gives 468 + 103 = 571, while a nonzero layoutStyleEx with ACE messaging stays 503.
		int pilotAlcContainerTopMargin = 503;
		
		final ForwardPathControlView mainLine;

		if( layoutStyleEx == 0 )
		{
			pilotAlcContainerTopMargin = 468;
			mFwdRightLineView.setVisibility(View.GONE);
			mainLine = mFwdLeftLineView;
	    	mainLine.setFocus(true);
	    	
			((FwdPathRoutingView) mFwdLeftLineView.findViewById(R.id.routingImageBtn)).setVisibility(View.GONE);
			
		    ((SliderAdjustmentView) mainLine.findViewById(R.id.adjustment_slope)).setTitle("INTERSTAGE SLOPE");
		    ((SliderAdjustmentView) mainLine.findViewById(R.id.adjustment_gain)).setTitle("INTERSTAGE GAIN");
		    ((SliderAdjustmentView) mainLine.findViewById(R.id.total_gain)).setTitle("TOTAL GAIN");
		}
		else
		{
			mFwdLeftLineView.setVisibility(View.GONE);
			mainLine = mFwdRightLineView;
			// The right line starts unfocused and focusChangeEnabled is set, so the focus
			// listeners and ExitBlockTask can switch it later.
			mainLine.setFocus(false);
			
			// Offset view
			mOffsetView = (OffSetView) root.findViewById(R.id.offsetView);
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mOffsetView.getLayoutParams();
			// Pushes the offset view 248 dp down; the cast requires its parent to be a
			// LinearLayout.
			layoutParams.setMargins(0, pixelsFromDP(getActivity().getBaseContext(),248), 0, 0);
			mOffsetView.setLayoutParams(layoutParams);
			mOffsetView.setVisibility(View.VISIBLE);
			mOffsetView.showPathLineExtension(true);

			mContentViews.add(mOffsetView);
		    mRoutingView1 = (FwdPathRoutingView) mFwdRightLineView.findViewById(R.id.routingImageBtn);
			mRoutingView1.setStatic(true);
	    	mRoutingView1.setMapToUse(0);
	    	// Made static with the OFFSET_CONNECTION ordinal as state, so routing replies in
	    	// messageReceived leave this view unchanged.
	    	mRoutingView1.setState(StaticState.OFFSET_CONNECTION.ordinal());  
	    	
	    	((InputGainView) mainLine.findViewById(R.id.input_gain)).showGainMode(false);
	    	
	    	((TextView) root.findViewById(R.id.interstage_gain_title)).setVisibility(View.VISIBLE);
	    	((TextView) root.findViewById(R.id.interstage_slope_title)).setVisibility(View.VISIBLE);
	    	((TextView) root.findViewById(R.id.total_gain_title)).setVisibility(View.VISIBLE);
	    	
	    	focusChangeEnabled = true;
		}		
		
		mainLine.showOptical(false);
		mainLine.showInput(true);
		mainLine.showTotal(true);
		
		// Non-ACE messaging adds the amp container and the plugin chooser, which is why the
		// pilot/ALC container moves 103 dp further down.
		if( messageStyle != MessagingStyle.ACE )
		{
			View ampcontainer = root.findViewById(R.id.amp_container);

			mainLine.showPluginChooser(true);

			pilotAlcContainerTopMargin+=103;
			ampcontainer.setVisibility(View.VISIBLE);
		
			mContentViews.add((ViewGroup)ampcontainer);
		
			uniPlugTitleView = (TextView) root.findViewById(R.id.universal_plug_title);
			uniPlugTitleView.setVisibility(View.VISIBLE);
	
			// The left line is visible only when layoutStyleEx is 0, so the title listener exists
			// only in that case; the title hides while the left line has focus and shows when it
			// loses it.
			if(mFwdLeftLineView.getVisibility() == View.VISIBLE )
			mFwdLeftLineView.setOnFocusChangeExtraListener(new ForwardPathControlView.OnChangeFocusExtraListener() {
				@Override
				public void onFocusChanged(ForwardPathControlView source, boolean focus) {
					uniPlugTitleView.setVisibility(focus==false? View.VISIBLE:View.GONE);
				}
			});
		}
		else
		{
			((InputGainView) mainLine.findViewById(R.id.input_gain)).showGainMode(false);
		}

		((SliderAdjustmentView) mainLine.findViewById(R.id.input_slope)).setTitle("INPUT SLOPE");
		
		RelativeLayout layout = (RelativeLayout)root.findViewById(R.id.control_container_2);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		// Converts the chosen dp margin to pixels for the current display density.
		params.topMargin = pixelsFromDP(getActivity().getBaseContext(), pilotAlcContainerTopMargin);
		layout.setLayoutParams(params);
	    	
	    OutputTwoView outputTwoView = (OutputTwoView) mainLine.findViewById(R.id.output_control);
		outputTwoView.setVisibility(View.GONE);


		mContentViews.add((ViewGroup)mainLine.findViewById(R.id.input_gain).findViewById(R.id.control_container));
		mContentViews.add(mainLine);
	}
	
	/**
	 * Same steps as the AC3x00 setup, except that the port 3, preslope and trunk views are shown
	 * and the plugin chooser and title are always used without the amp container, so the margin
	 * always gets the extra 103 dp: 571 for layoutStyleEx 0, otherwise 606.
	 */
	private void setUpAC3x10StyleLayout() {
		

		root.findViewById(R.id.ace8_preslope).setVisibility(View.GONE);
		
		root.findViewById(R.id.routingViewTitle).setVisibility(View.GONE);
	
		root.findViewById(R.id.ac3x10_port3).setVisibility(View.VISIBLE);
		root.findViewById(R.id.ac3x10_preslope).setVisibility(View.VISIBLE);
		root.findViewById(R.id.ac3x10_trunk).setVisibility(View.VISIBLE);
		
		int layoutStyleEx = UISettings.getSettings().getLayoutStyleEx();
		UISettings.getSettings().getMessageStyle();
		
		int pilotAlcContainerTopMargin = 503;
		
		final ForwardPathControlView mainLine;

		if( layoutStyleEx == 0 )
		{
			pilotAlcContainerTopMargin = 468;
			mFwdRightLineView.setVisibility(View.GONE);
			mainLine = mFwdLeftLineView;
	    	mainLine.setFocus(true);
	    	
			((FwdPathRoutingView) mFwdLeftLineView.findViewById(R.id.routingImageBtn)).setVisibility(View.GONE);
			
		    ((SliderAdjustmentView) mainLine.findViewById(R.id.adjustment_slope)).setTitle("INTERSTAGE SLOPE");
		    ((SliderAdjustmentView) mainLine.findViewById(R.id.adjustment_gain)).setTitle("INTERSTAGE GAIN");
		    ((SliderAdjustmentView) mainLine.findViewById(R.id.total_gain)).setTitle("TOTAL GAIN");
		}
		else
		{
			mFwdLeftLineView.setVisibility(View.GONE);
			mainLine = mFwdRightLineView;
			mainLine.setFocus(false);
			
			// Offset view
			mOffsetView = (OffSetView) root.findViewById(R.id.offsetView);
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mOffsetView.getLayoutParams();
			layoutParams.setMargins(0, pixelsFromDP(getActivity().getBaseContext(),248), 0, 0);
			mOffsetView.setLayoutParams(layoutParams);
			mOffsetView.setVisibility(View.VISIBLE);
			mOffsetView.showPathLineExtension(true);

			mContentViews.add(mOffsetView);
		    mRoutingView1 = (FwdPathRoutingView) mFwdRightLineView.findViewById(R.id.routingImageBtn);
			mRoutingView1.setStatic(true);
	    	mRoutingView1.setMapToUse(0);
	    	mRoutingView1.setState(StaticState.OFFSET_CONNECTION.ordinal());  
	    	
	    	((InputGainView) mainLine.findViewById(R.id.input_gain)).showGainMode(false);
	    	
	    	((TextView) root.findViewById(R.id.interstage_gain_title)).setVisibility(View.VISIBLE);
	    	((TextView) root.findViewById(R.id.interstage_slope_title)).setVisibility(View.VISIBLE);
	    	((TextView) root.findViewById(R.id.total_gain_title)).setVisibility(View.VISIBLE);
	    	
	    	focusChangeEnabled = true;
		}		
		
		mainLine.showOptical(false);
		mainLine.showInput(true);
		mainLine.showTotal(true);
		
			// Unlike AC3x00, this runs regardless of messaging style.
			mainLine.showPluginChooser(true);

			pilotAlcContainerTopMargin+=103;
		
			uniPlugTitleView = (TextView) root.findViewById(R.id.universal_plug_title);
			uniPlugTitleView.setVisibility(View.VISIBLE);
	
			if(mFwdLeftLineView.getVisibility() == View.VISIBLE )
			mFwdLeftLineView.setOnFocusChangeExtraListener(new ForwardPathControlView.OnChangeFocusExtraListener() {
				@Override
				public void onFocusChanged(ForwardPathControlView source, boolean focus) {
					uniPlugTitleView.setVisibility(focus==false? View.VISIBLE:View.GONE);
				}
			});
		

		((SliderAdjustmentView) mainLine.findViewById(R.id.input_slope)).setTitle("INPUT SLOPE");
		
		RelativeLayout layout = (RelativeLayout)root.findViewById(R.id.control_container_2);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		params.topMargin = pixelsFromDP(getActivity().getBaseContext(), pilotAlcContainerTopMargin);
		layout.setLayoutParams(params);
	    	
	    OutputTwoView outputTwoView = (OutputTwoView) mainLine.findViewById(R.id.output_control);
		outputTwoView.setVisibility(View.GONE);


		mContentViews.add((ViewGroup)mainLine.findViewById(R.id.input_gain).findViewById(R.id.control_container));
		mContentViews.add(mainLine);
	}

	/**
	 * ACE8 keeps only the left line, focused, with routing hidden and its second output bound to
	 * the "forward_path_output2" message name; focusChangeEnabled stays false, so no focus
	 * listeners are attached. The pilot/ALC container sits 350 dp down.
	 */
	private void setUpACE8StyleLayout() {
		
	    RelativeLayout layout = (RelativeLayout)root.findViewById(R.id.control_container_2);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		params.topMargin = pixelsFromDP(getActivity().getBaseContext(), 350);
		layout.setLayoutParams(params);
		
		mFwdRightLineView.setVisibility(View.GONE);
		((FwdPathRoutingView) mFwdLeftLineView.findViewById(R.id.routingImageBtn)).setVisibility(View.GONE);
		root.findViewById(R.id.routingViewTitle).setVisibility(View.GONE);
		OutputTwoView outputTwoView = (OutputTwoView) mFwdLeftLineView.findViewById(R.id.output_control);
		outputTwoView.setImageSrc(R.drawable.out2checkbox_new);
		outputTwoView.setMessageName("forward_path_output2");
		mFwdLeftLineView.setFocus(true);
		
		mContentViews.add(mFwdLeftLineView);
		
	}

	/**
	 * AC8700 keeps only the right line, moves optical power to a standalone view gated on
	 * "plugin_operation_mode", shows the offset view and fixes routing to the static offset state.
	 * The output view shows a fixed image with its states disabled, and the pilot/ALC container
	 * sits 390 dp down.
	 */
	private void setUpAC8700StyleLayout() {
					
		mOffsetView = (OffSetView) root.findViewById(R.id.offsetView);										
										
		RelativeLayout layout = (RelativeLayout)root.findViewById(R.id.control_container_2);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		params.topMargin = pixelsFromDP(root.getContext(), 390);
		layout.setLayoutParams(params);
		
		root.findViewById(R.id.ace8_preslope).setVisibility(View.GONE);
		root.findViewById(R.id.routingViewTitle).setVisibility(View.GONE);
		
		root.findViewById(R.id.alone_optical_power_view).setVisibility(View.VISIBLE);
				
		mFwdRightLineView.findViewById(R.id.optical_power_view).setVisibility(View.GONE);
		
		mFwdLeftLineView.setVisibility(View.GONE);
		
	
		mOffsetView.setVisibility(View.VISIBLE);
		
		OutputTwoView outputTwoView = (OutputTwoView) mFwdRightLineView.findViewById(R.id.output_control);
		outputTwoView.setImageSrc(R.drawable.forward_output_1);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outputTwoView.getLayoutParams();
		layoutParams.setMargins(0, 0 , pixelsFromDP(getActivity().getBaseContext(),9), 0);
		outputTwoView.setLayoutParams(layoutParams);
		outputTwoView.setStatesDisabled(true);
		
		mRoutingView1 = (FwdPathRoutingView) mFwdRightLineView.findViewById(R.id.routingImageBtn);
    	mRoutingView1.setStatic(true);
    	mRoutingView1.setMapToUse(0);
    	mRoutingView1.setState(StaticState.OFFSET_CONNECTION.ordinal());
    	
    	
    	
    	FwdOePropertyTextView aloneFwdOePropertyTextView = (FwdOePropertyTextView) root.findViewById(R.id.alone_optical_power_view);
    	aloneFwdOePropertyTextView.setEnableMessage("plugin_operation_mode");
    	aloneFwdOePropertyTextView.setFlagsToCheck(new int[]{8,9});
    	        	
    	mFwdRightLineView.setFocus(false);
    	
    	mContentViews.add(mFwdRightLineView);
    	mContentViews.add(mOffsetView);
    	
    	focusChangeEnabled = true;  	
	}
	
	/**
	 * AC9x00 keeps both lines, binding the right line's optical power, slope, gain and input
	 * sliders to the "_1" messages (title Rx1) and the left line's to the "_2" messages (title
	 * Rx2), and opens routing options when either routing view is tapped.
	 */
	private void setUpAC9x00StyleLayout() {
				
        root.findViewById(R.id.ace8_preslope).setVisibility(View.GONE);

		mRoutingView2 = (FwdPathRoutingView) mFwdLeftLineView.findViewById(R.id.routingImageBtn);
		mRoutingView1 = (FwdPathRoutingView) mFwdRightLineView.findViewById(R.id.routingImageBtn);
		
		View.OnClickListener onRoutingClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRoutingOptions();
			}
		};
		
	    
		OutputTwoView outputTwoView1 = (OutputTwoView) mFwdRightLineView.findViewById(R.id.output_control);
		OutputTwoView outputTwoView2 = (OutputTwoView) mFwdLeftLineView.findViewById(R.id.output_control);

		// layoutStyleEx 0 makes both second outputs switches fed by one shared CommonValues
		// instance; createInstace must run before any getInstance call, and the instance's message
		// is sent before the views are added as listeners.
		if( UISettings.getSettings().getLayoutStyleEx() == 0 )
		{
			CommonValues.createInstace(getMainActivity(), "forward_path_output2");
			CommonValues.getInstance("forward_path_output2").sendMessage();
            
			// Output 2 uses write bit ROUT_CTRL_ENABLE_RF2 (2) and output 4 uses
			// ROUT_CTRL_ENABLE_RF4 (8); both toggle between 0 and 1 and both listen to the same
			// instance.
			outputTwoView1.setOnOffValues(0, 1);
			outputTwoView1.setwBit(ROUT_CTRL_ENABLE_RF2);
			outputTwoView1.setOutputNumber(2);
			outputTwoView1.setMessageName("forward_path_output2");
		
			outputTwoView2.setOnOffValues(0, 1);
			outputTwoView2.setwBit(ROUT_CTRL_ENABLE_RF4);
			outputTwoView2.setOutputNumber(4);
			outputTwoView2.setMessageName("forward_path_output2");
			
			CommonValues.getInstance("forward_path_output2").addListener(outputTwoView1);
			CommonValues.getInstance("forward_path_output2").addListener(outputTwoView2);
			
			mRoutingView2.setOnClickListener(onRoutingClick);
			mRoutingView1.setOnClickListener(onRoutingClick);
		}
		else
		{
			// Any other layoutStyleEx shows both outputs as fixed images with states disabled and
			// no message name, each given a 9 dp margin on one side, and shows the left line's
			// offset.
			outputTwoView1.setStatesDisabled(true);
			outputTwoView2.setStatesDisabled(true);		
			outputTwoView1.setMessageName(null);
			outputTwoView2.setMessageName(null);
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outputTwoView1.getLayoutParams();
			layoutParams.setMargins(0, 0 , pixelsFromDP(getActivity().getBaseContext(),9), 0);
			outputTwoView1.setLayoutParams(layoutParams);
			
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) outputTwoView2.getLayoutParams();
			layoutParams1.setMargins(pixelsFromDP(getActivity().getBaseContext(),9), 0, 0, 0);
			outputTwoView2.setLayoutParams(layoutParams1);
			
			outputTwoView1.setImageSrc(R.drawable.forward_output_1);
			outputTwoView2.setImageSrc(R.drawable.forward_output_2);
			
			mFwdLeftLineView.showOffset(true);
			mRoutingView2.setOnClickListener(onRoutingClick);
			mRoutingView1.setOnClickListener(onRoutingClick);	
		}
		
	    FwdOePropertyTextView rightFwdOePropertyTextView = (FwdOePropertyTextView) mFwdRightLineView.findViewById(R.id.optical_power_view);
	    rightFwdOePropertyTextView.setEnableMessage("plugin_operation_mode_1");
		rightFwdOePropertyTextView.setMessage("optical_power_1");
		rightFwdOePropertyTextView.set2ndMessage("fp_optical_reference_value_1");
    	rightFwdOePropertyTextView.setFlagsToCheck(new int[]{8,9});
    	rightFwdOePropertyTextView.setTitle("Rx1");
    	
        SliderAdjustmentView slope = (SliderAdjustmentView) mFwdRightLineView.findViewById(R.id.adjustment_slope);
        SliderAdjustmentView gain = (SliderAdjustmentView) mFwdRightLineView.findViewById(R.id.adjustment_gain);
        SliderAdjustmentView input = (SliderAdjustmentView) mFwdRightLineView.findViewById(R.id.adjustment_optical_input);

        slope.setMessage("interstage_slope_1");
        gain.setMessage("interstage_gain_1");
        input.setMessage("optical_input_level_1").setEnableMessage("plugin_operation_mode_1");

    	
    	FwdOePropertyTextView leftFwdOePropertyTextView = (FwdOePropertyTextView) mFwdLeftLineView.findViewById(R.id.optical_power_view);
    	leftFwdOePropertyTextView.setEnableMessage("plugin_operation_mode_2");
    	leftFwdOePropertyTextView.setMessage("optical_power_2");
    	leftFwdOePropertyTextView.set2ndMessage("fp_optical_reference_value_2");
    	leftFwdOePropertyTextView.setFlagsToCheck(new int[]{10,11});
    	leftFwdOePropertyTextView.setTitle("Rx2");
    	
        SliderAdjustmentView slope1 = (SliderAdjustmentView) mFwdLeftLineView.findViewById(R.id.adjustment_slope);
        SliderAdjustmentView gain1 = (SliderAdjustmentView) mFwdLeftLineView.findViewById(R.id.adjustment_gain);
        SliderAdjustmentView input1 = (SliderAdjustmentView) mFwdLeftLineView.findViewById(R.id.adjustment_optical_input);
        
        slope1.setMessage("interstage_slope_2");
        gain1.setMessage("interstage_gain_2");
        input1.setMessage("optical_input_level_2").setEnableMessage("plugin_operation_mode_2");
        
        // The PKF check is applied only to the second receiver's input slider and optical power
        // view.
        input1.setPKFCheck(UISettings.getSettings().usesPartialACEMessaging(), "RX2_PKF");
        leftFwdOePropertyTextView.setPKFCheck(UISettings.getSettings().usesPartialACEMessaging(), "RX2_PKF");
    
    	mContentViews.add(mFwdRightLineView);
    	mContentViews.add(mFwdLeftLineView);
    	
    	focusChangeEnabled = true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;

		// Refresh delegates to the base class's sendMessages; save shows a toast before
		// saveValues; other items fall through to the superclass, whose result is returned.
		switch (item.getItemId()) {

		case R.id.action_refresh:

			sendMessages(true);
			
			break;
			
		case R.id.action_save:
			Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
			saveValues();
			break;
			
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		
		return retVal;
	}

	private void getALSCMode()
	{
		// createMessage may return null, in which case nothing is sent and the stored app id keeps
		// its previous value.
		EMSMessage message = getMainActivity().createMessage("fp_adjustment_mode");
		if (message != null) {
			mALSCMessageAppId = message.getAppId();
			getMainActivity().sendMessage(message, this);
		}
	}
	
	private void getOperationModes()
	{
		EMSMessage message = getMainActivity().createMessage("forward_path_routing_mode_status");
		if( message != null )
		{
			mRModeMessageAppId = message.getAppId();
			getMainActivity().sendMessage(message, this);
		}
	}
	
	@Override
	public void messageReceived(EMSMessage message) {

		// Replies that fail MessageHelper.isMessageOk are dropped without changing any state; the
		// routing id is compared before the adjustment-mode id.
		if(MessageHelper.isMessageOk(message))
		{
			int appId = message.getAppId();
			if (appId == mRModeMessageAppId) {
				
				// The "value" field is read as text and parsed, so a non-numeric value makes
				// Integer.valueOf throw NumberFormatException.
				routingModeInt = Integer.valueOf(getMainActivity().parseMessage(message).get("value").toString());
				if (routingModeInt != null) {
					// E.g. mode 3 disables input gain on the right line and enables it on the
					// left; mode 2 does the reverse; any other mode enables both.
					mFwdRightLineView.setInputGainEnabled(routingModeInt != 3);
					mFwdLeftLineView.setInputGainEnabled(routingModeInt != ROUT_CTRL_ENABLE_RF2);
					if (mRoutingView1 != null) {
						// Static routing views keep their fixed offset state.
						if (!mRoutingView1.isStatic()) {
							mRoutingView1.setState(routingModeInt);
						}
					}
					if( mRoutingView2 != null )
					{
						if(!mRoutingView1.isStatic() )
							mRoutingView2.setState(routingModeInt);
					}
				}
				
				mRModeMessageAppId = -1;
			}
			else if (appId == mALSCMessageAppId) {
				
				// The cast expects the parsed value to be a ValueIndexedEnum; it is kept for
				// openALCSettings and given to both line views, visible or not.
				adjustmentMode = (ValueIndexedEnum) getMainActivity().parseMessage(message).get("value");
				mFwdLeftLineView.setAdjustmentMode(adjustmentMode);
				mFwdRightLineView.setAdjustmentMode(adjustmentMode);
				mALSCMessageAppId = -1;
			}
		}
		 
	}

	@Override
	public void sendMessage() {
		// Routing status is requested only for AC9x00; the adjustment mode is requested for every
		// style.
		if( UISettings.getSettings().getLayoutStyle() == LayoutStyle.AC9x00 )
			{
			getOperationModes();
			}
		getALSCMode();
				
	}
	
	private void openALCSettings() {
		// Hides this fragment's menu items before the next fragment is pushed.
		setMenuVisibility(false);
		
		Bundle bundle = new Bundle();
		if( adjustmentMode != null )
			bundle.putInt("adjustmentMode", adjustmentMode.enumerationValue());
		
		// Only AC3x00 gets its own ALC fragment; AC3x10 and every other style use the general one.
		if( UISettings.getSettings().getLayoutStyle() != LayoutStyle.AC3x00 )
			getMainActivity().pushFragment(ALCSettingsFragment.class, bundle);
		else
			getMainActivity().pushFragment(ALCSettingsFragmentAC3x00.class, bundle);
	}
	
	private void openRoutingOptions() {
		
		setMenuVisibility(false);
		
		Bundle bundle = new Bundle();
		// The routing mode is unknown until its status reply has arrived
		if( routingModeInt != null )
			bundle.putInt("routingMode", routingModeInt);
		
		getMainActivity().pushFragment(FwdRoutingOptionsFragment.class, bundle);
	}
	
	private void openPilotSettings() {
		
		setMenuVisibility(false);
		
		// Pilot settings are pushed with no bundle.
		getMainActivity().pushFragment(PilotSettingsFragment.class);
	}

	@Override
	public boolean OnBackPressExit() {

		// Always returns false.
		return false;
	}

	@Override
	public boolean ExitBlockTask() {

		// Returns true only when a line had focus and it was moved: the control container takes
		// focus and that line toggles its focus. Otherwise false, including whenever
		// focusChangeEnabled is false. The right line is checked first.
		boolean bok = false;
		if(focusChangeEnabled)
		{
			if(mFwdRightLineView.mOnFocus)
			{
				mControlContainer.requestFocus();
				mFwdRightLineView.changeFocus();
				bok = true;
			}
			else if(mFwdLeftLineView.mOnFocus)
			{
				mControlContainer.requestFocus();
				mFwdLeftLineView.changeFocus();
				bok = true;
			}
		}


		return bok;

	}
}
