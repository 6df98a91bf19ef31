/*
 * Reads a device's alarm log over EMS request/reply messages, shows each entry as a colour-coded
 * row, and exports the rows as a padded text table to a local file or to cloud storage.
 * sendMessage asks for general data (hardware model and serial, used only in export file names)
 * until that succeeds, then asks either for the log's last id or for one page of entries starting
 * at logCurrentId. messageReceived routes each reply by comparing its app id with the stored
 * request ids, decodes pages through addEntries and addEntryToList, and calls sendMessage again
 * until the page cursor reaches the reported last id. The clear-and-regenerate button runs a
 * read-then-write event control pair whose final reply calls resetChanged, which empties the rows
 * and rewinds the cursor so the next refresh reads from id 0.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.Constants;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.alarmDefs.AlarmDefs;
import com.selvonix.ace8android.definitions.alarmDefs.AlarmDefsChoiceDefinition;
import com.selvonix.ace8android.definitions.alarmDefs.AlarmDefsItemDefinition;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.Conversion;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StorageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.UnitConversionUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.statusViews.AlarmLogEntryView;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;
import com.selvonix.tsemp.utils.StringTools.StringFormatting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Back presses always leave this fragment, because OnBackPressExit returns true.
 */
public class AlarmLogFragment extends BaseAdjustmentFragment implements OnBackPressedExtra {

	/**
	 * Holds the listener passed to setSaveValueChangedListener.
	 */
	private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

	/**
	 * App id of the latest request of each kind; messageReceived matches a reply's app id against
	 * these to pick its branch. -1 means no request of that kind is outstanding, and several
	 * branches reset their id to -1 on arrival so that a second reply with the same id goes to a
	 * different branch.
	 */
	private int lastIdAppId = -1;
	private int logV1AppId = -1;
	private int logV2AppId = -1;
	private int readEventControlAppId = -1;
	private int writeEventControlAppId = -1;
	private int genDataAppId = -1;

	/**
	 * logLastId is the last event id the device reported and logCurrentId is the event id the next
	 * page request starts from; readLog decides whether sendMessage asks for the last id (false)
	 * or for a page (true).
	 */
	private int logLastId = 0;
	private int logCurrentId = 0;
	private boolean readLog = false;
	/**
	 * Chooses between the V2 and V1 page request. A failed page reply flips it, so the next
	 * sendMessage tries the other format.
	 */
	private boolean logVersionV2 = true;
	
	private ViewGroup root;
	private LinearLayout alarmLogEntries;
	private Button clearAndRegenerate;
	private Button saveAlarmLog;
	private Button saveToCloudAlarmLog;
	private TextView countView;
	private DateFormat dateFormat;
	private DateFormat timeFormat;

	/**
	 * Decoded entries keyed by event ID, kept in step with the rows in alarmLogEntries and with
	 * countView. Duplicate IDs are refused, and export iterates this HashMap, so exported rows
	 * follow hash order rather than the order the rows were added.
	 */
	private Map<Integer, AlarmLogEntry> entryList = new HashMap<Integer, AlarmLogFragment.AlarmLogEntry>();
	
	private boolean savingToCloud = false;
	/**
	 * Copied from preferences on creation and in resetChanged; getParameterString uses them to
	 * convert °C and dBµV values for display.
	 */
	private boolean showAsDbmv = false;
	private boolean showAsFahrenheit = false;

	/**
	 * Set only after a good general data reply; until then every sendMessage sends that request
	 * again.
	 */
	private boolean genDataQueried = false;
	private String hwModel = null;
	private String serialNumber = null;

