/*
 * Shows the transmitter pilot settings as a list with one spinner row per transmitter, and lets
 * the user change each pilot between off and a fixed frequency. A settings reply is turned into up
 * to four rows. Spinner picks are held in a pending map until the save is requested, and the save
 * then sends them as control and frequency pairs. A reply that carries the save's app id clears
 * the pending state. Incoming settings are ignored while a change is pending or in progress, so
 * user edits are not overwritten.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.adapter.Mappable;
import com.selvonix.ace8android.adapter.MappableCollectionAdapter;
import com.selvonix.ace8android.adapter.impl.MappableListAdapter;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.TypeHelper;
import com.selvonix.ace8android.view.AbstractLinearAdjustmentView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransmitterPilotGeneratorView extends AbstractLinearAdjustmentView {
	
	private static final String PILOT_ON = "on";
	private static final String PILOT_OFF = "off";
	
	private static final String TRANSMITTER_SETTINGS_MESSAGE = "transmitter_pilot_settings";
	private static final String TX_PILOT_TITLE_PREFIX = "Tx";
	private static final String TX_PILOT_CONTROL_PREFIX = "TX_PILOT_CONTROL_";
	private static final String TX_PILOT_FREQ_PREFIX = "TX_PILOT_FREQ_";
	/**
	 * Each column name is paired with the view id at the same index: NAME fills the text view and
	 * VALUE selects the spinner entry. PilotItem.get answers exactly these two names.
	 */
	private static final String[] FROM_COLUMNS = new String[] {"NAME", "VALUE"};
	private static int[] TO_VIEWS = new int[] {R.id.text, R.id.spinner};
	/**
	 * These labels double as the values written back on save. The label "off" matches PILOT_OFF,
	 * so saving it disables the pilot and does not set a frequency.
	 */
	private static final String[] SPINNER_OPTIONS = new String[] {"off", "5.5 MHz", "6.5 MHz"};
	private static final int TX_MAX_COUNT = 4;
	
	private MappableListAdapter adapter;
	private ArrayAdapter<String> spinnerAdapter;
	
	private View root;
	
	private ListView pilotList;
	private TextView pilotTitleText;
	private TextView noTransmittersText;
	
	/**
	 * Pending edits, keyed by row title such as "Tx 2", with the chosen spinner label as the
	 * value. The map is filled by the spinner listener, drained by saveValue and emptied by
	 * resetChanged.
	 */
	private Map<String, String> valuesToSave = new HashMap<String, String>();
	
	public TransmitterPilotGeneratorView(Context context) {
		super(context);
		setup();
	}

	public TransmitterPilotGeneratorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public TransmitterPilotGeneratorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	private void setup() {
		
		root = View.inflate(getContext(), R.layout.view_transmitterpilotgen, this);
		
		setupUI(root);
		
	}

	private void setupUI(View view) {
		
		pilotList = (ListView) view.findViewById(R.id.pilotList);
		pilotTitleText = (TextView) view.findViewById(R.id.pilotTitle);
		noTransmittersText = (TextView) view.findViewById(R.id.noTransmittersText);
		
		adapter = new MappableListAdapter(getContext(), R.layout.tx_pilot_item, FROM_COLUMNS, TO_VIEWS, new ArrayList<>());
		
		spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_style_selvonix, SPINNER_OPTIONS);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_style_selvonix);
		adapter.registerSpinner(spinnerAdapter);
		
		adapter.setSpinnerOnItemSelectedListener(new MappableCollectionAdapter.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id, Object mappable) {
				
				boolean changed = false;
				
				// The selected view is the spinner's row, so its text is the chosen label, for
				// example "6.5 MHz". That label is compared with the value the row was built from.
				if (mappable instanceof PilotItem && view instanceof TextView) {
					
					PilotItem item = (PilotItem) mappable;
					String name = item.getTitle();
					String value = ((TextView) view).getText().toString();
					
					// check if value has really changed or not
					if (!value.equals(item.getValue())) {
						// An entry is only added or overwritten. Picking the original option again
						// does not remove an earlier pending entry.
						valuesToSave.put(name, value);
						changed = true;
					}
					
					if (changed) {
						saveValueChangedSupport.fire(true);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent, Object item) { }
		});
		
		pilotList.setAdapter(adapter);		
	}
	
	@Override
	public void messageReceived(EMSMessage msg) {
		
		// This is the reply to our own save request. It ends the pending-change state and forgets
		// the id, so the next save starts from -1.
		if (msg.getAppId() == saveAppId) {
			resetChanged();
			saveAppId = -1;
			return;
		}
		
		if (!MessageHelper.isMessageOk(msg)) {
			return;
		}
		
		// Device data is not applied while the user has unsaved or in-progress changes, so those
		// selections survive a refresh.
		if (valueChanged || valueChanging) {
			return;
		}
		
		Map<String, Object> values = mMainActivity.parseMessage(msg);
		List<Mappable> items = new ArrayList<Mappable>();
		
		// Change reporting is turned off around the rebuild, so any change reports raised while
		// rows are repopulated are suppressed.
		saveValueChangedSupport.setEnabled(false);
		
		if (values != null) {
			
			// Indices run from 1 to 4. A transmitter becomes a row only when both its control and
			// frequency keys are present. For example, TX_PILOT_CONTROL_2 = "off" with
			// TX_PILOT_FREQ_2 = "5.5 MHz" gives row "Tx 2" with value "off". A control value of
			// "ON" in any case keeps "5.5 MHz".
			for (int i = 1; i <= TX_MAX_COUNT; i++) {
				
				String enabledKey = TX_PILOT_CONTROL_PREFIX + i;
				String freqKey = TX_PILOT_FREQ_PREFIX + i;
				
				String enabled = (String) values.get(enabledKey);
				String value = (String) values.get(freqKey);
				
				if (enabled != null && value != null) {
					
					String title = String.format("%s %d", TX_PILOT_TITLE_PREFIX, i);
					value = enabled.equalsIgnoreCase(PILOT_ON) ? value : PILOT_OFF;
					PilotItem item = new PilotItem(title, value);
					
					items.add(item);
				}
			}
			
			adapter.clearAndAddAll(items);

			// With no complete transmitter pair, the list and its title are hidden and the
			// empty-state text is shown instead.
			if (items.size() == 0) {
				pilotList.setVisibility(View.GONE);
				pilotTitleText.setVisibility(View.GONE);
				noTransmittersText.setVisibility(View.VISIBLE);
			} else {
				noTransmittersText.setVisibility(View.GONE);
				pilotList.setVisibility(View.VISIBLE);
				pilotTitleText.setVisibility(View.VISIBLE);
			}
		}
		
		saveValueChangedSupport.setEnabled(true);
	}

	@Override
	public void saveValue() {
		
		Map<String, Object> saveValues = new HashMap<String, Object>();
		
		for (Map.Entry<String, String> entry : valuesToSave.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			
			// The key is the row title recorded by the listener. Only entries whose key converts
			// to an integer index, and whose value is non-null, are written.
			Integer index = TypeHelper.convertStringToInt(key);
			
			if (index != null && value != null) {
				
				String enabledKey = TX_PILOT_CONTROL_PREFIX + index;
				String freqKey = TX_PILOT_FREQ_PREFIX + index;
				
				// For example, index 3 with "off" writes only TX_PILOT_CONTROL_3 = "off" and
				// leaves the frequency untouched. Index 3 with "5.5 MHz" writes control "on" and
				// frequency "5.5 MHz".
				if (value.equals(PILOT_OFF)) {
					saveValues.put(enabledKey, PILOT_OFF);
				} else {
					saveValues.put(enabledKey, PILOT_ON);
					saveValues.put(freqKey, value);
				}
			}
		}
		
		// Pending edits are dropped before sending, whether or not a message can be built.
		valuesToSave.clear();
		
		if (saveValues.size() > 0) {
			EMSMessage msg = mMainActivity.createMessage("transmitter_pilot_settings_save", saveValues);
			
			if (msg != null) {
				saveAppId = msg.getAppId();
				mMainActivity.sendMessage(msg, this);
			}
		}
		
		// When no save message was sent, saveAppId remains -1 and the change state is reset
		// immediately. Otherwise the reset waits for the reply handled in messageReceived.
		if (saveAppId == -1) {			
			resetChanged();
		}
	}

	@Override
	public void sendMessage() {
		EMSMessage msg = mMainActivity.createMessage(TRANSMITTER_SETTINGS_MESSAGE);
		
		if (msg != null) {
			mMainActivity.sendMessage(msg, this);
		}
		
	}

	@Override
	public void resetChanged() {
		super.resetChanged();
		// Pending selections are discarded together with the inherited change flags.
		valuesToSave.clear();
	}
	
	/**
	 * One list row, pairing a title such as "Tx 1" with either "off" or a frequency label.
	 */
	private class PilotItem implements Mappable<String> {
		
		private String title;
		private String value;
		
		public PilotItem(String title, String value) {
			this.title = title;
			this.value = value;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getValue() {
			return value;
		}
		
		@Override
		public String get(String column) {
			
			if (column != null) {
			
				switch (column) {
				case "VALUE":
					return value;
					
				case "NAME":
					return title;
					
				default:
					return null;
				}
				
			}
			
			return null;
		}
		
		/**
		 * Rows are equal when their titles match, so value differences are ignored. Against
		 * another Mappable, its NAME column is compared with this title.
		 */
		@Override
		public boolean equals(Object o) {
			
			if (o != null) {				
				if (o instanceof PilotItem) {
					return StringUtils.equals(title, ((PilotItem) o).title);
				} else if (o instanceof Mappable) {
					Object oValue = ((Mappable) o).get("NAME");
					return StringUtils.equals(title, oValue.toString());
				}
			}
			
			return false;
		}
	}

}
