/*
 * Shows a transponder's status, IP addresses, frequencies, levels and packet counters, and
 * reshapes that screen to suit the modem protocol in use. onCreateView binds the property views
 * and sets up IP input handling. If a system configuration exists, it applies the protocol read
 * from MODEM_PROTOCOL. When the protocol view later receives a value, its listener applies that
 * protocol again. setupProtocolRelatedUI switches layouts only when the protocol differs from
 * currentProtocol. Each set*Layout method repoints the shared status and receiver views to
 * protocol-specific message names, warning-level maps and visibilities, so every layout must reset
 * all of them.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.CommunicationProtocol;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.CustomValueHandler;
import com.selvonix.ace8android.intergration.OnValueReceivedListener;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.InputValidator;
import com.selvonix.ace8android.utilities.IpAddressWatcher;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.CommandButton;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.ace8android.view.transponderViews.DeviceGroupView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransponderFragment extends BaseNavigationFragment implements CommunicatingElement {
		
	/**
	 * Message names passed to setMessageName on the views; the layout methods swap among them so
	 * the same view requests a protocol-specific message.
	 */
	private static final String MSG_TRANSPONDER_FREQ = "transponder_receiver_freq";
	private static final String MSG_RISC_TX_FREQ = "risc_tx_freq";
	private static final String MSG_DEFAULT_RX_LEVEL = "transponder_receiver_level";
	private static final String MSG_RISC_TX_LEVEL = "risc_tx_level";
	
	private static final String MSG_TRANSPONDER_FREQ_RIS = "transponder_receiver_freq_ris"; 
	private static final String MSG_TRANSPONDER_STATUS_HMS = "transponder_status_hms";
	private static final String MSG_TRANSPONDER_FREQ_DOCSIS = "transponder_receiver_freq_docsis";
	private static final String MSG_TRANSPONDER_STATUS_CATV = "transponder_status_catvisor";
	private static final String MSG_TRANSPONDER_STATUS = "transponder_status";
	private static final String MSG_TRANSPONDER_STATUS_DOCSIS = "transponder_status_docsis";
	private static final String MSG_TRANSPONDER_STATUS_RIS = "transponder_status_ris";
	
	/**
	 * Packet counter titles chosen by setStatisticsTitles: RIS shows "Total" and "Unicast" where
	 * other protocols show "Received" and "Sent".
	 */
	private static final String TITLE_RECEIVED;
	private static final String TITLE_RECEIVED_RIS;
	private static final String TITLE_SENT;
	private static final String TITLE_SENT_RIS;
	private static final String TITLE_BAD = "Bad";
	
	/**
	 * When the IPv6 row is shown, the main address row is relabelled as IPv4; otherwise it keeps
	 * the plain "IP address" title.
	 */
	private static final String IPv6_TITLE = "IPv6 address";	
	private static final String IPv4_TITLE = "IPv4 address";
	private static final String IPv4_ONLY_TITLE = "IP address";
			
	static {
		TITLE_RECEIVED = "Received";
		TITLE_SENT = "Sent";
		TITLE_RECEIVED_RIS = "Total";
		TITLE_SENT_RIS = "Unicast";
	}
	
	private static final Logger logger = LoggerFactory.getLogger(TransponderFragment.class);
	
	/**
	 * Kept after inflation so setTransmitterEnabled can look up the transmitter title view, which
	 * has no field of its own.
	 */
	private ViewGroup root;
	private DeviceGroupView deviceGroupView;
	private PropertyTextView transponderStatusView;
	private PropertyTextView transponderIpView; //Also used for IPv4 address
	private PropertyTextView transponderIpV6View;
	private PropertyTextView transmitterFreqView;
	private PropertyTextView receiverFreqView;
	private PropertyTextView transmitterLevel;
	private PropertyTextView receiverLevel;
	private PropertyTextView transponderMacView;
	private PropertyTextView transponderProtocolView;
	private CommandButton transponderResetDocsisView;
	private PropertyTextView packetsReceivedView;
	private PropertyTextView packetsSentView;
	private PropertyTextView packetsBadView;
	
	private PropertyTextView riscChannelIdView;
	private PropertyTextView riscIpAddressView;
	
	
	private Integer moduleDataAppId = null;
	
	/**
	 * Starts as UNKNOWN, so the first known protocol always triggers a layout change; an UNKNOWN
	 * value arriving first matches and changes nothing.
	 */
	private CommunicationProtocol currentProtocol = CommunicationProtocol.UNKNOWN;
	
	/**
	 * Status-to-colour maps given to setColorByState. The CATVisor map is also used by HMS and by
	 * the RIS fallback.
	 */
	private static final Map<String, WarningLevel> catvisorTransponderStatusWarningLevels;
	
	private static final Map<String, WarningLevel> docsisTransponderStatusWarningLevels;

	private static final Map<String, WarningLevel> risTransponderStatusWarningLevels;
	

	
	static {
		// Keys are numeric status codes held as strings. For example "11" is OK, and "0" through
		// "9" are WARNING.
		catvisorTransponderStatusWarningLevels = new HashMap<String, WarningLevel>();
		catvisorTransponderStatusWarningLevels.put("0", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("1", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("2", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("3", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("4", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("5", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("6", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("7", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("8", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("9", WarningLevel.WARNING);
		catvisorTransponderStatusWarningLevels.put("11", WarningLevel.OK);

		// Same codes as CATVisor, plus "12" as OK and "13" as ERROR; "10" has no entry in either
		// numeric map.
		docsisTransponderStatusWarningLevels = new HashMap<String, WarningLevel>();
		//DOCSIS status warnings
		docsisTransponderStatusWarningLevels.put("0", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("1", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("2", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("3", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("4", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("5", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("6", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("7", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("8", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("9", WarningLevel.WARNING);
		docsisTransponderStatusWarningLevels.put("11", WarningLevel.OK);
		docsisTransponderStatusWarningLevels.put("12", WarningLevel.OK);
		docsisTransponderStatusWarningLevels.put("13", WarningLevel.ERROR);

				
		// RIS reports text states rather than codes. "Locked" and "Connected" colour alike, so the
		// custom handler in setRisLayout changes only the text shown.
		risTransponderStatusWarningLevels = new HashMap<String, WarningLevel>();
		risTransponderStatusWarningLevels.put("Not connected", WarningLevel.NO_WARNING_LEVEL);
		risTransponderStatusWarningLevels.put("Not installed", WarningLevel.NO_WARNING_LEVEL);
		risTransponderStatusWarningLevels.put("Scanning", WarningLevel.WARNING);
		risTransponderStatusWarningLevels.put("Locked", WarningLevel.OK);
		risTransponderStatusWarningLevels.put("Connected", WarningLevel.OK);

		
	}
	
	/**
	 * Called before any layout method can run, because every set*Layout dereferences the view
	 * fields bound here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		root = (ViewGroup) inflater.inflate(R.layout.fragment_transponder, container, false);
		currentProtocol = CommunicationProtocol.UNKNOWN;
		ViewHelper.setupFocusHack(root);		
		
		contentViews.add((LinearLayout)root.findViewById(R.id.control_container));
		
		transponderStatusView = (PropertyTextView) root.findViewById(R.id.transponder_status_view);
		transponderIpView = (PropertyTextView) root.findViewById(R.id.transponder_ip);
		transponderIpV6View = (PropertyTextView) root.findViewById(R.id.transponder_ipv6);
		
		transmitterFreqView = (PropertyTextView) root.findViewById(R.id.transmitter_freq);
		receiverFreqView = (PropertyTextView) root.findViewById(R.id.receiver_freq);
		
		transmitterLevel = (PropertyTextView) root.findViewById(R.id.transmitter_level);
		receiverLevel = (PropertyTextView) root.findViewById(R.id.receiver_level);
		
		deviceGroupView = (DeviceGroupView) root.findViewById(R.id.device_group_view);				
		transponderMacView = (PropertyTextView) root.findViewById(R.id.mac_address);
		transponderProtocolView = (PropertyTextView) root.findViewById(R.id.transponder_protocol);
		transponderResetDocsisView = (CommandButton) root.findViewById(R.id.btn_reset_docsis);
		
		packetsReceivedView = (PropertyTextView) root.findViewById(R.id.packets_received_view);
		packetsSentView = (PropertyTextView) root.findViewById(R.id.packets_sent_view);
		packetsBadView = (PropertyTextView) root.findViewById(R.id.packets_bad_view);
		

		riscChannelIdView = (PropertyTextView) root.findViewById(R.id.risc_id);
		riscIpAddressView = (PropertyTextView) root.findViewById(R.id.risc_ip);
		
		transponderIpView.setTextWatcher(new IpAddressWatcher());
		transponderIpView.setCustomInputValidator(new InputValidator() {
			
			@Override
			public boolean validate(String input) {
				return (Patterns.IP_ADDRESS.matcher(input).matches());
			}
		});
		
		// Reads the "value" entry as a String; null or empty becomes "::", the unspecified IPv6
		// address, so the row never shows blank.
		transponderIpV6View.setCustomValueHandler(new CustomValueHandler() {
			
			@Override
			public Object getValue(Map<String, Object> values) {
				String str = ObjectConvertUtils.convertInstanceOfObject(values.get("value"), String.class);
				return StringUtils.isNullOrEmpty(str) ? "::" : str;
			}
		});
		
		// Registering here means a protocol value arriving later can switch the layout without the
		// view being recreated.
		transponderProtocolView.setValueReceivedListener(onProtocolValueReceived, 1);
		
		// Without a system configuration, the view gating and the initial protocol layout are
		// skipped. The inflated layout then stays until a protocol value arrives through the
		// listener.
		if(getMainActivity().getSysConfig() != null) {
			transponderStatusView.setFlagsToCheck(null, UISettings.getSettings().getSupportedTransponders(), 
					DriverHelper.MODEM);
			
			transmitterFreqView.setFlagsToCheck(null, UISettings.getSettings().getSupportedTransponders(), 
					DriverHelper.MODEM);
			receiverFreqView.setFlagsToCheck(null, UISettings.getSettings().getSupportedTransponders(), 
					DriverHelper.MODEM);		
			
			// The level views pass an extra flag array alongside the supported transponders and
			// the MODEM driver, which the frequency and status views leave null.
			transmitterLevel.setFlagsToCheck(new int[] { 26 }, 
					UISettings.getSettings().getSupportedTransponders(), 
					DriverHelper.MODEM);
			receiverLevel.setFlagsToCheck(new int[] { 24 }, 
					UISettings.getSettings().getSupportedTransponders(), 
					DriverHelper.MODEM);
			
			// The config value is cast directly, so anything other than a String or null under
			// MODEM_PROTOCOL throws ClassCastException.
			setupProtocolRelatedUI((String) SystemConfigurationHelper.getConfigValue(getMainActivity().getSysConfig(), 
					"MODEM_PROTOCOL"));
		}
		transponderStatusView.setUndefinedValue("No transponder");
		transponderStatusView.setDefaultValue("notConnected");
		
		setHasOptionsMenu(true);
		
		return root;
	}
	
	/**
	 * Maps the string to a CommunicationProtocol and rebuilds the layout only on change. UNKNOWN
	 * logs and falls through to default without touching views, but currentProtocol is still set
	 * to UNKNOWN. For example, DOCSIS, then UNKNOWN, then DOCSIS again re-applies the DOCSIS
	 * layout the third time.
	 */
	private void setupProtocolRelatedUI(String protocolStr) {
		CommunicationProtocol protocol = CommunicationProtocol.getCommunicationProtocol(protocolStr);
		if(protocol != currentProtocol) {
			logger.debug("CommunicationProtocol changed to: {}", protocolStr);
			
			switch(protocol) {
			
				case HMS:
					setHmsLayout(); break;
				case CATVisor:
					setCatvisorLayout(); break;		
				case RIS:
					setRisLayout(); break;
				case DOCSIS:
					setDocsisLayout(); break;
				case UNKNOWN:
					logger.warn("Received UNKNOWN protocol type, orginal string value: {}", protocolStr);
				default:					
					break;
			}

			currentProtocol = protocol;
		}
	}
	
	
	/**
	 * Refresh calls the inherited sendMessages(true). Save shows the toast before calling
	 * saveValues. Other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	
		case R.id.action_refresh:
			sendMessages(true);	
			return true;
		case R.id.action_save:
			Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
			saveValues();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}
	
		
	/**
	 * GONE rather than INVISIBLE, so the hidden frequency, level and title rows take no space;
	 * only the RIS layout passes false.
	 */
	private void setTransmitterEnabled(boolean enabled) {
		int visibility = enabled ? View.VISIBLE : View.GONE;
		transmitterFreqView.setVisibility(visibility);
		transmitterLevel.setVisibility(visibility);
		root.findViewById(R.id.transmitter_title).setVisibility(visibility);
	}	
	
	/**
	 * The "Bad" title is identical for both cases but is set every time.
	 */
	private void setStatisticsTitles(boolean isRis) {
		packetsReceivedView.setTitle(isRis ? TITLE_RECEIVED_RIS : TITLE_RECEIVED);
		packetsSentView.setTitle(isRis ? TITLE_SENT_RIS : TITLE_SENT);
		packetsBadView.setTitle(TITLE_BAD);
	}
	
	/**
	 * Hides the IP, device group, reset and transmitter rows and shows the RISC channel and IP
	 * rows. The status source depends on whether the main activity's testMessage accepts the RIS
	 * status message. If not, it falls back to the HMS status message with the CATVisor code map
	 * and defaults.
	 */
	private void setRisLayout() {		
		setIpAddressVisibility(View.GONE, false, false);
		deviceGroupView.setVisibility(View.GONE);		
		transponderResetDocsisView.setVisibility(View.GONE);

		setTransmitterEnabled(false);
		
		riscChannelIdView.setVisibility(View.VISIBLE);
		riscIpAddressView.setVisibility(View.VISIBLE);
		
		receiverLevel.setMessageName(MSG_DEFAULT_RX_LEVEL);
		receiverFreqView.setMessageName(MSG_TRANSPONDER_FREQ_RIS);
		
		if (getMainActivity().testMessage(MSG_TRANSPONDER_STATUS_RIS)) { 
			transponderStatusView.setCustomValueHandler(new CustomValueHandler() {
				
				@Override
				public Object getValue(Map<String, Object> values) {
					// Reports "Connected" as "Locked" only when RECEIVING_UNICAST is "no". For
					// example, "Connected" with "yes", or with either entry missing, returns the
					// original value unchanged.
					Object statusObject = values.get("value");
					String status = ObjectConvertUtils.convertInstanceOfObject(statusObject, String.class);
					String receivingUnicast = ObjectConvertUtils.convertInstanceOfObject(values.get("RECEIVING_UNICAST"), String.class);
					if(status != null && receivingUnicast != null) {
						if(status.equals("Connected") && receivingUnicast.equals("no"))
							return "Locked";
					}
					return statusObject;
				}
			});
			transponderStatusView.setMessageName(MSG_TRANSPONDER_STATUS_RIS);			
			transponderStatusView.setUndefinedValue("Not installed");
			transponderStatusView.setDefaultValue("Not connected");
			transponderStatusView.setColorByState(risTransponderStatusWarningLevels, false);
		} else {
			// The handler is cleared explicitly because a previous RIS layout may have installed
			// one on this shared view; the other layouts do the same.
			transponderStatusView.setCustomValueHandler(null);
			transponderStatusView.setMessageName(MSG_TRANSPONDER_STATUS_HMS);
			transponderStatusView.setUndefinedValue("No transponder");
			transponderStatusView.setDefaultValue("notConnected");
			transponderStatusView.setColorByState(catvisorTransponderStatusWarningLevels, true);
		}
		transmitterLevel.setStatusEnabled(true);
		receiverLevel.setStatusEnabled(true);

		setStatisticsTitles(true);
	}
	
	
	/**
	 * Shows the IPv6 row only if the MODEM driver resolved from the system configuration reports
	 * ipv6Support. Addresses are read-only here. The reset button is visible only in this layout,
	 * and status colouring is disabled on both level rows.
	 */
	private void setDocsisLayout() {
		setIpAddressVisibility(View.VISIBLE, DriverHelper.MODEM.getDriverEnum(
				getMainActivity().getSysConfig()).ipv6Support(), false);
		deviceGroupView.setVisibility(View.GONE);
		transponderResetDocsisView.setVisibility(View.VISIBLE);
		
		riscChannelIdView.setVisibility(View.GONE);
		riscIpAddressView.setVisibility(View.GONE);
		
		setTransmitterEnabled(true);
		
		transponderStatusView.setCustomValueHandler(null);
		transponderStatusView.setMessageName(MSG_TRANSPONDER_STATUS_DOCSIS);
		transponderStatusView.setColorByState(docsisTransponderStatusWarningLevels, true);
		transponderStatusView.setUndefinedValue("No transponder");
		transponderStatusView.setDefaultValue("notConnected");		
		receiverFreqView.setMessageName(MSG_TRANSPONDER_FREQ_DOCSIS);
		receiverLevel.setMessageName(MSG_DEFAULT_RX_LEVEL);
		
		receiverLevel.setStatusEnabled(false);
		transmitterLevel.setStatusEnabled(false);
		
		setStatisticsTitles(false);
	}
	
	
	/**
	 * Editable IPv4-only address with no IPv6 row. Status comes from the HMS message with the
	 * CATVisor code map. Only the receiver level keeps status enabled.
	 */
	private void setHmsLayout() {
		setIpAddressVisibility(View.VISIBLE, false, true);
		deviceGroupView.setVisibility(View.GONE);
		
		transponderResetDocsisView.setVisibility(View.GONE);
		riscChannelIdView.setVisibility(View.GONE);
		riscIpAddressView.setVisibility(View.GONE);
		
		setTransmitterEnabled(true);
		
		transponderStatusView.setCustomValueHandler(null);
		transponderStatusView.setMessageName(MSG_TRANSPONDER_STATUS_HMS);
		transponderStatusView.setColorByState(catvisorTransponderStatusWarningLevels, true);
		transponderStatusView.setUndefinedValue("No transponder");
		transponderStatusView.setDefaultValue("notConnected");
		
		receiverFreqView.setMessageName(MSG_TRANSPONDER_FREQ);
		receiverLevel.setMessageName(MSG_DEFAULT_RX_LEVEL);
		
		transmitterLevel.setStatusEnabled(false);
		receiverLevel.setStatusEnabled(true);
		
		setStatisticsTitles(false);
	}
	
	
	/**
	 * Like the HMS layout, but the device group is shown, status comes from the CATVisor message,
	 * and both level rows keep status enabled.
	 */
	private void setCatvisorLayout() {
		setIpAddressVisibility(View.VISIBLE, false, true);
		deviceGroupView.setVisibility(View.VISIBLE);
		
		transponderResetDocsisView.setVisibility(View.GONE);
		riscChannelIdView.setVisibility(View.GONE);
		riscIpAddressView.setVisibility(View.GONE);
		
		setTransmitterEnabled(true);
		
		transponderStatusView.setCustomValueHandler(null);
		transponderStatusView.setMessageName(MSG_TRANSPONDER_STATUS_CATV);
		transponderStatusView.setColorByState(catvisorTransponderStatusWarningLevels, true);
		transponderStatusView.setUndefinedValue("No transponder");
		transponderStatusView.setDefaultValue("notConnected");
		
		receiverFreqView.setMessageName(MSG_TRANSPONDER_FREQ);
		receiverLevel.setMessageName(MSG_DEFAULT_RX_LEVEL);
		
		transmitterLevel.setStatusEnabled(true);
		receiverLevel.setStatusEnabled(true);
		
		setStatisticsTitles(false);
	}
	
	/**
	 * The IPv6 row follows the requested visibility only when showIPv6 is true and is otherwise
	 * always GONE. For example, the RIS call (GONE, false, false) hides both rows, titles the main
	 * row "IP address" and sets both to LIST_ITEM. The IPv6 title is left untouched when hidden.
	 */
	private void setIpAddressVisibility(int visibility, boolean showIPv6, boolean isEditable) {
		transponderIpView.setVisibility(visibility);
		transponderIpV6View.setVisibility(showIPv6 ? visibility : View.GONE);
		
		if(showIPv6) {
			transponderIpView.setTitle(IPv4_TITLE);
			transponderIpV6View.setTitle(IPv6_TITLE);
		} else {
			transponderIpView.setTitle(IPv4_ONLY_TITLE);
		}
		
		if(isEditable) {
			transponderIpView.setDisplayType(PropertyTextView.DisplayType.EDIT_ITEM);
			transponderIpV6View.setDisplayType(PropertyTextView.DisplayType.EDIT_ITEM);
		} else {
			transponderIpView.setDisplayType(PropertyTextView.DisplayType.LIST_ITEM);
			transponderIpV6View.setDisplayType(PropertyTextView.DisplayType.LIST_ITEM);
		}
		
	}
	
	
	@Override
	public void sendMessage() {
	}

	@Override
	public void messageReceived(EMSMessage message) {
				
	}
	
	/**
	 * Forwards each received protocol value to setupProtocolRelatedUI; the unit argument is
	 * ignored.
	 */
	private OnValueReceivedListener onProtocolValueReceived = new OnValueReceivedListener() {
		@Override
		public void ValueReceived(View view, String value, Integer unitFromValue) {		
			setupProtocolRelatedUI(value);
		}		
	};
}
