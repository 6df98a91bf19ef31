/*
 * Builds a forward path screen whose main control element is a class named in the UI settings,
 * created by reflection and put in place of a placeholder container. The visibility of the pilots
 * table, the ALSC status and the align buttons is worked out from the modem and station drivers in
 * the system configuration, and is worked out again each time messages are sent. Outgoing requests
 * record their app ids so that messageReceived can route each reply. The output types reply
 * switches the second pilots, the adjustment mode reply goes to the element, and any other reply
 * goes to a polling element. Back-press and exit-block decisions are left to the element.
 */
package com.selvonix.ace8android.fragment.navigationFragments.special.AC9400;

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

import com.selvonix.ace8android.MainActivity;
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
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.fwdPathViews.ALSCStatusView;
import com.selvonix.ace8android.view.fwdPathViews.PilotsViewEx;
import com.selvonix.ace8android.view.special.CustomSettingsElement;
import com.selvonix.ace8android.view.special.ForwardPathElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.statusViews.AC6918AlignButton;
import com.selvonix.ace8android.view.statusViews.AutoAlignButton;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended forward path fragment.
 * Settings button opens the settings of the forward path LayoutEx element.
 * LayoutEx is connected to this Fragment with reflection. The class of the LayoutEx has to have a constructor with Context as parameter.
 */
public class ForwardPathFragmentEx extends BaseNavigationFragment implements CommunicatingElement, OnBackPressedExtra, OpenDialogListener {

	private static final Logger logger = LoggerFactory.getLogger(ForwardPathFragmentEx.class);

	/**
	 * The configured class name is appended to this prefix, so the element class must live in this
	 * package.
	 */
	private static final String LAYOUT_PACKAGE_PREFIX = "com.selvonix.ace8android.view.special.";
	/**
	 * Names the adjustment mode request, whose reply is recognised through alscAppId.
	 */
	private static final String REQUEST_ADJ_MODE = "fp_adjustment_mode";

	private ScrollView root;
	private View pilotsTable;
	private Button settingsButton;
	private ViewGroup commonControls;
	private ALSCStatusView alscStatus;
	private ForwardPathElement fwdPathElement;
	private AutoAlignButton autoAlingButton;
	private AC6918AlignButton setLevelsEnableAlscButton;

	/**
	 * Becomes true once the auto align button is made visible, after which sendMessage also asks
	 * that button to send; the shown code never sets it back to false.
	 */
	private boolean autoAlignButtonUsed = false;

	private int pilotCount = 0;

	/**
	 * App id of the pending output types request, with -1 meaning none is pending; it is reset to
	 * -1 when the reply arrives, so later replies fall through to the other branches.
	 */
	private int outputModuleAppId = -1;
	/**
	 * App id of the pending adjustment mode request; it is set to -1 once the reply is handled.
	 */
	private int alscAppId;
	private boolean output34Enabled = true;

	/**
	 * Driver codes passed to checkDriver, whose negated result becomes hasTransponder in
	 * invalidateLayout.
	 */
	private static final byte[] NO_TRANSPONDER_DRIVERS = {0, 1, 2, -1};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// root has to be assigned before setupUI, which finds every child view through it.
		root = (ScrollView) inflater.inflate(R.layout.fragment_forward_path_ex, container, false);
		ViewHelper.setupFocusHack(root);
		setupUI();

		setHasOptionsMenu(true);

