/*
 * Shows the station status of the connected device in a scrolling view: environment readings, AC
 * and PSU rows, supply voltages, lid state, alarm flags and an auto-align control. onCreateView
 * inflates the layout, and setupUI binds the property views. It then hides the rows whose messages
 * the activity cannot handle, and for each station driver picks either separate voltage rows or
 * one combined power-supply row. For the combined row, sendMessage starts a chain of
 * GET_PROPERTIES queries. messageReceived parses each reply into PropertyData entries, then either
 * sends the next query or, once the chain ends, shows the most severe state found. The
 * startNewPropertyChain and propertyMessageAppId fields link these calls, so a periodic
 * sendMessage does not restart a chain that is still waiting for a reply.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.CommunicationProtocol;
import com.selvonix.ace8android.definitions.alarmDefs.AlarmDefs;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.fragment.popupFragments.AlarmLogFragment;
import com.selvonix.ace8android.fragment.popupFragments.AlignmentSettingsFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.EDriver;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.ace8android.view.statusViews.AutoAlignButton;
import com.selvonix.ace8android.view.statusViews.flags.FlagsView;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusFragment extends BaseNavigationFragment implements CommunicatingElement {
	/**
	 * Driver table passed to DriverHelper.MODEM.checkDriver in invalidateLayout; the result is
	 * negated, so transFlag is true only when the modem driver is not one of these.
	 */
	private static final byte[] NO_TRANSPONDER_DRIVERS = {0, 1, 2, -1};

	/**
	 * Message name checked with testMessage before the alignment settings button is shown and
	 * given its click handler.
	 */
	private static final String ALIGNMENT_SETTINGS_MESSAGE = "alignment_settings";

	private ScrollView ac9100StationStatusView;
	private View alignContainer;
	private AutoAlignButton autoAlignButton;
	private Button alignSettingsButton;
	private PropertyTextView tempProp, humidityProp, acProp, ac2Prop, psu1Prop, psu2Prop, v12Prop,
	        v24Prop, v24_2Prop, v34Prop, v34_2Prop, v575Prop, lidProp, powerProp, powerSupplyProp;

	/**
	 * App id of the GET_PROPERTIES request still awaiting a reply, or -1 when there is none;
	 * messageReceived ignores replies with another id and resets this to -1 on a match, so a
	 * repeated reply is not parsed twice.
	 */
	private int propertyMessageAppId = -1;
	/**
	 * The start pair is where every chain begins and the last pair is the highest id/index wanted;
	 * determineFirstParamQueries sets both once, and they are compared as signed bytes.
	 */
	private byte propertyQueryLastID, propertyQueryLastIndex, propertyQueryStartID, propertyQueryStartIndex;
	/**
	 * True when the next sendMessage may begin a new chain; sendPropertyQuery clears it, and it is
	 * set again when a chain ends or fails, or when the user taps refresh.
	 */
	private boolean startNewPropertyChain = true;
	/**
	 * Supply checks kept in insertion order; that order also decides whose text is shown when
	 * several entries have the same severity.
	 */
	private List<PropertyData> singlePowerSupplyPropertyData = new ArrayList<PropertyData>();
	/**
	 * Set by evaluateStatusVisibilities when the type info supplies property details for the 24 V
	 * or 34 V rows; setFlags then gives those rows no flag codes.
	 */
	private boolean v24WithProperty = false;
	private boolean v34WithProperty = false;
	/**
	 * Set only in the driver branches that fill singlePowerSupplyPropertyData; it gates the
	 * property chain in sendMessage.
	 */
	private boolean useSinglePowerSupply = false;
	/**
	 * Cleared by invalidateLayout under RIS when the auto-align conditions fail, which stops
	 * sendMessage from polling the auto-align button.
	 */
	private boolean isAutoAlignEnabledByProtocol = true;

	/**
	 * Maps the lid text shown to a colour level; setFlags applies it to lidProp only for the
	 * non-CXE messaging style.
	 */
	private static final Map<String, WarningLevel> lidCBS_AC9x00 = new HashMap<String, WarningLevel>();
	static {
		lidCBS_AC9x00.put("Closed", WarningLevel.OK);
		lidCBS_AC9x00.put("Open", WarningLevel.NOTIFICATION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept in a field because setupUI and every view lookup search under it.
		ac9100StationStatusView = (ScrollView)inflater.inflate(R.layout.fragment_status, container, false);
		ViewHelper.setupFocusHack(ac9100StationStatusView);
		contentViews.add((ViewGroup)ac9100StationStatusView.findViewById(R.id.view_container));
		setupUI();
		// Needed for onOptionsItemSelected to receive the refresh and save items.
		setHasOptionsMenu(true);
		return ac9100StationStatusView;
	}

	/**
	 * Binds every view by id, then calls evaluateStatusVisibilities before setFlags; the order
	 * matters because the first sets v24WithProperty and v34WithProperty, which the second reads.
	 */
	private void setupUI() {
		AlarmDefs alarmDefs = AlarmDefs.getInstance();
		// The flag title and flag list open the alarm log only when alarm definitions are loaded;
		// otherwise they get no click handlers.
		if (alarmDefs.hasDefinitions()) {
			View flagCategories = ac9100StationStatusView.findViewById(R.id.flags_title);
			flagCategories.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Hides this fragment's menu items before the alarm log is pushed over it.
					setMenuVisibility(false);
					getMainActivity().pushFragment(AlarmLogFragment.class); 
				}
			});
			
			FlagsView flags = (FlagsView)ac9100StationStatusView.findViewById(R.id.flags_view);
			flags.setFlagClickListener(new FlagsView.FlagListClickListener() {
				public void listClicked() {
					setMenuVisibility(false);
					getMainActivity().pushFragment(AlarmLogFragment.class); 
				}
			});
		}
		
		lidProp = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.lid_status_prop);

		alignContainer = ac9100StationStatusView.findViewById(R.id.alignButtonContainer);
		autoAlignButton = (AutoAlignButton) ac9100StationStatusView.findViewById(R.id.autoalignbtn);
		alignSettingsButton = (Button) ac9100StationStatusView.findViewById(R.id.align_settings);

		tempProp = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.temp_status_prop);
		humidityProp = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.humidity_prop);
		powerSupplyProp = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.power_supply_status_prop);
		acProp = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.ac_status_prop);
		ac2Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.ac_2_status_prop);
		psu1Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.psu_status_prop);
		psu2Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.psu_2_status_prop);
		v12Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.v12_status_prop);
		v24Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.v24_status_prop);
		v24_2Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.v24_2_status_prop);
		v575Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.v575_status_prop);
		v34Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.v34_status_prop);
		v34_2Prop = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.v34_2_status_prop);
		powerProp = (PropertyTextView) ac9100StationStatusView.findViewById(R.id.power_prop);

		evaluateStatusVisibilities();
		setFlags();
	}

	private void evaluateStatusVisibilities() {
		if(!getMainActivity().testMessage(humidityProp.getMessageName())) {
			humidityProp.setVisibility(View.GONE);
		}
		Integer numberOfPSUs = UISettings.getSettings().getTypeInfo().getNumberOfPSUs();
		// With one PSU, psu1Prop is shown and psu2Prop hidden; with zero, both are hidden.
		psu1Prop.setVisibility(numberOfPSUs > 0 ? View.VISIBLE : View.GONE);
		psu2Prop.setVisibility(numberOfPSUs > 1 ? View.VISIBLE : View.GONE);

		if(!getMainActivity().testMessage(tempProp.getMessageName())) {
			tempProp.setVisibility(View.GONE);
		}

		Driver stationDriver = DriverHelper.STATION.getDriverEnum(getMainActivity().getSysConfig());

		if(!getMainActivity().testMessage(acProp.getMessageName())) {
			acProp.setVisibility(View.GONE);
		} else if(stationDriver instanceof EDriver){
			acProp.setVisibility(((EDriver) stationDriver).isLocal()
					? View.GONE : View.VISIBLE);
		}
		// With no second AC message, the first AC row is retitled so it reads as the only AC
		// value.
		if(!getMainActivity().testMessage(ac2Prop.getMessageName())) {
			ac2Prop.setVisibility(View.GONE);
			acProp.setTitle("AC voltage");
		}

		// Property type 0 checks a voltage level, type 1 checks for a PSU failure
		if(ACDriver.AC9400.equals(stationDriver)){
			// These drivers report supply state through GET_PROPERTIES rather than separate
			// voltage messages, so the individual voltage rows are hidden and the combined
			// powerSupplyProp row is shown.
			useSinglePowerSupply = true;

			addPowerSupplyCheckProperty((byte)32, (byte)1, "PSU 1 +34 V", 0);

			addPowerSupplyCheckProperty((byte)32, (byte)2, "PSU 2 +34 V", 0);

			addPowerSupplyCheckProperty((byte)4, (byte)0, "+12 V", 0);

			addPowerSupplyCheckProperty((byte)36, (byte)1, "RPD PSU 1", 1);

			addPowerSupplyCheckProperty((byte)36, (byte)2, "RPD PSU 2", 1);

			v24Prop.setVisibility(View.GONE);
			v24_2Prop.setVisibility(View.GONE);
			v575Prop.setVisibility(View.GONE);
			v34Prop.setVisibility(View.GONE);
			v34_2Prop.setVisibility(View.GONE);
			v12Prop.setVisibility(View.GONE);
			powerSupplyProp.setVisibility(View.VISIBLE);

			// Must run after all addPowerSupplyCheckProperty calls, since it scans the list for
			// the chain's ends; here the lowest pair is (4,0) and the highest (36,2), so the chain
			// starts at (3,-1).
			determineFirstParamQueries();
		} else if(ACDriver.AC9100_NEO.equals(stationDriver)
				|| ACDriver.AC9100.equals(stationDriver)) {
			useSinglePowerSupply = true;

			addPowerSupplyCheckProperty((byte)3, (byte)1, "PSU 1 +24 V", 0);

			addPowerSupplyCheckProperty((byte)3, (byte)2, "PSU 2 +24 V", 0);

			addPowerSupplyCheckProperty((byte)4, (byte)0, "+12 V", 0);

			addPowerSupplyCheckProperty((byte)36, (byte)1, "RPD PSU 1", 1);

			addPowerSupplyCheckProperty((byte)36, (byte)2, "RPD PSU 2", 1);

			v24Prop.setVisibility(View.GONE);
			v24_2Prop.setVisibility(View.GONE);
			v575Prop.setVisibility(View.GONE);
			v34Prop.setVisibility(View.GONE);
			v34_2Prop.setVisibility(View.GONE);
			v12Prop.setVisibility(View.GONE);
			powerSupplyProp.setVisibility(View.VISIBLE);

			// Here the lowest pair is (3,1), so the chain starts at (3,0) and ends at (36,2).
			determineFirstParamQueries();
		} else if (ACDriver.DAN300_1x2.equals(stationDriver)|| ACDriver.DAN300.equals(stationDriver)
				|| ACDriver.DAN3.equals(stationDriver)){
			useSinglePowerSupply = true;

			addPowerSupplyCheckProperty((byte)35, (byte)0, "+34 V", 0);

			addPowerSupplyCheckProperty((byte)34, (byte)0, "+5.75 V", 0);

			v24Prop.setVisibility(View.GONE);
			v24_2Prop.setVisibility(View.GONE);
			v575Prop.setVisibility(View.GONE);
			v34Prop.setVisibility(View.GONE);
			v34_2Prop.setVisibility(View.GONE);
			v12Prop.setVisibility(View.GONE);
			powerSupplyProp.setVisibility(View.VISIBLE);

			// With two entries the start becomes (33,-1), one step before (34,0), and the last
			// pair is (35,0).
			determineFirstParamQueries();
		} else {

			// Other drivers show separate voltage rows, and each is kept only if its message or
			// property info is available.
			powerSupplyProp.setVisibility(View.GONE);

			if(!getMainActivity().testMessage(v12Prop.getMessageName())) {
				v12Prop.setVisibility(View.GONE);
			}

			// When the type info supplies property details, the 24 V rows are driven by a property
			// query instead of by message support.
			if(UISettings.getSettings().getTypeInfo().getV24PropertyInfo() != null) {
				v24WithProperty = true;
				setVoltageWithProperty(true, UISettings.getSettings().getTypeInfo().getV24PropertyInfo());
			} else {
				if(!getMainActivity().testMessage(v24Prop.getMessageName())) {
					v24Prop.setVisibility(View.GONE);
				}
				// Without a second 24 V message, the remaining row gets a plain title.
				if(!getMainActivity().testMessage(v24_2Prop.getMessageName())) {
					v24_2Prop.setVisibility(View.GONE);
					v24Prop.setTitle("+24 V");
				}
			}

			if(!getMainActivity().testMessage(v575Prop.getMessageName())) {
				v575Prop.setVisibility(View.GONE);
			}

			if(UISettings.getSettings().getTypeInfo().getV34PropertyInfo() != null) {
				v34WithProperty = true;
				setVoltageWithProperty(false, UISettings.getSettings().getTypeInfo().getV34PropertyInfo());
			} else {
				// Both 34 V messages are tested first so the first row gets a numbered title only
				// when the second row will also be shown.
				boolean v34 = getMainActivity().testMessage(v34Prop.getMessageName());
				boolean v34_2 = getMainActivity().testMessage(v34_2Prop.getMessageName());
				if(!v34) {
					v34Prop.setVisibility(View.GONE);
				} else if(v34_2) {
					v34Prop.setTitle("+34 V 1");
				}
				if(!v34_2) {
					v34_2Prop.setVisibility(View.GONE);
				}
			}
		}
		
		if(!getMainActivity().testMessage(lidProp.getMessageName())) {
			lidProp.setVisibility(View.GONE);
		}

		if(!getMainActivity().testMessage(powerProp.getMessageName())) {
			powerProp.setVisibility(View.GONE);
		}

		// Without alignment support the whole align container is hidden; with it, the settings
		// button appears only if its message is supported.
		if(UISettings.getSettings().getSetButtonSettings().getAlignmentSupport()){
			if(getMainActivity().testMessage(ALIGNMENT_SETTINGS_MESSAGE)){
				alignSettingsButton.setVisibility(View.VISIBLE);
				alignSettingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setMenuVisibility(false);
						getMainActivity().pushFragment(AlignmentSettingsFragment.class);
					}
				});
			}
		} else {
			alignContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh:
				// Setting the flag before sendMessages forces a new property chain, even if one is
				// still waiting.
				startNewPropertyChain = true;
				sendMessages(true);
				return true;
			case R.id.action_save:
				// The toast is shown before saveValues runs.
				Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
				saveValues();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sets flag codes on float props that have errors
	 */
	private void setFlags() {
		// The CXE style uses a smaller set of flag codes and no lid colouring.
		if(UISettings.MessagingStyle.CXE == UISettings.getSettings().getMessageStyle()) {
			tempProp.setFlagsToCheck(new int[]{2});
			acProp.setFlagsToCheck(new int[]{4});
		} else {
			//AC9x00 alarm codes:
			lidProp.setColorByState(lidCBS_AC9x00, false);

			tempProp.setFlagsToCheck(new int[]{0, 1});
			humidityProp.setFlagsToCheck(new int[]{74, 75});
			acProp.setFlagsToCheck(new int[]{2, 3});
			ac2Prop.setFlagsToCheck(new int[]{64, 65});
			v12Prop.setFlagsToCheck(new int[]{6, 7});	

			// Rows fed by property data get no flag codes.
			if(!v24WithProperty){
				v24Prop.setFlagsToCheck(new int[]{4, 5});
				v24_2Prop.setFlagsToCheck(new int[]{4, 5});
			}
			v575Prop.setFlagsToCheck(new int[]{58, 59, 72, 73});
			psu1Prop.setFlagsToCheck(new int[]{66});
			psu2Prop.setFlagsToCheck(new int[]{67});

			if(!v34WithProperty) {
				v34Prop.setFlagsToCheck(new int[]{4, 5});
				v34_2Prop.setFlagsToCheck(new int[]{4, 5});
			}
		}
	}

	@Override
    public void messageReceived(EMSMessage response) {
		// Only the reply to the current property query is handled; any other message is ignored.
		if(propertyMessageAppId == response.getAppId()) {
			propertyMessageAppId = -1;

			// A failed reply ends the chain, so the next sendMessage starts over from the start
			// pair.
			if (MessageHelper.isMessageOk(response) == false) {
				startNewPropertyChain = true;
				return;
			}

			// The fragment may no longer be attached when the reply arrives.
			if (getMainActivity() == null) {
				return;
			}
			byte[] payload = response.getPayload();
			byte id = -1, index = -1;
			int idx = 0;
			if(payload.length >= 2) {
				boolean last = false;
				// The first two bytes, high byte first, form a count cast to short; zero or
				// negative marks this as the final reply.
				int count = (short) (payload[idx] << 8 | (payload[idx + 1] & 0xFF));
				idx += 2;

				if(count <= 0) {
					last = true;
				}

				int value;
				// Each record has a three-byte header (id, index, length); the loop needs at least
				// four bytes left before it starts one.
				while(idx + 3 < payload.length) {
					id = payload[idx++];
					index = payload[idx++];
					int propertyLength = payload[idx++];
					PropertyData propertyData = getPropertyData(id, index);
					// Length 0 means a fixed 20-byte body: a state byte, two skipped bytes, a
					// 16-bit value, then 15 skipped bytes (1+2+2+15 = 20); records not in the list
					// skip the whole body.
					if(propertyLength == 0) {
						if(propertyData != null) {
							// The body is parsed only when all 20 bytes are present in the
							// payload.
							if(payload.length >= idx + 20) {
								int state = payload[idx++];
								idx += 2; //Skip unused bytes
								value = (short) (payload[idx++] << 8 | (payload[idx++] & 0xFF));
								idx += 15;
								propertyData.setData(state, value);
							}
						} else {
							idx += 20;
						}
					} else {
						// Non-zero length: a state byte, one skipped byte and a one-byte value,
						// then length*2 more bytes are skipped; for example, length 2 takes 3
						// header bytes, 3 bytes, then 4 more.
						int state = payload[idx++];
						idx++; //Skip unused
						int val = payload[idx++];
						if(propertyData != null) {
							propertyData.setData(state, val);
						}
						idx += propertyLength * 2;
					}
				}

				// id and index now hold the last record read. The chain ends when no record was
				// read, when that record reaches the last wanted pair, or when the count marked a
				// final reply; otherwise the next query continues from that record. On AC9400 the
				// last pair is (36,2), so a reply ending at (32,2) sends a new query from (32,2).
				if((id == -1 && index == -1) || (id >= propertyQueryLastID
				                && index >= propertyQueryLastIndex) || last) {
					startNewPropertyChain = true;
					setPowerSupplyStatus();
				} else {
					sendPropertyQuery(id, index);
				}
			} else {
				// A payload shorter than two bytes ends the chain with whatever entries were
				// stored so far.
				startNewPropertyChain = true;
				setPowerSupplyStatus();
			}
		}
    }

	@Override
	public void sendMessage() {
		// Runs on every send, so auto-align and lid visibility follow the current system
		// configuration before anything is sent.
		invalidateLayout();

		if(UISettings.getSettings().getSetButtonSettings().getAlignmentSupport() && isAutoAlignEnabledByProtocol){
			autoAlignButton.sendMessage();
		}
		// A new chain starts only when none is pending.
		if(useSinglePowerSupply && this.startNewPropertyChain) {
			sendPropertyQuery(propertyQueryStartID, propertyQueryStartIndex);
		}
	}

	/* 
	 * Hides alignment button if RIS protocol is used and the typeInfo AC version is below version check
	 */
	private void invalidateLayout() {
		// Nothing changes when MODEM_PROTOCOL is absent, so the previous visibility and
		// isAutoAlignEnabledByProtocol remain.
		Map<String, Object> sysConf = getMainActivity().getSysConfig();
		String modemProtocol = (String) SystemConfigurationHelper.getConfigValue(sysConf, "MODEM_PROTOCOL");
		if (modemProtocol != null) {
			if (modemProtocol.equals(CommunicationProtocol.RIS.name())) {
				String currentType = SessionInfo.getInstance().getTypeName();
				boolean versionFlag = false;
				// Under RIS, auto-align needs one of three type names, a software comparison
				// against 1.11.0 of zero or less, and all five modem conditions below; if any
				// fails, versionFlag stays false.
				if((currentType.equals("AC3010") || currentType.equals("AC3210") || currentType.equals("ACE3"))
						&& SessionInfo.getInstance().compareSw("1.11.0", "\\.") <= 0){
					boolean transFlag = !DriverHelper.MODEM.checkDriver(sysConf,
							NO_TRANSPONDER_DRIVERS, null);
					boolean normalStatusFlag = DriverHelper.MODEM.isDriverStatusNormal(sysConf);

					boolean supportedTransponderFlag = DriverHelper.MODEM.checkDriver(sysConf,
							UISettings.getSettings().getSupportedTransponders());

					boolean opticalHasReflectionCheckOn = SystemConfigurationHelper.getBooleanConfig(sysConf,
							"FORWARD_PATH_AUTO_ALIGNMENT_PKF", false);
					boolean ac6918 = ACDriver.AC6918.equals(DriverHelper.MODEM.getDriverEnum(sysConf));

					versionFlag = transFlag && normalStatusFlag && supportedTransponderFlag
							&& opticalHasReflectionCheckOn
							&& ac6918;
				}
				if(versionFlag){
					autoAlignButton.setVisibility(View.VISIBLE);
					isAutoAlignEnabledByProtocol = true;
				} else {
					// Failing the check also hides the lid row; only the non-RIS branch shows it
					// again, and only when its message is supported.
					lidProp.setVisibility(View.GONE);
					autoAlignButton.setVisibility(View.GONE);
					isAutoAlignEnabledByProtocol = false;
				}
			} else {
				if(getMainActivity().testMessage(lidProp.getMessageName()))
				{
					lidProp.setVisibility(View.VISIBLE);
				}
				autoAlignButton.setVisibility(View.VISIBLE);
				isAutoAlignEnabledByProtocol = true;
			}
		}
	}

	/**
	 * Points the first or second 24 V row (is24Voltage true) or 34 V row at an analog property.
	 * The query ID, index and count are all required; the reply ID with reply_1_index fills the
	 * first row, and with reply_2_index the second. Any row left unset is hidden.
	 */
	private void setVoltageWithProperty(boolean is24Voltage, DeviceConfigurationDefinition.AnalogPropertyInfo propInfo) {
		boolean setProp1 = false, setProp2 = false;
		if(propInfo.getQueryCountParameter() != null
				&& propInfo.getQueryParameterID() != null
				&& propInfo.getQueryParameterIndex() != null) {

			byte queryID, queryIndex;
			short queryCount;

			// (byte)(int) unboxes the Integer and keeps its low eight bits.
			queryID = (byte)(int)propInfo.getQueryParameterID();
			queryIndex = (byte)(int)propInfo.getQueryParameterIndex();
			queryCount = (short) propInfo.getQueryCountParameter().intValue();

			if(propInfo.getReplyID() != null && propInfo.getReply_1_index() != null) {
				byte reply1ID, reply1Index;

				reply1ID = (byte)(int)propInfo.getReplyID();
				reply1Index = (byte)(int)propInfo.getReply_1_index();

				if(is24Voltage) {
					v24Prop.setAnalogPropertyToShow(queryID, queryIndex, queryCount,
							reply1ID, reply1Index);
					// Values are shown with HUNDRETH_ONE formatting and a V suffix.
					v24Prop.setStringFormatting(StringTools.StringFormatting.HUNDRETH_ONE);
					v24Prop.setPostFix("V");
				} else {
					v34Prop.setAnalogPropertyToShow(queryID, queryIndex, queryCount,
							reply1ID, reply1Index);
					v34Prop.setStringFormatting(StringTools.StringFormatting.HUNDRETH_ONE);
					v34Prop.setPostFix("V");
				}
				setProp1 = true;
			}
			if(propInfo.getReplyID() != null && propInfo.getReply_2_index() != null) {
				byte reply2ID, reply2Index;

				reply2ID = (byte)(int)propInfo.getReplyID();
				reply2Index = (byte)(int)propInfo.getReply_2_index();

				if(is24Voltage) {
					v24_2Prop.setAnalogPropertyToShow(queryID, queryIndex, queryCount,
							reply2ID, reply2Index);
					v24_2Prop.setStringFormatting(StringTools.StringFormatting.HUNDRETH_ONE);
					v24_2Prop.setPostFix("V");
				} else {
					v34_2Prop.setAnalogPropertyToShow(queryID, queryIndex, queryCount,
							reply2ID, reply2Index);
					v34_2Prop.setStringFormatting(StringTools.StringFormatting.HUNDRETH_ONE);
					v34_2Prop.setPostFix("V");
				}
				setProp2 = true;
			}
		}

		if(setProp1 == false) {
			if(is24Voltage) {
				v24Prop.setVisibility(View.GONE);
			} else {
				v34Prop.setVisibility(View.GONE);
			}
		}

		// If the second row is not set it is hidden and the first row is retitled.
		if(setProp2 == false) {
			if(is24Voltage) {
				v24_2Prop.setVisibility(View.GONE);
				v24Prop.setTitle("+24 V");
			} else {
				v34_2Prop.setVisibility(View.GONE);
				v34Prop.setTitle("+34 V");
			}
		} else {
			// With both 34 V rows set, the first gets a numbered title.
			if(is24Voltage == false) {
				if(setProp1 == true) {
					v34Prop.setTitle("+34 V 1");
				}
			}
		}
	}

	/**
	 * Clears startNewPropertyChain before sending so a later sendMessage does not start another
	 * chain; parameterCount is always 0. The app id is recorded only when createMessage returns a
	 * message.
	 */
	private void sendPropertyQuery(int queryID, int queryIndex) {
		startNewPropertyChain = false;
		String messageName = "GET_PROPERTIES";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("parameterID", queryID);
		params.put("parameterIndex", queryIndex);
		params.put("parameterCount", 0);

		MainActivity activity = getMainActivity();
		EMSMessage messageOut = activity.createMessage(messageName, params);
		if(messageOut != null) {
			propertyMessageAppId = messageOut.getAppId();
			activity.sendMessage(messageOut, this);
		}
	}

	/**
	 * Appends one entry; getPropertyData matches its id and index against reply records.
	 */
	private void addPowerSupplyCheckProperty(byte id, byte index, String name, int propertyType) {
		PropertyData propertyData = new PropertyData(id, index, name, propertyType);
		singlePowerSupplyPropertyData.add(propertyData);
	}

	/**
	 * Finds the lowest and highest (id, index) pairs, comparing id first and then index.
	 */
	private void determineFirstParamQueries() {
		// 255 is above any signed byte id, so the first entry always replaces these starting
		// values.
		int queryID = 255, queryIndex = 255;
		int lastID = 0, lastIndex = 0;
		for(PropertyData propertyData : singlePowerSupplyPropertyData) {
			byte id = propertyData.getId();
			byte index = propertyData.getIndex();
			if((id < queryID) || (id == queryID && index < queryIndex)) {
				queryID = id;
				queryIndex = index;
			}
			if(id > lastID || (id == lastID && propertyData.getIndex() > lastIndex)) {
				lastID = id;
				lastIndex = index;
			}
		}

		//Previous property in chain
		if(queryIndex > 0) {
			// Steps back one position from the lowest pair: (3,1) becomes (3,0), and (4,0) becomes
			// (3,-1), since index -1 is used when the lowest index is 0.
			queryIndex--;
		} else {
			queryID--;
			queryIndex = -1;
		}

		propertyQueryStartID = (byte)queryID;
		propertyQueryStartIndex = (byte)queryIndex;

		propertyQueryLastID = (byte)lastID;
		propertyQueryLastIndex = (byte)lastIndex;
	}

	/**
	 * Linear lookup; returns null for ids not in the list, and messageReceived then skips those
	 * records.
	 */
	private PropertyData getPropertyData(byte id, byte index) {
		for(PropertyData propertyData : singlePowerSupplyPropertyData) {
			if(propertyData.getId() == id
					&& propertyData.getIndex() == index) {
				return propertyData;
			}
		}
		return null;
	}

	/**
	 * Severity is checked in passes, major then minor then notification, and the first read entry
	 * matching a pass is shown while later entries are not looked at; if none match, OK is shown.
	 */
	private void setPowerSupplyStatus() {
		Map<String, WarningLevel> checkMap = new HashMap<String, WarningLevel>();
		for(PropertyData propertyData : singlePowerSupplyPropertyData) {
			if(propertyData.isRead() && propertyData.isMajor()) {
				setPowerStateValues(propertyData.getStatusText(), WarningLevel.ERROR);
				return;
			}
		}
		for(PropertyData propertyData : singlePowerSupplyPropertyData) {
			if(propertyData.isRead() && propertyData.isMinor()) {
				setPowerStateValues(propertyData.getStatusText(), WarningLevel.WARNING);
				return;
			}
		}
		for(PropertyData propertyData : singlePowerSupplyPropertyData) {
			if(propertyData.isRead() && propertyData.isNotification()) {
				setPowerStateValues(propertyData.getStatusText(), WarningLevel.NOTIFICATION);
				return;
			}
		}
		setPowerStateValues("OK", WarningLevel.OK);
	}

	/**
	 * The colour map holds only the text shown, so the view colours that text at the given level.
	 */
	private void setPowerStateValues(String value, WarningLevel level) {
		Map<String, WarningLevel> checkMap = new HashMap<String, WarningLevel>();
		checkMap.put(value, level);
		powerSupplyProp.setColorByState(checkMap, false);
		powerSupplyProp.setValue(value);
	}

	/**
	 * One supply check with its last received state and value; state starts at -1 until a reply
	 * sets it.
	 */
	private class PropertyData {
		private byte id, index;
		private String name;
		private int state = -1, value = 0, type;

		public PropertyData(byte id, byte index, String name, int type) {
			this.id = id;
			this.index = index;
			this.name = name;
			this.type = type;
		}

		public void setData(int state, int value) {
			this.state = state;
			this.value = value;
		}

		public void clearData() {
			this.state = -1;
		}

		/**
		 * A state of 0 or below counts as unread, so such entries never affect the summary.
		 */
		private boolean isRead() {
			return this.state > 0;
		}

		private byte getId()  {
			return this.id;
		}

		private byte getIndex() {
			return this.index;
		}

		/**
		 * For type 0, state 2 gives "PSU 1 +34 V high" and state 5 gives "PSU 1 +34 V low"; type 1
		 * always appends " failure".
		 */
		private String getStatusText() {
			String statusString = "";
			if (this.type == 0) {
				switch(state) {
					case 0:
					case 1:
					case 6:
					case 7:
						statusString = this.name;
						break;
					case 2:
					case 3:
						statusString = this.name + " high";
						break;
					case 4:
					case 5:
						statusString = this.name + " low";
						break;
					default:
						statusString = this.name;
				}
			} else {
				statusString = this.name + " failure";
			}
			return statusString;
		}

		/**
		 * Type 0 states 2 and 5 are major; for type 1 only state 6 is.
		 */
		private boolean isMajor() {
			if (this.type == 0) {
				if(state == 2 || state == 5) {
					return true;
				}
			} else {
				if(state == 6) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Type 0 states 3 and 4 are minor; for type 1 only state 7 is.
		 */
		private boolean isMinor() {
			if (this.type == 0) {
				if(state == 3 || state == 4) {
					return true;
				}
			} else {
				if (state == 7) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Only type 1 entries with state 8 count as a notification.
		 */
		private boolean isNotification() {
			if(this.type != 0 && state == 8) {
				return true;
			}
			return false;
		}
	}
}