	/**
	 * Alarm state codes as they appear in entries; addEntryToList and getStateString switch on the
	 * same numbers.
	 */
	final short stateNominal = 1;
	final short stateHihi = 2;
	final short stateHi = 3;
	final short stateLo = 4;
	final short stateLolo = 5;
	final short stateMajor = 6;
	final short stateMinor = 7;
	final short stateNotification = 8;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The date pattern follows the system's date settings, but both formats are pinned to UTC
		// so device times are shown without local shifting. Time format 5 adds the local offset
		// itself before formatting.
		dateFormat = android.text.format.DateFormat.getDateFormat(getMainActivity().getApplicationContext());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Fixed 24-hour pattern; its colons are replaced when the value is used in export file
		// names.
		timeFormat = new SimpleDateFormat("HH:mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		root = (ViewGroup) inflater.inflate(R.layout.fragment_alarm_log, container, false);

		alarmLogEntries = (LinearLayout) root.findViewById(R.id.alarm_log_entries);
		countView = (TextView) root.findViewById(R.id.log_count);
		clearAndRegenerate = (Button) root.findViewById(R.id.clear_log_and_regenerate);
		saveAlarmLog = (Button) root.findViewById(R.id.save_alarm_log);
		saveToCloudAlarmLog = (Button) root.findViewById(R.id.save_to_cloud_alarm_log);

		clearAndRegenerate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearAndRegenerateLog();
			}
		});
		
		saveAlarmLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveLog();
			}
		});
		
		saveToCloudAlarmLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				uploadLogToCloud();
			}
		});
		
		ViewHelper.setupFocusHack(root);
		
		// Unit display choices are read once here and again in resetChanged, not on every message.
		showAsDbmv = Preferences.showDbuvAsDbmv();
		showAsFahrenheit = Preferences.showCelsiusAsFahrenheit();
		
		// As the fragment attaches action bar menu items they need be requested
		setHasOptionsMenu(true);
		
		return root;
	}

	@Override
	public boolean ExitBlockTask() {
		
		return false;
	}

	/**
	 * Refresh and save delegate to the base class's sendMessages and saveValues; any other item
	 * goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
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
	 * Each call sends at most two requests: general data while genDataQueried is false, plus
	 * either the last-id query or one log page from logCurrentId in the current format. Each
	 * request's app id is stored so that messageReceived can recognise the reply.
	 */
	@Override
	public void sendMessage() {
		
		if (!genDataQueried) {
			EMSMessage message = getMainActivity().createMessage("EMS_GET_GEN_DATA");
			if (message != null) {
				genDataAppId = message.getAppId();
				getMainActivity().sendMessage(message, this);
			}
		}
		
		if (!readLog) {
			
			EMSMessage message = getMainActivity().createMessage("GET_FN_PROPERTY_ALARM_LOG_LAST_ID");
			
			if (message != null) {
				lastIdAppId = message.getAppId();
				getMainActivity().sendMessage(message, this);
			}
		} else {
			
			Map<String, Object> parameters = new HashMap<String, Object>();
			// The request field takes a short, so logCurrentId is narrowed here.
			parameters.put("EVENT_ID", (short) logCurrentId);
			
			if (logVersionV2) {
				
				EMSMessage message = getMainActivity().createMessage("GET_FN_PROPERTY_ALARM_LOG_V2", parameters);
				
				if (message != null) {
					logV2AppId = message.getAppId();
					getMainActivity().sendMessage(message, this);
				}
			} else {
				
				EMSMessage message = getMainActivity().createMessage("GET_FN_PROPERTY_ALARM_LOG_V1", parameters);
				
				if (message != null) {
					logV1AppId = message.getAppId();
					getMainActivity().sendMessage(message, this);
				}
			}
		}
	}

	@Override
	public void messageReceived(EMSMessage message) {

		// Set only when a page was decoded and the cursor has not yet reached the device's last
		// id.
		boolean readNext = false;
		
		// A bad or unparseable general data reply leaves genDataQueried false, so the next
		// sendMessage asks again. Model and serial are kept only when they arrive as strings.
		if (message.getAppId() == genDataAppId) {
			
			if (!MessageHelper.isMessageOk(message)) {
				return;
			}
			
			Map<String, Object> values = getMainActivity().parseMessage(message);
			if (values == null) {
				return;
			}
			
			genDataQueried = true;
			
			Object intObj = values.get("HW-model");
			Object strObj = values.get("serial");
			
			if (intObj instanceof String) hwModel = (String) intObj;
			if (strObj instanceof String) serialNumber = (String) strObj;
			
		} else if (message.getAppId() == lastIdAppId) {
			// Cleared before the checks so this reply is handled only once.
			lastIdAppId = -1;
			
			if (!MessageHelper.isMessageOk(message)) {
				return;
			}
			
			Map<String, Object> values = getMainActivity().parseMessage(message);
			if (values == null) {
				return;
			}
			
			// When this equals a non-zero logLastId, the log is unchanged and no pages are read;
			// readLog stays false, so the next refresh asks for the last id again. logLastId is 0
			// after a reset, so the first reply always starts a read.
			Integer lastId = StringUtils.numberValueOf(values.get("LAST_ID"), Integer.class);
			
			// If last id is same as earlier log values are unchanged
			if(logLastId != 0 && logLastId == lastId) {
				return;
			}
			logLastId = lastId;
			
			// Switching readLog and calling sendMessage at once sends the first page request
			// starting at logCurrentId: 0 after a reset, or wherever the previous read stopped.
			readLog = true;
			
			sendMessage();
		} else if (message.getAppId() == readEventControlAppId) {
			// Starts the second half of clear and regenerate. The on and off delays are copied
			// from this reply so the write leaves them as they were, while element code, command
			// and detection are fixed values.
			readEventControlAppId = -1;
			
			if (!MessageHelper.isMessageOk(message)) {
				return;
			}
			
			Map<String, Object> values = getMainActivity().parseMessage(message);
			if (values == null) {
				// A parse failure, or a write message that cannot be created, shows a failure
				// toast and enables the clear button.
				Toast.makeText(getMainActivity(), "Clear and regenerate failed", Toast.LENGTH_LONG).show();
				clearAndRegenerate.setEnabled(true);
				return;
			}
			
			Integer data1 = StringUtils.numberValueOf(values.get("ON_DELAY"), Integer.class);
			Integer data2 = StringUtils.numberValueOf(values.get("OFF_DELAY"), Integer.class);
			
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("ELEMENT_CODE", (short) 0x409f);
			parameters.put("COMMAND", (short) 0x01);
			parameters.put("DETECTION", (short) 0x03);
			parameters.put("ON_DELAY", data1.shortValue());
			parameters.put("OFF_DELAY", data2.shortValue());
			
			EMSMessage message2 = getMainActivity().createMessage("WRITE_EVENT_CONTROL", parameters);
			
			if (message2 != null) {
				writeEventControlAppId = message2.getAppId();
				getMainActivity().sendMessage(message2, this);
				// Returning here means the failure toast below runs only when the write message
				// could not be created.
				return;
			}
			
			Toast.makeText(getMainActivity(), "Clear and regenerate failed", Toast.LENGTH_LONG).show();
			clearAndRegenerate.setEnabled(true);
			
		} else if (message.getAppId() == writeEventControlAppId) {
			
			// The write reply's status is not checked: the rows and the read cursor are cleared
			// either way, so the next refresh reads the log again from id 0.
			resetChanged();
		} else {
			
			// Page reply branch. lastId is the device's last event id from the reply; nextId is
			// the ID of the last entry decoded from this page, or -1.
			int lastId = 0;
			int nextId = 0;
			boolean ok = true;
			
			if (message.getAppId() == logV1AppId) {
				logV1AppId = -1;
				
				if (!MessageHelper.isMessageOk(message)) {
					// A failed page read only switches format; readLog stays true, so the next
					// sendMessage requests the same page in the other format.
					logVersionV2 = !logVersionV2;
					return;
				}
				
				Map<String, Object> values = getMainActivity().parseMessage(message);
				
				if (values == null) {
					return;
				}
				
				// V1 replies carry no reset count, so addEntries gets 0 and shows "N/A" in the
				// reset column.
				lastId = StringUtils.numberValueOf(values.get("LAST_ID"), Integer.class);
				int syncTime = StringUtils.numberValueOf(values.get("SYNC_TIME"), Integer.class);
				short timeFormat = StringUtils.numberValueOf(values.get("TIME_FORMAT"), Short.class);
				
				if (values == null || !values.containsKey("PROPERTIES")) {
					nextId = 0;
				} else {
					nextId = addEntries((List<Object>) values.get("PROPERTIES"), false, syncTime, timeFormat, 0);
				}
			} else if (message.getAppId() == logV2AppId) {
				logV2AppId = -1;
				
				if (!MessageHelper.isMessageOk(message)) {
					logVersionV2 = !logVersionV2;
					return;
				}
				
				Map<String, Object> values = getMainActivity().parseMessage(message);
				
				if (values == null) {
					return;
				}
				
				lastId = StringUtils.numberValueOf(values.get("LAST_ID"), Integer.class);
				int syncTime = StringUtils.numberValueOf(values.get("SYNC_TIME"), Integer.class);
				short timeFormat = StringUtils.numberValueOf(values.get("TIME_FORMAT"), Short.class);
				// The log-wide reset count is compared with each entry's own count to choose how
				// format 3 times are decoded.
				int resetCount = StringUtils.numberValueOf(values.get("RESET_COUNT"), Integer.class);
				
				if (values == null || !values.containsKey("PROPERTIES")) {
					nextId = 0;
				} else {
					nextId = addEntries((List<Object>) values.get("PROPERTIES"), true, syncTime, timeFormat, resetCount);
				}
			} else {
				ok = false;
			}
			
			// Example: the device reports LAST_ID 40 and the page ends at ID 25, so logCurrentId
			// becomes 25 and the next page is requested from 25. A repeat of entry 25 is dropped
			// by addEntryToList. When a page ends at 40, reading stops with both ids at 40. On a
			// -1 result, both ids stay at lastId if the cursor already equals it, otherwise become 0.
			if (ok) {
				// if next id was -1 then we have no more entries to read
				if (nextId == -1) {
					// the log has been read up to its last id
					if (lastId == logCurrentId) {
						readLog = false;
						logLastId = logCurrentId;
					} else {
						// Otherwise last read returned no values, starting again
						readLog = false;
						logLastId = logCurrentId = 0;
					}
				} else {
					// we have read all entries allready
					if (lastId == nextId) {
						readLog = false;
						logLastId = logCurrentId = nextId;
					} else {
						logCurrentId = nextId;
						readNext = true;
					}
				}
				
				if (readNext) {
					// Pages are chained here without user action until a stop condition above
					// clears readLog.
					sendMessage();
				}
			}
		}
	}

	
	@Override
	public void setSaveValueChangedListener(SaveValueChangedListener listener) {

		saveValueChangedSupport.setListener(listener);
	}

	@Override
	public void setValueChanging(boolean changing) {

	}

	@Override
	public void saveValue() {

	}


	/**
	 * Restores the state the fragment starts in: general data is asked for again, unit preferences
	 * are reread, the cursor goes back to 0 and all rows and the count are cleared.
	 */
	@Override
	public void resetChanged() {

		genDataQueried = false;
		
		showAsDbmv = Preferences.showDbuvAsDbmv();
		showAsFahrenheit = Preferences.showCelsiusAsFahrenheit();

		readLog = false;
		logLastId = 0;
		logCurrentId = 0;
		
		alarmLogEntries.removeAllViews();
		entryList.clear();
		countView.setText(String.valueOf(entryList.size()));
	}

	@Override
	public void onValueChange() {

	}

	/**
	 * First step of clear and regenerate; the reply is picked up by the readEventControlAppId
	 * branch of messageReceived.
	 */
	private void clearAndRegenerateLog() {
		
		EMSMessage message = getMainActivity().createMessage("READ_EVENT_CONTROL");
		
		if (message != null) {
			readEventControlAppId = message.getAppId();
			getMainActivity().sendMessage(message, this);
		}
	}

	/**
	 * Decodes each property map into an AlarmLogEntry and adds its row. Returns the ID of the last
	 * entry handled. It returns -1 for an empty list, and also as soon as any entry throws, for
	 * example on a failed cast or a missing field; rows added before the failure stay.
	 */
	private int addEntries(List<Object> entries, boolean version2, int sync, short timeFormat, int resetCount) {
		
		int nextId = -1;
		int entryResetCount = 0;
		
		for (Object e : entries) {
			
			try {
				Map<String, Object> elements = (Map<String, Object>) e;
				AlarmLogEntry entry = new AlarmLogEntry();
	
				// The entry ID arrives as a short and widens to int. The same ID keys entryList
				// and becomes the paging cursor.
				entry.ID = StringUtils.numberValueOf(elements.get("ID"), Short.class).intValue();
				
				if (version2) {
					entryResetCount = StringUtils.numberValueOf(elements.get("RESET_COUNT"), Integer.class).intValue();
					entry.reset = String.valueOf(entryResetCount);
				} else {
					entry.reset = "N/A";
				}
				
				int time = StringUtils.numberValueOf(elements.get("TIME"), Integer.class).intValue();
				
				// These stay empty when the time format is not 1, 3, 4 or 5, or when sync is 0;
				// such an entry has no date or time, and its info is only the parameter text.
				String timeText = "";
				String dateText = "";
				String infoText = "";
				
				// "Sync + Reset Days" 'sync-time' format
				if (timeFormat == 3) {
					if (sync != 0) {
						// When an entry's reset count differs from the log's count, its time is
						// shown as elapsed time: days in the upper 16 bits and seconds in the
						// lower 16. Example: 0x00020E10 gives day 2 and 3600 s, shown as "2 d
						// 01:00:00".
						if (version2 && resetCount != entryResetCount) {
							short day = (short) ((time & 0xFFFF0000) >> 16);
							int hours = (time & 0x0000FFFF);
							
							int h = hours / 3600;
							int m = (hours / 60) % 60;
							int s = hours % 60;		
							
							dateText = String.valueOf(day).concat(" d");
							timeText += String.format("%02d", h) + ":";
							timeText += String.format("%02d", m) + ":";
							timeText += String.format("%02d", s);
							
							infoText = dateText + " " + timeText;
						} else {
							// Both time and sync hold days in the upper 16 bits and 2-second units
							// in the lower 16, and the entry's clock time is now minus the sync
							// offset plus the entry offset. Example: sync is day 10 with 0 units,
							// and the entry is day 9 with 1800 units (3600 s), so the entry time
							// is now − 10 d + 9 d + 1 h, which is now − 23 h.
							int daysSinceSync = ((time >> 16) & 0xFFFF);
							int daysSinceLog = ((sync >> 16) & 0xFFFF);
							
							int secondsSinceSync = ((time & 0x0000FFFF) * 2);
							int secondsSinceLog = ((sync & 0x0000FFFF) * 2);
							
							long timeDiff = ((daysSinceSync * 24 * 60 * 60) + secondsSinceSync) * 1000L;
							
							timeDiff = ((new Date()).getTime() - ((daysSinceLog * 24 * 60 * 60) + secondsSinceLog) * 1000L) + timeDiff;

							Date date = new Date(timeDiff);
							
							timeText = getTimeString(date);
							dateText = getDateString(date);
							infoText = getInfoDate(date);
						}
					}
				} else if (timeFormat == 1 || timeFormat == 4 || timeFormat == 5) {		// UTC time format
					
					// Seconds since the epoch are multiplied as longs to get milliseconds. Formats
					// 1 and 4 are shown as UTC.
					long timeInMsec = ((long) time *(long) 1000);
					
					Date date = new Date(timeInMsec);
					// Format 5 adds the default zone's offset in effect at that instant, then
					// formats in UTC, so the shifted value reads as local clock time.
					if (timeFormat == 5) {
						TimeZone timeZone = Calendar.getInstance().getTimeZone();
						timeInMsec  = timeInMsec + timeZone.getOffset(timeInMsec);
						date = new Date(timeInMsec);						
					}

					
					timeText = getTimeString(date);
					dateText = getDateString(date);
					infoText = getInfoDate(date);
	
				}
				
				entry.time = timeText;
				entry.date = dateText;

				short data0 = StringUtils.numberValueOf(elements.get("PARAMETER_ID_1"), Short.class).shortValue();
				short data1 = StringUtils.numberValueOf(elements.get("PARAMETER_ID_2"), Short.class).shortValue();
				short data2 = StringUtils.numberValueOf(elements.get("PARAMETER_ID_3"), Short.class).shortValue();
				// PARAMETER_ID_1 selects the alarm definition; null means no definition has that
				// index, and the parameter then shows as raw ids.
				AlarmDefsItemDefinition itemDefinition = getItemDefinition(data0);
							
				// The raw state code is kept for the row colour and turned into text for the Alarm
				// column.
				short state = StringUtils.numberValueOf(elements.get("STATE"), Short.class).shortValue();
				entry.stateShort = state;
				entry.alarm = getStateString(state);
				
				data0 = StringUtils.numberValueOf(elements.get("PARAMETER_ID_1"), Short.class).shortValue();
				data1 = StringUtils.numberValueOf(elements.get("PARAMETER_ID_2"), Short.class).shortValue();
				data2 = StringUtils.numberValueOf(elements.get("PARAMETER_ID_3"), Short.class).shortValue();
				// VALUE is read into the time variable and passed on as the measured value.
				time = StringUtils.numberValueOf(elements.get("VALUE"), Integer.class).intValue();
				
				entry.parameter = getParameterString(data0, data1, data2, time, state, itemDefinition);
				
				// ELEMENT_STATUS is a bitmask that getElementStatus reduces to a summary word.
				entry.status = getElementStatus(StringUtils.numberValueOf(elements.get("ELEMENT_STATUS"), Integer.class).intValue());
				
				// The formatted date and time, when present, are put in front of the parameter
				// text in the info line.
				if (infoText.length() > 0) {
					entry.info = infoText + "  " + entry.parameter;
				} else {
					entry.info = entry.parameter;
				}
				
				
				// Updated for every entry, duplicates included, so the paging cursor moves to the
				// last ID on the page.
				nextId = entry.ID;
				
				addEntryToList(entry);
			} catch (Exception ex) {
				
				return -1;
			}
		}
		
		return nextId;
	}
	
	/**
	 * Builds one row view, fills its columns and colours it by state, then records the entry and
	 * updates the count. An ID already in entryList is skipped, so overlapping pages never add a
	 * second row.
	 */
	private void addEntryToList(AlarmLogEntry alarmLogEntry) {
		
		// dont add duplicate elements - it should not be possible to have
		if (entryList.containsKey(alarmLogEntry.ID))
			return;
		
		AlarmLogEntryView alarmLogEntryView = new AlarmLogEntryView(root.getContext());
		
		alarmLogEntryView.setId(String.valueOf(alarmLogEntry.ID));
		alarmLogEntryView.setDateTime(alarmLogEntry.date + " " + alarmLogEntry.time);
		alarmLogEntryView.setResetCount(alarmLogEntry.reset);
		alarmLogEntryView.setParameter(alarmLogEntry.parameter);
		alarmLogEntryView.setAlarm(alarmLogEntry.alarm);
		alarmLogEntryView.setState(alarmLogEntry.status);
		alarmLogEntryView.setInfo(alarmLogEntry.info);
	
		// 1 is nominal (ok); 2, 5 and 6 are HIHI, LOLO and major (alarm); 3, 4 and 7 are HI, LO
		// and minor (warning); 8 is notification. Any other code clears the colouring.
		switch (alarmLogEntry.stateShort) {
			case 1:
				alarmLogEntryView.setOkState();
				break;
			case 2:
				alarmLogEntryView.setAlarmState();
				break;
			case 3:
				alarmLogEntryView.setWarningState();
				break;
			case 4:
				alarmLogEntryView.setWarningState();
				break;
			case 5:
				alarmLogEntryView.setAlarmState();
				break;
			case 6:
				alarmLogEntryView.setAlarmState();
				break;
			case 7:
				alarmLogEntryView.setWarningState();
				break;
			case 8:
				alarmLogEntryView.setNotificationState();
				break;
			default:
				alarmLogEntryView.clearVisualState();
				break;
		}
		
		alarmLogEntries.addView(alarmLogEntryView);
		entryList.put(Integer.valueOf(alarmLogEntry.ID), alarmLogEntry);
		countView.setText(String.valueOf(entryList.size()));
	}

	/**
	 * Text for the Alarm column. Nominal (1) shows as "No", and codes outside 1 to 8 give
	 * "Unknown".
	 */
	private String getStateString(Short state) {
	
		switch (state) {
		case 1:
			return "No";
		case 2:
			return "HIHI";
		case 3:
			return "HI";
		case 4:
			return "LO";
		case 5:
			return "LOLO";
		case 6:
			return "Major";
		case 7:
			return "Minor";
		case 8:
			return "Notification";
		default:
			return "Unknown";
		}
	}
	
	/**
	 * Without a definition, returns the three raw ids joined by dots, for example "12.3.0". With
	 * one, builds the optional name, then the index from ConvertIndex(data1) when non-zero, then
	 * either a discrete choice text or a scalar value. data2 appears only in the raw form.
	 */
	private String getParameterString(int data0, int data1, int data2, int value, short state, AlarmDefsItemDefinition definition) {
		
		if ( definition == null ) {
			return "" + data0 + "." + data1 + "." + data2;
		}
		
		String str = "";

		if (definition.getShowName()) {
			str += definition.getName();
		}
		
		int index = definition.ConvertIndex(data1);
		// Write index if different from zero
		if (index != 0) {
			if (str.length() > 0)
				str += " ";
			if (definition.getShowIndexSeparator())
				str += "." + index;
			else
				str += index;
		}
		
		if (definition.isDiscrete()) {
			if (str.length() > 0)
				str += " ";
			
			// The first choice whose index equals the value supplies the text; if none matches,
			// only the trailing space is added.
			for (AlarmDefsChoiceDefinition choice : definition.getChoice()) {
				if (choice.getIndex() == value) {
					str += choice.getText();
					break;
				}
			}
			
		} else if (definition.isScalar()) { //check if scalar value
			
			String unit = definition.getUnit();
			boolean done = false;
			Integer valueInt = Integer.valueOf(value);
			String separator = ": ";
			
			// HIHI and HI readings use " high: ", LO and LOLO use " low: ", and other states keep
			// ": ".
			if (state == 2 || state == 3) {
				separator = " high: ";
			}
			
			if (state == 4 || state == 5) {
				separator = " low: ";
			}
			
			if (unit != null) {
				// With a HUNDRETH_* format the raw value is in hundredths, so 2550 becomes 25.50
				// before conversion. Other formats go through the formatted string, parsed back to
				// a Double.
				if (showAsFahrenheit && unit.equals("°C")) {
					StringFormatting formatFlag = StringFormatting.valueOf(definition.getFormat());
				
					if (formatFlag == StringTools.StringFormatting.HUNDRETH_ZERO || formatFlag == StringTools.StringFormatting.HUNDRETH_ONE || formatFlag == StringTools.StringFormatting.HUNDRETH_TWO ) {

						Double valueInDegrees = UnitConversionUtils.convert(Double.valueOf(valueInt.doubleValue() * 0.01), Conversion.CELSIUS_TO_FAHRENHEIT);
						str += formatDoubleValue(valueInDegrees, formatFlag, "°F", separator);
					} else {
					
						Double origValue = StringUtils.numberValueOf(StringTools.getFormattedString(valueInt, StringFormatting.valueOf(definition.getFormat())), Double.class);				
						Double valueInFahrenheits = UnitConversionUtils.convert(origValue, Conversion.CELSIUS_TO_FAHRENHEIT);
					    str += formatDoubleValue(valueInFahrenheits, formatFlag, "°F", separator);
					} 
					// Marks the value as written so the default text below is not added as well.
					done = true;
				}
				
				if (showAsDbmv && unit.equals("dBµV")) {
					StringFormatting formatFlag = StringFormatting.valueOf(definition.getFormat());
				
					if (formatFlag == StringTools.StringFormatting.HUNDRETH_ZERO || formatFlag == StringTools.StringFormatting.HUNDRETH_ONE || formatFlag == StringTools.StringFormatting.HUNDRETH_TWO ) {
						
						Double valueInDegrees = UnitConversionUtils.convert( Double.valueOf(valueInt.doubleValue() * 0.01), Conversion.DBUV_TO_DBMV);
						
						str += formatDoubleValue(valueInDegrees, formatFlag, "dBmV", separator);
					} else {
					
						Double origValue = StringUtils.numberValueOf(StringTools.getFormattedString(valueInt, StringFormatting.valueOf(definition.getFormat())), Double.class);				
						Double valueInDegrees = UnitConversionUtils.convert(origValue, Conversion.DBUV_TO_DBMV);
					    str += formatDoubleValue(valueInDegrees, formatFlag, "dBmV", separator);
					} 
					done = true;
				}
			}
			
			// Reached when no unit conversion applied. Example: state 3 with a formatted value
			// "12.5" and unit "V" appends " high: 12.5 V".
			if (!done) {
	
				str += separator + StringTools.getFormattedString(valueInt, StringFormatting.valueOf(definition.getFormat()));
				str += " " + definition.getUnit();
			}
		}
		
		return str;
	}

	/**
	 * Linear search over all definitions; the first one whose index equals data0 wins, and null
	 * means no match.
	 */
	private AlarmDefsItemDefinition getItemDefinition(int data0) {
		
		for (AlarmDefsItemDefinition item : AlarmDefs.getInstance().getDefinitions()) {
			
			if (item.getIndex() == data0) {
				return item;
			}
		}
		return null;
	}	
	
	private String getDateString(Date date) {

		// A UTC calendar picks the weekday, so it agrees with the UTC-zoned dateFormat printed
		// after it.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		String day = "";
		
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				day = "Mon ";
				break;
			case Calendar.TUESDAY:
				day = "Tue ";
				break;
			case Calendar.WEDNESDAY:
				day = "Wed ";
				break;
			case Calendar.THURSDAY:
				day = "Thu ";
				break;
			case Calendar.FRIDAY:
				day = "Fri ";
				break;
			case Calendar.SATURDAY:
				day = "Sat ";
				break;
			case Calendar.SUNDAY:
				day = "Sun ";
				break;
			default:
				day = "";
				break;
		}
		
		return day + dateFormat.format(date);
	}
	
	/**
	 * Date and time joined by one space, used as the prefix of the info line.
	 */
	private String getInfoDate(Date date) {
		return dateFormat.format(date) + " " + timeFormat.format(date);
	}
	
	private String getTimeString(Date date) {
		
		return timeFormat.format(date);
	}
	
	/**
	 * HUNDRETH_ZERO, HUNDRETH_ONE and HUNDRETH_TWO print 0, 1 or 2 decimals in Constants.LOCALE,
	 * for example " high: 77.9 °F" for one decimal where the locale uses a dot. Any other format
	 * drops the separator and prints "value: " followed by the Double's default text.
	 */
	private String formatDoubleValue(Double valueInDegrees, StringFormatting formatFlag, String unit, String separator) {
	
		if (formatFlag == StringTools.StringFormatting.HUNDRETH_ZERO) {
    		return String.format(Constants.LOCALE, separator + "%.0f ", valueInDegrees ) + unit;
		} else if (formatFlag == StringTools.StringFormatting.HUNDRETH_ONE) {
    		return String.format(Constants.LOCALE, separator + "%.1f ", valueInDegrees ) + unit;
		} else if (formatFlag == StringTools.StringFormatting.HUNDRETH_TWO) {
			return String.format(Constants.LOCALE, separator + "%.2f ", valueInDegrees ) + unit;
		} else {
			return "value: " + valueInDegrees.toString() + " " + unit;
		}
	}
	
	private void saveLog() {
			
		// Without storage permission, the activity is flagged and permission is requested. Nothing
		// is saved on this call, so the user has to press save again after granting.
		if (!StorageHelper.checkPermissions(getActivity(), 2)) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).setImportantIntent(true);
			}
			StorageHelper.requestPermission(getActivity(), 2);
			return;
		}
		
		String data = getAlarmLogData();
		String fileName = "AlarmLog_";
		
		if (hwModel != null) 
			fileName += hwModel + "_";
		
		if (serialNumber != null)
			fileName += serialNumber + "_";
		
		// Gives names such as AlarmLog_<model>_<serial>_14-05-09.txt. The time is the current UTC
		// time, and model or serial are left out while general data has not arrived.
		fileName += getTimeString(new Date()).replace('.', '-').replace(':', '-');
		
		String filename = fileName + ".txt";
	
		boolean hasError = false;
		
		try {
			File file = StorageHelper.getExternalFilesDir(getMainActivity(), 2);
			
			if (file != null) {
				
				file = new File(file, filename);
			
				FileOutputStream stream = new FileOutputStream(file);
				try {
					// Written with the platform default charset.
					stream.write(data.getBytes());
					stream.flush();
				} finally {
					stream.close();
				}
			} else {
				hasError = true;
			}
		} catch (IOException e) {
			hasError = true; 
		}
		
		if (hasError) {
			Toast.makeText(getMainActivity(), "Saving file failed", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getMainActivity(), "File saved", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same permission handling and file name as saveLog, except that the time separators become
	 * underscores. The text is handed to the main activity's cloud drive helper instead of being
	 * written locally.
	 */
	private void uploadLogToCloud() {
		
		if (!StorageHelper.checkPermissions(getActivity(), 2)) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).setImportantIntent(true);
			}
			StorageHelper.requestPermission(getActivity(), 2);
			return;
		}
		
		String data = getAlarmLogData();
		String fileName = "AlarmLog_";
		
		if (hwModel != null) 
			fileName += hwModel + "_";
		
		if (serialNumber != null)
			fileName += serialNumber + "_";
		
		fileName += getTimeString(new Date()).replace('.', '_').replace(':', '_');
		
		String filename = fileName + ".txt";
		
		getMainActivity().getGoogleRestDrive().createOrUpdateData(filename, data, false);
	}

	/**
	 * Builds a tab-separated table with CRLF line ends. The Parameter column is as wide as the
	 * longest parameter text, at least 9. The Reset# column appears only while the current format
	 * is V2, even for entries read as V1.
	 */
	private String getAlarmLogData() {

		boolean isV2 = logVersionV2;
		int parameterListWidth = 9;
		for (AlarmLogEntry entry : entryList.values()) {
			
			if (entry.parameter.length() > parameterListWidth) {
				parameterListWidth = entry.parameter.length();
			}
		}		
		
		String data = "";
		
		data += makeColumnString("Index", 5);
		data += makeColumnString("Date", 12);
		data += makeColumnString("Time", 8);
		
		if (isV2)
			data += makeColumnString("Reset#", 6);
		
		data += makeColumnString("Parameter", parameterListWidth);
		data += makeColumnString("Alarm", 12);
		data += makeColumnString("Device Status", 13);
		data += "\r\n";
		
		for (AlarmLogEntry entry : entryList.values()) {
			
			data += makeColumnString(String.valueOf(entry.ID), 5);
			data += makeColumnString(entry.date, 12);
			data += makeColumnString(entry.time, 8);
			if (isV2)
				data += makeColumnString(entry.reset, 6);
			data += makeColumnString(entry.parameter, parameterListWidth);
			data += makeColumnString(entry.alarm, 12);	
			data += makeColumnString(entry.status, 13);
			data += "\r\n";
		}
		
		return data;
	}

	/**
	 * Pads with spaces up to columnLength and always appends a tab; longer values are not
	 * truncated. Example: "7" with width 5 gives "7" plus four spaces and a tab.
	 */
	private String makeColumnString(String value, int columnLength) {
	
		String data = value;
		for (int i = value.length(); i < columnLength; i++) {
			data += " ";
		}
		data += "\t";
		
		return data;
	}
	
	/**
	 * Bits 0x70 mean major and bits 0x0F mean minor. Example: 0x12 sets both and returns "MAJOR &
	 * Minor", 0x05 gives "Minor", and 0x80 alone gives "Nominal".
	 */
	private String getElementStatus(int state) {
		
		boolean major = ( state & 0x70 ) != 0;
		boolean minor = ( state & 0x0F ) != 0;
		boolean note = (state & 0x80) != 0;
		
		if ( major && minor)
			return "MAJOR & Minor";
		
		if ( !major && !minor)
			return "Nominal";

		if ( major )
			return "MAJOR";

		if ( minor )
			return "Minor";
		
		return "";
	}
	
	/**
	 * One decoded log row holding display-ready strings plus the raw state code used for
	 * colouring. Two entries are equal when their IDs match.
	 */
	private class AlarmLogEntry {

		public int ID;
		public String date;
		public String time;
		public String alarm;
		public String status;
		public String parameter;
		public String info;
		public String reset;
		
		public short stateShort;

		public AlarmLogEntry() {

		}

		@Override
		public boolean equals(Object other) {
			
			if (!(other instanceof AlarmLogEntry)) {
				return false;
			}
			
			AlarmLogEntry entry = (AlarmLogEntry) other;
			return entry.ID == ID;
		}
	}

	@Override
	public boolean OnBackPressExit() {
		// Should exit on back button press
		return true;
	}

}