		return root;
	}

	private void setupUI() {
		DeviceConfigurationDefinition.ForwardPathLayoutEx fwdPathLayoutEx = UISettings.getSettings().getForwardPathLayoutEx();
		if (fwdPathLayoutEx != null) {
			// getConstructor only finds a public constructor taking exactly a Context, and the
			// result must implement ForwardPathElement or the cast fails; every such failure is
			// logged and rethrown as RuntimeException, so view creation stops.
			String layoutClass = LAYOUT_PACKAGE_PREFIX + fwdPathLayoutEx.getClassEx();
			try {
				Class<?> c = Class.forName(layoutClass);
				Constructor<?> cons = c.getConstructor(Context.class);
				fwdPathElement = (ForwardPathElement) cons.newInstance(getActivity());
			} catch (ClassNotFoundException e) {
				logger.error("Defined LayoutEx class was not found: {}", layoutClass, e);
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				logger.error("Defined LayoutEx class does not implement constructor for with attribute type Context: {}", layoutClass, e);
				throw new RuntimeException(e);
			} catch (Exception e) {
				logger.error("Unexpected exception when initializing LayoutEx class: {}", layoutClass, e);
				throw new RuntimeException(e);
			}

			// The optional extra layout is found by resource name at runtime and inflated into
			// extra_settings; any failure is only logged at debug level, which leaves that
			// container empty.
			String layoutName = fwdPathLayoutEx.getExtraSettingsLayout();
			if (layoutName != null) {
				try {
					ViewGroup extraSettings = (ViewGroup) root.findViewById(R.id.extra_settings);
					int layoutResource = getResources().getIdentifier(layoutName, "layout",
							getActivity().getPackageName());

					View.inflate(getActivity(), layoutResource, extraSettings);
				} catch (Exception e) {
					logger.debug("Unexpected exception while inflating extra settings from layout: {}", layoutName, e);
				}
			}
		}

		ViewGroup mainContainer = (ViewGroup) root.findViewById(R.id.control_container);

		ViewGroup controlContainer1 = (ViewGroup) mainContainer.findViewById(R.id.control_container1);

		commonControls = (ViewGroup) mainContainer.findViewById(R.id.control_container2);
		ViewGroup.LayoutParams params = commonControls.getLayoutParams();

		Driver deviceDriver = DriverHelper.STATION.getDriverEnum(getMainActivity().getSysConfig());

		// Only for the AC9400 station driver the common controls are narrowed by adding the same
		// dimension to both side margins; the cast assumes the container's params are
		// MarginLayoutParams.
		if (ACDriver.AC9400.equals(deviceDriver)) {
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
			marginParams.leftMargin = marginParams.leftMargin + getResources().getDimensionPixelOffset(R.dimen.fwd_wide_settings_narrowing_size);
			marginParams.rightMargin = marginParams.rightMargin + getResources().getDimensionPixelOffset(R.dimen.fwd_wide_settings_narrowing_size);
			commonControls.setLayoutParams(marginParams);
		}

		ViewGroup extraSettings = (ViewGroup) root.findViewById(R.id.extra_settings);

		// The element view takes over the placeholder's id and index 0, so layout rules and
		// lookups that refer to that id keep working after the swap.
		int id = controlContainer1.getId();
		mainContainer.removeView(controlContainer1);
		ViewGroup fwdPathElementView = (ViewGroup) fwdPathElement;
		fwdPathElement.setOpenDialogListener(this);

		fwdPathElementView.setId(id);
		mainContainer.addView(fwdPathElementView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		pilotsTable = root.findViewById(R.id.pilots_table_ex2);
		// The pilots_table_ex2 view is used when more than one pilot is configured and calculation
		// is on; otherwise pilots_table_ex is used. Either one opens pilot settings when clicked.
		DeviceConfigurationDefinition.PilotSettings pilotSettings = UISettings.getSettings().getPilotSettings();
		if (pilotSettings.getCount() > 1 && pilotSettings.getUseCalc()) {
			pilotsTable = root.findViewById(R.id.pilots_table_ex2);
		} else {
			pilotsTable = root.findViewById(R.id.pilots_table_ex);
		}
		pilotsTable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openPilotSettings();
			}
		});
		alscStatus = (ALSCStatusView) root.findViewById(R.id.ALSC_status);

		// An element that implements CustomSettingsElement carries its own settings button with
		// the same id, so the common button is hidden and the listener and the visibility from
		// showSettings go to the element's button instead.
		settingsButton = (Button) commonControls.findViewById(R.id.settings_button);
		if (fwdPathElement instanceof CustomSettingsElement) {
			settingsButton.setVisibility(View.GONE);
			settingsButton = (Button) fwdPathElementView.findViewById(R.id.settings_button);
		}
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fwdPathElement != null) {
					// The fragment's menu is hidden while the element's settings are open.
					setMenuVisibility(false);
					fwdPathElement.openSettings();
				}
			}
		});

		settingsButton.setVisibility(UISettings.getSettings().getForwardPathLayoutEx().showSettings() ? View.VISIBLE : View.GONE);

		// This needs commonControls and fwdPathElement, which are both set above.
		validateCommonControlsOffset();

		pilotCount = UISettings.getSettings().getPilotSettings().getCount();

		// These views go into the inherited contentViews list, together with any view groups the
		// element exposes; a null list from the element adds nothing.
		contentViews.add(mainContainer);
		contentViews.add(fwdPathElementView);
		contentViews.add(commonControls);
		contentViews.add(extraSettings);

		List<ViewGroup> viewGroups = fwdPathElement.getViewGroups();
		if (viewGroups != null) {
			contentViews.addAll(viewGroups);
		}

		setLevelsEnableAlscButton = (AC6918AlignButton) root.findViewById(R.id.pilotLevelAlscButton);
		autoAlingButton = (AutoAlignButton) root.findViewById(R.id.autoalignbtn);

		// This runs last because it dereferences the pilots table, ALSC status and button fields
		// looked up above.
		invalidateLayout();
	}

	private void validateCommonControlsOffset() {
		// The offset is taken in dp and converted with ViewHelper.pixelsFromDP; zero keeps the
		// margin from the layout, and the cast requires LinearLayout params.
		int topOffset = fwdPathElement.getCommonControlOffset();
		if (topOffset != 0) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commonControls.getLayoutParams();
			params.topMargin = ViewHelper.pixelsFromDP(getActivity(), topOffset);
		}
	}

	private void invalidateLayout() {
		Map<String, Object> map = getMainActivity().getSysConfig();

		Driver modemDriver = DriverHelper.MODEM.getDriverEnum(map);
		boolean isAC6915 = ACDriver.AC6915.equals(modemDriver);
		boolean isAC6918 = ACDriver.AC6918.equals(modemDriver);

		Driver deviceDriver = DriverHelper.STATION.getDriverEnum(map);
		boolean isAce8Device = ACDriver.ACE8.equals(deviceDriver) || ACDriver.ACE8_2ndGen.equals(deviceDriver);

		// The table shows only when the modem driver is not AC6915 and pilots exist; for example,
		// a pilotCount of 0 hides it on any modem.
		pilotsTable.setVisibility(!isAC6915 && pilotCount != 0 ? View.VISIBLE : View.GONE);

		boolean hasAlscSupport = UISettings.getSettings().getSetButtonSettings().getAlscSupport();
		alscStatus.setVisibility(hasAlscSupport && !isAC6915 ? View.VISIBLE : View.GONE);

		// The set-levels button appears only with the AC6918 modem and is disabled on either ACE8
		// station generation.
		setLevelsEnableAlscButton.setVisibility(isAC6918 ? View.VISIBLE : View.GONE);
		setLevelsEnableAlscButton.setEnabled(!isAce8Device);

		boolean hasAutoAlign = false;
		String variant = SessionInfo.getInstance().getTypeName();
		// Auto align needs one of the three listed variants, a compareSw result of at most 0
		// against the given string, and all four driver and config checks to pass.
		if ((variant.equals("AC3010") || variant.equals("AC3210") || variant.equals("ACE3")) && SessionInfo.getInstance().compareSw("1.11.0", "\\.") <= 0) {
			boolean hasTransponder = !DriverHelper.MODEM.checkDriver(map, ForwardPathFragmentEx.NO_TRANSPONDER_DRIVERS, null);
			boolean isStatusNormal = DriverHelper.MODEM.isDriverStatusNormal(map);
			boolean supportsAuto = DriverHelper.MODEM.checkDriver(map, UISettings.getSettings().getSupportedTransponders());
			boolean isAutoAlignSupported = SystemConfigurationHelper.getBooleanConfig(map, "FORWARD_PATH_AUTO_ALIGNMENT_PKF", false);
			if (hasTransponder && isStatusNormal && supportsAuto && isAutoAlignSupported) {
				hasAutoAlign = true;
			}
		}
		// The button is also shown only with the AC6918 modem; this method only ever makes it
		// visible and never hides it again.
		if (hasAutoAlign && isAC6918) {
			autoAlingButton.setVisibility(View.VISIBLE);
			autoAlignButtonUsed = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The element is resumed after the fragment's own onResume.
		fwdPathElement.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				// Save shows a toast before saveValues runs; refresh resends through the inherited
				// sendMessages(true).
				Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
				saveValues();
				return true;
			case R.id.action_refresh:
				sendMessages(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(EMSMessage msg) {
		// A reply that fails this check is dropped without clearing any pending app id.
		if (!MessageHelper.isMessageOk(msg)) {
			return;
		}

		Map<String, Object> map = getMainActivity().parseMessage(msg);

		int appId = msg.getAppId();
		// The two pending ids are checked before the polling fallback, so those replies never
		// reach the element's responseReceived.
		if (outputModuleAppId == appId) {
			outputModuleAppId = -1;

			Short slotsAvailable = StringUtils.numberValueOf(map.get("Module_34_enabled"), Short.class);
			if (slotsAvailable != null) {
				// Bits 2 and 3 must both be set; for example 14 & 12 gives 12, which is true,
				// while 4 & 12 gives 4, which is false.
				setOutput34Enabled((slotsAvailable & 12) == 12);
			}
		} else if (appId == alscAppId) {
			// A missing value leaves the element's adjustment mode unchanged.
			ValueIndexedEnum mode = (ValueIndexedEnum) map.get("value");
			if (mode != null) {
				fwdPathElement.setAdjustmentMode(mode);
			}

			alscAppId = -1;
		} else if (fwdPathElement instanceof PollingElement) {
			((PollingElement) fwdPathElement).responseReceived(map);
		}
	}

	@Override
	public void sendMessage() {
		// The layout is worked out again on every send, so driver changes in the system
		// configuration appear without recreating the fragment.
		invalidateLayout();

		// A polling element gets its own poll message in place of the adjustment mode request, and
		// its replies reach it through the fallback branch in messageReceived.
		if (fwdPathElement instanceof PollingElement) {
			sendMessage(((PollingElement) fwdPathElement).getPollMessageName());
		} else {
			getALSCMode();
		}

		if (autoAlignButtonUsed) {
			autoAlingButton.sendMessage();
		}

		MainActivity activity = getMainActivity();
		EMSMessage msg = activity.createMessage("forward_path_output_types");
		// When createMessage returns null, nothing is sent and outputModuleAppId keeps its
		// previous value.
		if (msg != null) {
			outputModuleAppId = msg.getAppId();
			activity.sendMessage(msg, this);
		}
	}

	private void getALSCMode() {
		EMSMessage msg = getMainActivity().createMessage(REQUEST_ADJ_MODE);
		if (msg != null) {
			alscAppId = msg.getAppId();
			getMainActivity().sendMessage(msg, this);
		}
	}

	/**
	 * No app id is recorded, so replies to this message take the fallback branch in
	 * messageReceived.
	 */
	private void sendMessage(String msgName) {
		EMSMessage msg = getMainActivity().createMessage(msgName);
		if (msg != null) {
			getMainActivity().sendMessage(msg, this);
		}
	}

	private void setOutput34Enabled(boolean value) {
		// Second pilots are switched off when both output bits are set; nothing happens unless the
		// chosen table is a PilotsViewEx.
		if (pilotsTable instanceof PilotsViewEx) {
			((PilotsViewEx) pilotsTable).setSecondPilots(!value);
		}
	}

	private void openPilotSettings() {
		// The menu is hidden before the pilot settings fragment is pushed.
		setMenuVisibility(false);
		getMainActivity().pushFragment(PilotSettingsFragment.class);
	}

	@Override
	public void openingDialog() {
		// The element calls this before it opens a dialog, so the menu is hidden in the same way
		// as for settings.
		setMenuVisibility(false);
	}

	@Override
	public boolean OnBackPressExit() {
		return fwdPathElement.OnBackPressExit();
	}

	@Override
	public boolean ExitBlockTask() {
		return fwdPathElement.ExitBlockTask();
	}
}
