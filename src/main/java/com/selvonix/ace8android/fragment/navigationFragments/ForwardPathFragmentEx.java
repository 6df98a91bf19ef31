/*
 * Builds the forward path page around a device-specific ForwardPathElement. At view creation the
 * element class named in the UI settings is created by reflection and put in the control container
 * in place of the placeholder. The settings button, pilots table, ALSC status and alignment
 * buttons are then wired around it. Their visibility is recomputed from the system configuration
 * map and session info each time the fragment polls. A PollingElement supplies its own poll
 * message and receives the parsed replies; otherwise the fragment requests the adjustment mode
 * itself and matches the reply by app id. Back handling is passed to the element.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments.PilotSettingsFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.PollingElement;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.fwdPathViews.ALSCStatusView;
import com.selvonix.ace8android.view.special.CustomSettingsElement;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.statusViews.AC6918AlignButton;
import com.selvonix.ace8android.view.statusViews.AutoAlignButton;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardPathFragmentEx extends BaseNavigationFragment implements CommunicatingElement, OnBackPressedExtra, OpenDialogListener {
	/** Logger */
	private static final Logger logger = LoggerFactory.getLogger(ForwardPathFragmentEx.class);

	/**
	 * Message name used to create the adjustment mode request whose reply is passed to
	 * setAdjustmentMode.
	 */
	private static final String REQUEST_ADJ_MODE = "fp_adjustment_mode";
	/**
	 * Modem driver ids which mean that no transponder driver is present.
	 */
	private static final byte[] NO_TRANSPONDER_DRIVERS = {0,1,2,(byte)0xff};
	/**
	 * Prepended to the class name from the layout settings, so the configured name must be a
	 * simple class name inside this package.
	 */
	private static final String LAYOUT_PACKAGE_PREFIX = "com.selvonix.ace8android.view.special.";

	private ScrollView root;
	private ForwardPathElement fwdPathElement;
	private ALSCStatusView alscStatus;
	private Button settingsButton;
	private ViewGroup commonControls;
	private View pilotsTable;
	private AC6918AlignButton setLevelsEnableAlscButton;
	private AutoAlignButton autoAlingButton;

	/**
	 * App id of the pending adjustment mode request. It is set when the request is sent and reset
	 * to -1 when its reply arrives, so later replies go to the polling element instead.
	 */
	private int alscAppId;
	/**
	 * Becomes true once the auto-align button has been shown and stays true, so from then on every
	 * sendMessage also asks that button to poll.
	 */
	private boolean autoAlignButtonUsed = false;
	/**
	 * Pilot count from the settings, read in setupUI; a count of zero hides the pilots table in
	 * invalidateLayout.
	 */
	private int pilotCount = 0;


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// root must be assigned before setupUI, because every view lookup there goes through it.
		root = (ScrollView)inflater.inflate(R.layout.fragment_forward_path_ex, container, false);
		ViewHelper.setupFocusHack(root);
		setupUI();

		// Enables the options menu so that save and refresh reach onOptionsItemSelected.
		setHasOptionsMenu(true);

		return root;
	}

	/**
	 * Runs once from onCreateView and ends with invalidateLayout, which needs pilotsTable,
	 * alscStatus and both buttons to be found first. Any failure creating the element is rethrown
	 * as a RuntimeException, so setup never continues past that point with a half-built element.
	 */
	private void setupUI() {
		// instantiate UI to support different settings
		DeviceConfigurationDefinition.ForwardPathLayoutEx layoutEx = UISettings.getSettings().getForwardPathLayoutEx();
		if (layoutEx != null) {
			String classEx = LAYOUT_PACKAGE_PREFIX + layoutEx.getClassEx();
			/**
			 *	ForwardPathElement expects a constructor with type Context
			 */
			try {
				// The configured class needs a public constructor that takes a Context; the
				// hosting activity is passed to it.
				fwdPathElement = (ForwardPathElement) Class.forName(classEx).getConstructor(Context.class).newInstance(getActivity());
			} catch (ClassNotFoundException e) {
				logger.error("Defined LayoutEx class was not found: {}", classEx, e);
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				logger.error("Defined LayoutEx class does not implement constructor for with attribute type Context: {}", classEx, e);
				throw new RuntimeException(e);
			} catch (Exception e) {
				logger.error("Unexpected exception when initializing LayoutEx class: {}", classEx, e);
				throw new RuntimeException(e);
			}
			String extraSettingsLayout = layoutEx.getExtraSettingsLayout();
			if (extraSettingsLayout != null) {
				// An unknown layout name makes getIdentifier return 0, and inflating that throws.
				// The exception is caught and only logged, so the page still opens without the
				// extra settings.
				try {
					ViewGroup extraSettings = (ViewGroup) root.findViewById(R.id.extra_settings);
					int resId = getResources().getIdentifier(extraSettingsLayout, "layout", getActivity().getPackageName());
					View.inflate(getActivity(), resId, extraSettings);
				} catch (Exception e) {
					logger.debug("Unexpected exception while inflating extra settings from layout: {}", extraSettingsLayout, e);
				}
			}
		}

		ViewGroup controlContainer = (ViewGroup) root.findViewById(R.id.control_container);
		ViewGroup fpContainer = (ViewGroup) controlContainer.findViewById(R.id.control_container1);
		commonControls  = (ViewGroup) controlContainer.findViewById(R.id.control_container2);

		Map<String, Object> sysConf = getMainActivity().getSysConfig();
		Driver stationDrv = DriverHelper.STATION.getDriverEnum(sysConf);
		if(ACDriver.AC9400.equals(stationDrv)) {
			// wide device type: narrow the common controls with extra side margins
			ViewGroup.MarginLayoutParams cclayout = (ViewGroup.MarginLayoutParams) commonControls.getLayoutParams();
			int widen = getResources().getDimensionPixelOffset(R.dimen.fwd_wide_settings_narrowing_size);

			// The same amount is added to each side. For example, a narrowing of 20 px removes 40
			// px from the width of the common controls.
			cclayout.leftMargin += widen;
			cclayout.rightMargin += widen;
			commonControls.setLayoutParams(cclayout);
		}

		ViewGroup extraSettingsContainer = (ViewGroup) root.findViewById(R.id.extra_settings);

		// The element takes over the placeholder's id and index 0, so layout rules in the
		// container that refer to that id still resolve.
		int resId = fpContainer.getId();
		controlContainer.removeView(fpContainer);

		ViewGroup swl = (ViewGroup) fwdPathElement;
		// Lets the element report an opening dialog, which hides this fragment's menu through
		// openingDialog.
		fwdPathElement.setOpenDialogListener(this);
		swl.setId(resId);
		controlContainer.addView(swl, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		//create pilot/levels view for standalone device
		pilotsTable = root.findViewById(R.id.pilots_table_ex2);

		DeviceConfigurationDefinition.PilotSettings pilotSettings = UISettings.getSettings().getPilotSettings();
		// More than one pilot with calculation enabled selects the second table. For example, a
		// count of 1 always gives pilots_table_ex, whatever the calculation flag is.
		if (pilotSettings.getCount() > 1 && pilotSettings.getUseCalc()) pilotsTable = root.findViewById(R.id.pilots_table_ex2);
		else pilotsTable = root.findViewById(R.id.pilots_table_ex);

		pilotsTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {openPilotSettings();}
		});

		alscStatus = root.findViewById(R.id.ALSC_status);

		settingsButton = commonControls.findViewById(R.id.settings_button);
		// A CustomSettingsElement carries its own settings button. The common button is hidden,
		// and the click listener and the showSettings visibility below are applied to the
		// element's button instead.
		if (fwdPathElement instanceof CustomSettingsElement) {
			settingsButton.setVisibility(View.GONE);
			settingsButton = swl.findViewById(R.id.settings_button);
		}
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fwdPathElement != null) {
					// Hides the menu while the element's settings are open.
					setMenuVisibility(false);
					fwdPathElement.openSettings();
				}
			}
		});
		int visibility = View.VISIBLE;

		// The showSettings flag applies to whichever button was chosen above.
		if (!UISettings.getSettings().getForwardPathLayoutEx().showSettings()) {
			visibility = View.GONE;
		}
		settingsButton.setVisibility(visibility);

		// resize common controls
		validateCommonControlsOffset();
		pilotCount = UISettings.getSettings().getPilotSettings().getCount();
		contentViews.add(controlContainer);
		contentViews.add(swl);
		contentViews.add(commonControls);
		contentViews.add(extraSettingsContainer);
		// Groups the element exposes are added too; a null result simply adds nothing.
		List<ViewGroup> views = fwdPathElement.getViewGroups();
		if (views != null) {
			contentViews.addAll(views);
		}
		setLevelsEnableAlscButton = root.findViewById(R.id.pilotLevelAlscButton);
		autoAlingButton = root.findViewById(R.id.autoalignbtn);

		invalidateLayout();
	}

	/**
	 * A nonzero offset from the element is taken as dp and becomes the top margin of the common
	 * controls in pixels, while zero keeps the margin from the layout. The params object is
	 * changed in place during setup, before the view is attached.
	 */
	private void validateCommonControlsOffset() {
		int fallbackOffset = fwdPathElement.getCommonControlOffset();
		if (fallbackOffset!= 0) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) commonControls.getLayoutParams();
			params.topMargin = ViewHelper.pixelsFromDP(getActivity(), fallbackOffset);
		}
	}

	/**
	 * Recomputes visibility from the current system configuration map. It is called at setup and
	 * on every poll, so changes to the map after creation reach the UI. For example, an AC6915
	 * modem hides the pilots table, the ALSC status and the ALSC switch.
	 */
	private void invalidateLayout() {
		//lets make sure we have sync with sysConfig map
		Map<String, Object> sysConf = getMainActivity().getSysConfig();

		Driver modemDrv = DriverHelper.MODEM.getDriverEnum(sysConf);
		boolean showEnableAlscSwitch = ACDriver.AC6918.equals(modemDrv);
		boolean disabledEnableAlscSwitch = ACDriver.AC6915.equals(modemDrv);

		Driver stationDrv = DriverHelper.STATION.getDriverEnum(sysConf);
		// On these station types the ALSC switch can still be shown for an AC6918 modem, but it
		// stays disabled.
		boolean disabledEnableAlscSwitchAC4508 = ACDriver.ACE8.equals(stationDrv) || ACDriver.ACE8_2ndGen.equals(stationDrv);

		int pilotsTableVisibility = View.VISIBLE;

		if (disabledEnableAlscSwitch || pilotCount == 0) {
			pilotsTableVisibility = View.GONE;
		}

		pilotsTable.setVisibility(pilotsTableVisibility);

		int alscStatusVisibility = View.GONE;
		boolean setStationALSC = UISettings.getSettings().getSetButtonSettings().getAlscSupport();
		if (setStationALSC && !disabledEnableAlscSwitch) {
			alscStatusVisibility = View.VISIBLE;
		}
		alscStatus.setVisibility(alscStatusVisibility);
		setLevelsEnableAlscButton.setVisibility(showEnableAlscSwitch ? View.VISIBLE : View.GONE);
		setLevelsEnableAlscButton.setEnabled(!disabledEnableAlscSwitchAC4508);

		//auto alignment is supported only on AC3010, AC3210 and ACE3 device types
		boolean showAutoAlignBtn = false;
		String sTypeName = SessionInfo.getInstance().getTypeName();
		if ((sTypeName.equals("AC3010") || sTypeName.equals("AC3210"))|| sTypeName.equals("ACE3")) {
			if (SessionInfo.getInstance().compareSw("1.11.0", "\\.") <= 0) { //support from fw 1.11.0
				// A false result from the check against the no-transponder ids is read as a
				// transponder driver being present.
				boolean transponderDriverPresent = DriverHelper.MODEM.checkDriver(sysConf, NO_TRANSPONDER_DRIVERS, null) == false;
				boolean statusAvailable = DriverHelper.MODEM.isDriverStatusNormal(sysConf);
				boolean transponderSupported = DriverHelper.MODEM.checkDriver(sysConf, UISettings.getSettings().getSupportedTransponders());

				showAutoAlignBtn = transponderDriverPresent && statusAvailable && transponderSupported;
				// The configuration flag defaults to false, so the button stays hidden when the
				// key is missing from the map.
				showAutoAlignBtn = showAutoAlignBtn && SystemConfigurationHelper.getBooleanConfig(sysConf, "FORWARD_PATH_AUTO_ALIGNMENT_PKF",false);
				showAutoAlignBtn = showAutoAlignBtn && showEnableAlscSwitch; //show only with AC6918 modem

			}
		}
		// Once shown, the button is kept in the polling cycle through autoAlignButtonUsed.
		if (showAutoAlignBtn) {
			autoAlingButton.setVisibility(View.VISIBLE);
			autoAlignButtonUsed = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The element is resumed together with the fragment, so it can refresh its own state.
		fwdPathElement.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
				saveValues();
				return true;
			case R.id.action_refresh:
				sendMessages(true);

				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void messageReceived(EMSMessage response) {
		// Failed responses are dropped without clearing alscAppId, so a pending adjustment mode
		// request stays pending.
		if (!MessageHelper.isMessageOk(response)) {
			return;
		}

		Map<String, Object> parsed = getMainActivity().parseMessage(response);

		// The reply to getALSCMode is recognised only by its app id; every other valid response
		// goes to a polling element, if there is one.
		if (response.getAppId() == alscAppId) {
			ValueIndexedEnum mode = (ValueIndexedEnum) parsed.get("value");
			if (mode != null) {
				fwdPathElement.setAdjustmentMode(mode);
			}
			// Clearing the id makes later replies with the same app id fall through to the polling
			// element.
			alscAppId = -1;
		} else if (fwdPathElement instanceof PollingElement)	{
			((PollingElement)fwdPathElement).responseReceived(parsed);
		}
	}

	/**
	 * Polls the device. The layout is re-evaluated first, then either the element's poll message
	 * or the adjustment mode request is sent, with replies returning through messageReceived.
	 */
	@Override
	public void sendMessage() {
		invalidateLayout();
		if (fwdPathElement instanceof PollingElement) {
			sendMessage(((PollingElement)fwdPathElement).getPollMessageName());
		} else {
			getALSCMode();
		}
		if(autoAlignButtonUsed)
			autoAlingButton.sendMessage();
	}

	private void getALSCMode() {
		EMSMessage request = getMainActivity().createMessage(REQUEST_ADJ_MODE);
		// When the message cannot be created nothing is sent and alscAppId keeps its previous
		// value.
		if (request != null) {
			alscAppId = request.getAppId();
			getMainActivity().sendMessage(request, this);
		}
	}

	private void sendMessage(String message) {
		EMSMessage msg = getMainActivity().createMessage(message);
		if (msg != null) {
			getMainActivity().sendMessage(msg, this);
		}
	}


	private void openPilotSettings() {
		// Hides the menu before pushing the pilot settings fragment.
		setMenuVisibility(false);
		getMainActivity().pushFragment(PilotSettingsFragment.class);
	}

	@Override
	public void openingDialog() {
		setMenuVisibility(false);
	}

	@Override
	public boolean OnBackPressExit() {
		// The element decides whether back may leave the page; this fragment adds no logic of its
		// own.
		return fwdPathElement.OnBackPressExit();
	}

	@Override
	public boolean ExitBlockTask() {
		return fwdPathElement.ExitBlockTask();
	}
}
