/*
 * Shows one RIS device record and saves it as a per-user CSV through the activity's drive helper,
 * with field values coming from device responses, barcode scans or user edits. onCreateView runs
 * setupViews, which wires the field and button listeners and, when the connection is READY, builds
 * the ICS grid, reveals the laser field and sends requests. sendMessage stores the app id of each
 * request it sends, and messageReceived uses that id, or the message type, to route each reply
 * into its field. Scan-all copies the static scan table, removes each entry as a scan matches it,
 * and launches the next scan until the copy is empty. Add and Remove are enabled only after an
 * edit and only while the MAC field is non-blank; they pass getContent to a RisFileUpdater.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentResult;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.ace8android.communication.enums.IngressMode;
import com.selvonix.ace8android.feature.GoogleRestDrive.OnRestDriveEvent;
import com.selvonix.ace8android.feature.ris.impl.RisFileUpdater;
import com.selvonix.ace8android.feature.scan.OnResultListener;
import com.selvonix.ace8android.feature.scan.ScanFormat;
import com.selvonix.ace8android.feature.scan.impl.IntentIntegratorEx;
import com.selvonix.ace8android.feature.scan.impl.MacScanFormat;
import com.selvonix.ace8android.feature.scan.impl.ScanDialogs;
import com.selvonix.ace8android.feature.scan.impl.ScanInfo;
import com.selvonix.ace8android.feature.scan.impl.SerialScanFormat;
import com.selvonix.ace8android.feature.scan.impl.TypeScanFormat;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.SaveValueChangedEvent;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.ValueChange;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.preference.UISettings.MessagingStyle;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.EDriver;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.RISDataHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.risViews.RisCoordinatesView;
import com.selvonix.ace8android.view.risViews.RisFieldView;
import com.selvonix.ace8android.view.risViews.RisValue;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.CtmAcxMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.GenDataParser;
import com.selvonix.tsemp.parser.format.MacFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RISFragment extends Fragment implements CommunicatingElement, PreferenceChangeListener, SaveValueChangedListener,
				OnRestDriveEvent  {
	private static final Logger logger = LoggerFactory.getLogger(RISFragment.class);
	/**
	 * Static table of scannable field ids and their formats, shared by every instance; scanAll
	 * works on a copy, so this table itself is only read after class init.
	 */
	private static final LinkedHashMap<Integer, ScanInfo> scanInfoMap = new LinkedHashMap<Integer, ScanInfo>();
	private ScrollView root;
	private MainActivity mMainActivity;
	private TextView userView;
	private TextView emailView;
	private IntentIntegratorEx scanIntentIntegrator;
	private Button addButton;
	private Button clearAllButton;
	private Button removeButton;
	private Button scanAllButton;
	private RisFieldView scanningRisField;
	private ScanFormat scanningFieldFormat;
	private Iterator<Map.Entry<Integer, ScanInfo>> scanIterator;
	private String laserMessageName = "laser_mode";
	private RisFieldView laserControl1RisField;
	private LinearLayout listView;
	private RisFieldView macFieldView;
	private int moduleDataAppId = -1;
	/**
	 * Each app id holds the id of a request still waiting for its reply; -1 means none is pending,
	 * and each id is reset to -1 once its reply is handled.
	 */
	private int laserControl1AppId = -1;
	private int macAddressAppId = -1;
	private int modemTableAppId = -1;
	/**
	 * isScanningAll drives onActivityResult into scan-all mode; scanInfoMapCopy holds the fields
	 * not yet scanned in the current run.
	 */
	private boolean isScanningAll = false;
	private LinkedHashMap<Integer, ScanInfo> scanInfoMapCopy = null;
	/**
	 * When true, sendMessage asks for "transponder_module_data" instead of the general-data
	 * request.
	 */
	private boolean e6xDevice = false;

	/**
	 * Maps each pending ICS request app id to its "icsN" key; entries are removed as replies
	 * arrive, so each reply is used once.
	 */
	private Map<Integer,String> icsAppIdMap = new HashMap<Integer,String>();
	/**
	 * ICS status text keyed by "icsN", merged into the saved content by getContent.
	 */
	private Map<String,String> icsResponseMap = new HashMap<String,String>();
	private Map<String,View> icsViewMap = new HashMap<String,View>();
	/**
	 * Sent with saved content: null for Add and "del" for Remove; reset on every button click.
	 */
	private String action = null;

	//static constructor
	static
	{
		// Insertion order (MAC, serial, type) sets the order of fields in the scan prompt and the
		// order formats are tried when a scan-all result is matched.
		scanInfoMap.put(R.id.mac_address, new ScanInfo(new MacScanFormat(), "MAC address"));
		scanInfoMap.put(R.id.amp_serial, new ScanInfo(new SerialScanFormat(), "Serial number"));
		scanInfoMap.put(R.id.hw_type, new ScanInfo(new TypeScanFormat(), "Type code"));
	}

	/**
	 * Inflates the layout before setupViews, because setupViews looks up every child view through
	 * root; mMainActivity is set only when the host is a MainActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//get reference to mainActivity and attach 'root' layout

		if (getActivity() instanceof MainActivity)
		{
			mMainActivity = (MainActivity) getActivity();
		}
		root = (ScrollView) inflater.inflate(R.layout.fragment_ris, container, false);
		ViewHelper.setupFocusHack(root);
		setupViews();
		setHasOptionsMenu(true);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.action_bar_items, menu);
		MenuItem refreshActionButton = menu.findItem(R.id.action_refresh);
		MenuItem saveActionButton = menu.findItem(R.id.action_save);
		saveActionButton.setVisible(false);
		// Save is always hidden because saving uses the Add/Remove buttons; refresh is shown only
		// while the connection is READY, since it sends device requests.
		refreshActionButton.setVisible(MainActivity.getConnectionStatusFromUI().equals(ConnectionStatus.READY));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh:
				// an E6x device uses the old device id request
				String deviceHW = mMainActivity.getDeviceIdentifier();
				// Compares the host's device identifier to one fixed value; a match makes
				// sendMessage use the module-data request, and any other value, including null,
				// clears the flag before resending.
				if(deviceHW != null && deviceHW.equals("9221df5d-3beb-4ed8-8b21-c6768e3e7e0a"))
					e6xDevice = true;
				else
					e6xDevice = false;
				sendMessages();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void OnRestDriveEvent(int action, boolean b, String string) {
		// A true flag disables Add/Remove; a false flag re-enables them only if the MAC field is
		// non-blank, through setSavingEnabled.
		setSavingEnabled(!b);
	}

	private void setupViews()
	{
		// macFieldView must be set before setSavingEnabled runs below, because that method reads
		// its value.
		macFieldView = (RisFieldView) root.findViewById(R.id.mac_address);
		final boolean isReady = MainActivity.getConnectionStatusFromUI().equals(ConnectionStatus.READY);
		listView = (LinearLayout)root.findViewById(R.id.ris_field_list);
		for (int i=0; i<listView.getChildCount(); i++)
		{
			View childAt = listView.getChildAt(i);
			if (childAt instanceof RisFieldView)
			{
				// Each field reports edits through OnChange; while connected the fields are filled
				// from the device, so they are locked apart from the note field.
				RisFieldView field = ((RisFieldView)childAt);
				field.setOnScanClickListener(onClickListener);
				field.setSaveValueChangedListener(this);

				// Notes are always enabled
				if (childAt.getId() != R.id.note)
					childAt.setEnabled(!isReady);
			}
			if (childAt instanceof RisCoordinatesView)
			{
				((RisCoordinatesView)childAt).setSaveValueChangedListener(this);
				childAt.setEnabled(!isReady);
			}
		}

		emailView = (TextView) root.findViewById(R.id.emailView);

		userView = (TextView) root.findViewById(R.id.userView);
		scanAllButton = (Button) root.findViewById(R.id.scanAllbutton);
		clearAllButton = (Button) root.findViewById(R.id.clearAllButton);
		scanAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The enabled state of Add stands in for "unsaved changes", since only OnChange
				// turns it on and saving or clearing turns it off.
				if (addButton.isEnabled())
				{
					final ActionDialog dialog = new ActionDialog(mMainActivity, "Unsaved changes", "You have unsaved changes, do you want to scan anyway?");
					dialog.setOnFinishedListener(new OnFinishedListener() {

						@Override public void OnOK(String response) {
							scanAll();
						}
						@Override public void OnCancel() {}
					});

					dialog.show();
				}
				else
				{
					scanAll();
				}
			}
		});

		clearAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearAll();
			}
		});

		// Scan-all and clear-all are offered only when not connected, matching the field lock
		// above.
		if (isReady)
		{
			scanAllButton.setEnabled(false);
			clearAllButton.setEnabled(false);
		}
		else
		{
			scanAllButton.setEnabled(true);
			clearAllButton.setEnabled(true);
		}

		addButton = (Button) root.findViewById(R.id.addButton);
		removeButton = (Button) root.findViewById(R.id.removeButton);

		// Start with Add/Remove off until a field changes.
		setSavingEnabled(false);

		View.OnClickListener actionClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons share this listener; the view id picks the action, so Add always
				// sends null.
				action = null;
				if (v.getId() == removeButton.getId())
				{
					action = "del";
				}
				// Buttons stay off during the upload; OnRestDriveEvent turns them back on when it
				// reports a false flag.
				setSavingEnabled(false);
				// getContent returns null, after showing a toast, when nothing is set or the MAC
				// is empty.
				RisFileUpdater updater = new RisFileUpdater(getContent(), getFileName(), mMainActivity);
				mMainActivity.getGoogleRestDrive().createOrUpdateStream(getFileName(), updater);
			}
		};

		addButton.setOnClickListener(actionClickListener);
		removeButton.setOnClickListener(actionClickListener);

		//this portion gets data from the ACE device
		if (isReady)
		{
			// This path sets the flag only to true; the field otherwise keeps its false default
			// until a refresh.
			int icsCount = UISettings.getSettings().getTypeInfo().getNumberOfIcs();
			// an E6x device uses the old device id request
			String deviceHW = mMainActivity.getDeviceIdentifier();
			if(deviceHW != null && deviceHW.equals("9221df5d-3beb-4ed8-8b21-c6768e3e7e0a"))
				e6xDevice = true;
			// The ICS grid must exist before sendMessages, so ICS replies can find their cells in
			// icsViewMap.
			setupICS(icsCount);
			setupLaser();
			sendMessages();
		}
	}

	private void setupLaser()
	{
		if (mMainActivity.testMessage(laserMessageName))
		{
			laserControl1RisField = (RisFieldView) root.findViewById(R.id.laserControl1);
			laserControl1RisField.setVisibility(View.VISIBLE);
		}
	}

	private void setupICS(int icsCount)
	{
		// A fresh map each call, so clearAll and replies only touch the cells built now.
		icsViewMap = new HashMap<String,View>();

		//sets the icsCount and calculates the number of rows
		if (icsCount <= 0)
			return;

		//create rows and colums
		LinearLayout dynamicLayoutContainer = (LinearLayout)root.findViewById(R.id.ics_container);
		// Rows of four, rounded up: icsCount 10 gives 10/4 + 1 = 3 rows holding 4, 4 and 2 cells.
		int rows = icsCount % 4 == 0 ? icsCount / 4 : icsCount / 4 + 1;
		// One-based index, so keys run "ics1" to "icsN", the same keys readICSFromDevice puts in
		// icsAppIdMap.
		int index = 1;
		for (int i = 0; i<rows; i++)
		{
			LinearLayout v = new LinearLayout(getActivity());
			for (int j = 0; j<4 && index<=icsCount; j++)
			{
				View viewItem = getIcsView(index);
				icsViewMap.put("ics" + index, viewItem);
				LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1f;
				v.addView(viewItem, layoutParams);
				index++;
			}
			dynamicLayoutContainer.addView(v, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	//uses a preset view when attached to dynamically added textboxes
	private View getIcsView(int i)
	{
		// Each cell starts with the title "ICS n" and "-" until a reply sets its status.
		LinearLayout ll = (LinearLayout)View.inflate(getActivity(), R.layout.view_readonly_field, null);

		TextView view = (TextView)ll.findViewById(R.id.titleView);
		TextView viewPayload = (TextView) ll.findViewById(R.id.textView);
		view.setText("ICS " + i);
		viewPayload.setText("-");
		return ll;
	}


	private void scanAll()
	{
		// Copying keeps the static table whole, so every scan-all run starts with all three
		// fields.
		scanInfoMapCopy = new LinkedHashMap<Integer, ScanInfo>(scanInfoMap);
		isScanningAll = true;
		// scanAny returns false when no scan was launched; the flag is cleared so later results
		// are not treated as scan-all.
		if (!scanAny(scanInfoMapCopy))
		{
			isScanningAll = false;
		}
	}

	private void clearAll()
	{
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			View v = listView.getChildAt(i);
			if (v != null && v instanceof RisValue)
			{
				((RisValue)v).setValueIgnoringChange("");
			}
		}
		// Replacing the map drops old ICS statuses so getContent no longer saves them.
		icsResponseMap = new HashMap<String,String>();
		if(icsViewMap != null)
		{
			for (Map.Entry<String, View> view : icsViewMap.entrySet())
			{
				setIcsStatus(view.getValue(), "");
			}
		}
		setSavingEnabled(false);
	}

	private boolean scanAny(Map<Integer, ScanInfo> map)
	{
		// Returns true only when the scan intent was launched; an empty or null map returns false,
		// which ends a scan-all run.
		boolean result = false;
		if (map == null || map.size() == 0)
			return result;

		scanIntentIntegrator = new IntentIntegratorEx(getActivity());
		scanIntentIntegrator.setPrompt(getScanInfoMessage(map));
		logger.debug("Initiating scan");
		// The activity is flagged before launching and unflagged when a dialog comes back, which
		// means no scan was started.
		mMainActivity.setImportantIntent(true);
		AlertDialog dialog = scanIntentIntegrator.initiateScan();
		if (dialog != null) {
			mMainActivity.setImportantIntent(false);
			dialog.show();
		}
		else
		{
			logger.debug("Scan initiated");
			result = true;
		}
		return result;
	}

	private String getScanInfoMessage(Map<Integer, ScanInfo> map)
	{
		// For a map with MAC and serial left the result is "2 code(s) left to scan: MAC address,
		// Serial number"; the delete drops the trailing ", ", and callers pass only non-empty
		// maps.
		int size = map.size();
		StringBuilder str = new StringBuilder();
		for (Map.Entry<Integer, ScanInfo> pair : map.entrySet())
		{
			str.append(pair.getValue().getMessage());
			str.append(", ");
		}
		str.delete(str.length() - 2, str.length());
		return String.format("%d code(s) left to scan: %s", size, str.toString());
	}

	private boolean scan(String message, ScanFormat format, View view)
	{
		//This starts a zXing intent
		boolean result = false;
		// A new integrator each call, kept in the field so scanAgain can relaunch it with the same
		// prompt.
		scanIntentIntegrator = new IntentIntegratorEx(getActivity());
		if (message != null)
		{
			scanIntentIntegrator.setPrompt(message);
		}
		logger.debug("Initiating scan");
		mMainActivity.setImportantIntent(true);
		AlertDialog dialog = scanIntentIntegrator.initiateScan();
		if (dialog != null) {
			mMainActivity.setImportantIntent(false);
			dialog.show();
		}
		else
		{
			logger.debug("Scan initiated");
			result = true;
			// The target field and format are kept only when a scan really started, for
			// onActivityResult to use.
			scanningRisField = (RisFieldView)view;
			scanningFieldFormat = format;
		}
		return result;
	}

	private void scanAgain()
	{
		// Reuses the integrator from the last scan or scanAny call, so it must have run once
		// before.
		mMainActivity.setImportantIntent(true);
		scanIntentIntegrator.initiateScan();
	}

	@Override
	public void onResume()
	{
		//Sets the value fields

		super.onResume();
		((MainActivity) getActivity()).setActionIcon(getClass());
		// Username and account are read on each resume so changes made elsewhere show up when the
		// user returns.
		String risUsername = Preferences.getRisUsername();
		if (risUsername != null)
		{
			userView.setText(risUsername);
		}
		String email = mMainActivity.getGoogleRestDrive().getAccountName();
		if (email != null)
		{
			emailView.setText(email);
		}
		else
		{
			emailView.setText(R.string.not_set);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		//zXing intent parser (does edit-check for mac address)

		IntentResult scanResult = IntentIntegratorEx.parseActivityResult(requestCode, resultCode,
				i);
		// parseActivityResult returns null for results not from the scanner; those go only to
		// super.
		if (scanResult != null)
		{
			String contents = scanResult.getContents();
			// In scan-all mode the formats are tried in table order and the first non-null
			// validateAndFormat wins: a code valid as both MAC and serial fills only the MAC
			// field.
			if (isScanningAll)
			{
				if (contents != null)
				{
					boolean isCorrectScanContent = false;
					Integer id = null;
					for (Map.Entry<Integer, ScanInfo> pair : scanInfoMap.entrySet())
					{
						String formattedString = pair.getValue().getScanFormat().validateAndFormat(contents);
						if (formattedString != null)
						{
							isCorrectScanContent = true;
							id =  pair.getKey();
							RisFieldView view = (RisFieldView)root.findViewById(pair.getKey());
							//Set the value either the mac, serial number or type
							view.setValue(formattedString);
							break;
						}
					}
					if (!isCorrectScanContent)
					{
						ScanDialogs.getInvalidDialog(mMainActivity, String.format("Scanned value %s does not match any field", contents), "Ok", onResultListener).show();
					}
					else
					{
						// Removing the matched id shrinks the remaining set; when it becomes empty
						// scanAny returns false and the run ends.
						scanInfoMapCopy.remove(id);
						if (!scanAny(scanInfoMapCopy))
						{
							//done scanning
							isScanningAll = false;
						}
					}
				}
				else
				{
					// Null contents means the user backed out of the scanner.
					isScanningAll = false; // if canceled, stop scanning
				}
			}
			else if (scanningRisField != null && contents != null)
			{
				if (scanningFieldFormat != null)
				{
					String string = scanningFieldFormat.validateAndFormat(contents);
					if (string == null)
					{
						//If there is no match send invalid dialog and inform the user
						ScanDialogs.getInvalidDialog(mMainActivity, String.format("%s is not a proper %s", scanningRisField.getTitle(), contents), "Scan again", onResultListener).show();
					}
				}
				else
				{
					// Scan buttons pass a null format, so their raw contents go straight into the
					// field that started the scan.
					scanningRisField.setValue(contents);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, i);
	}

	//Starts a scan for the field whose scan button was clicked
	private final RisFieldView.OnScanClickListener onClickListener = new RisFieldView.OnScanClickListener() {

		@Override
		public void onScan(View view, String message) {
			// The field's message becomes the scan prompt, and the view becomes the target field.
			scan(message, null, view);
		}
	};

	//Invokes a onSuccess and an onCancel method to respectively scan again or stop the scanning procces
	private final OnResultListener onResultListener = new OnResultListener() {

		@Override
		public void onSuccess() {
			// From the invalid-scan dialog: relaunch the last scan, or on cancel end a scan-all
			// run.
			scanAgain();
		}

		@Override
		public void onCancel() {
			isScanningAll = false;
		}
	};

	public Map<String, Object> getContent()
	{
		//Collects the view content for storage.
		final String semicolon = ";";

		//check if any views exist
		if (listView==null)
			return null;

		// Insertion order keeps the fields in layout order, followed by ICS statuses, action and
		// timestamp.
		Map<String, Object> contents = new LinkedHashMap<String, Object>();


		// Stays true only while every named field value is null; an empty string still counts as
		// content.
		boolean onlyWhiteSpaceOrNull = true;

		for (int i = 0; i < listView.getChildCount(); i++)
		{
			//Maps the RisFields into key pairs
			if (listView.getChildAt(i) instanceof RisCoordinatesView)
			{
				RisCoordinatesView v = (RisCoordinatesView) listView.getChildAt(i);
				if (v.getFieldName() != null)
				{
					// Latitude and longitude are stored under fixed keys, whatever the view's
					// field name; semicolons are stripped so no value can contain one.
					String val1 = v.getValue().first;
					String val2 = v.getValue().second;
					boolean isNull = val1 == null && val2 == null;
					onlyWhiteSpaceOrNull = onlyWhiteSpaceOrNull && isNull;
					try
					{
						if (!isNull)
						{
							// If only one coordinate is null, the other is still cleaned up.
							if (val1 != null)
								val1 = val1.replace(semicolon, "").trim();
							if (val2 != null)
								val2 = val2.replace(semicolon, "").trim();
						}
					}
					catch (Exception ex) {}
					contents.put("a5_latitude", val1);
					contents.put("a6_longitude", val2);
				}
			}
			else if (listView.getChildAt(i) instanceof RisValue)
			{
				final RisValue v = (RisValue) listView.getChildAt(i);
				if (v.getFieldName() != null)
				{
					Object value = v.getValue();
					boolean isNull = value == null;
					onlyWhiteSpaceOrNull = onlyWhiteSpaceOrNull && isNull;
					try
					{
						if (!isNull)
						{
							// Only String values are cleaned; other value types are stored as they
							// are.
							if(value instanceof String)
								value = ((String) value).replace(semicolon, "").trim();
						}
					}
					catch (Exception ex) {}
					// Children without a field name are skipped and not saved.
					contents.put(v.getFieldName(), value);
				}
			}
		}
		// ICS statuses are added under their "icsN" keys, including empty ones.
		if(icsResponseMap.size() > 0)
			contents.putAll(icsResponseMap);

		if (contents.size() > 0 && !onlyWhiteSpaceOrNull)
		{
			//add an action value when adding/removing
			contents.put("action",  action);

			//Macaddress is necessary for updating risfiles
			if (StringUtils.isNullOrEmpty((String)contents.get("macAddress")))
			{
				// Saving needs a non-empty "macAddress" entry, which must come from a child whose
				// field name is macAddress.
				Toast.makeText(mMainActivity.getBaseContext(), getString(R.string.notify_enter_mac), Toast.LENGTH_SHORT).show();
				return null;
			}

			//timestamp
			contents.put("a7_timestamp",System.currentTimeMillis());
		}
		else
		{
			//nothing to save
			Toast.makeText(mMainActivity.getBaseContext(), getString(R.string.notify_nothing_to_save), Toast.LENGTH_SHORT).show();
			return null;
		}
		return contents;
	}

	@Override
	public void messageReceived(EMSMessage msg)
	{
	   	// Failed messages are dropped before any pending id is reset, so a later good reply with
	   	// the same id is still handled.
	   	if (!MessageHelper.isMessageOk(msg))
	   	{
            return;
	   	}

	   	// General messages are handled by type, before any app id check; the other branches are
	   	// tried in order, and ICS is the fallback.
	   	if (msg.getMessageType().equals(MessageType.MESSAGE_TYPE_GENERAL))
	   	{
	   		//Load data from ACE
	   		try
	   		{
	   			GenDataParser parser = new GenDataParser();
		   		parser.parse(msg);

		   		String typeCode = parser.getTypeName();
		   		if (typeCode != null)
		   		{
		   			typeCode = typeCode.trim();
	   				// A generation description is appended only when the activity is known, its
	   				// system config is non-empty and it gives a driver type.
	   				final Map<String, Object> sysConfig = (mMainActivity != null) ? mMainActivity.getSysConfig() : new HashMap<String, Object>();
		   			if (!sysConfig.isEmpty())
				   	{
			   			String driver = DriverHelper.STATION.getDriverType(sysConfig);
			   			if (driver != null)
			   			{
			   				typeCode += DriverHelper.getGenerationDescription(driver);
			   			}
				   	}
			  		RisFieldView typeCodeRisField = (RisFieldView) root.findViewById(R.id.hw_type);
		   			typeCodeRisField.setValue(typeCode);
		   		}
		   		RisFieldView serialNumberRisField = (RisFieldView) root.findViewById(R.id.amp_serial);
		   		serialNumberRisField.setValue(parser.getSerialNumber());

	   		}
	   		catch (Exception ex) {}
	   	}
        else if (msg.getAppId() == modemTableAppId)
        {
        	// Module data replaces the general request on the fixed-identifier device; TYPE,
        	// DRIVER and SERIAL come from the parsed map.
        	Map<String, Object> resp = mMainActivity.parseMessage(msg);
    		if (resp != null)
    		{
    			Object obj = resp.get("TYPE");
    			String typeCode = ObjectConvertUtils.convertInstanceOfObject(obj, String.class);
    			if (typeCode != null)
    				typeCode = typeCode.trim();

    			Object drvObj = resp.get("DRIVER");
    			Short driver = StringUtils.numberValueOf(drvObj, Short.class);
    			
    			if (driver != null)
    			{
    				// Two driver values add a suffix: a driver equal to E62_RIS_USB turns "ABC"
    				// into "ABC (1st gen)"; other drivers add nothing.
    				if (driver == EDriver.E62_RIS_USB.getDriver())
    					typeCode += " (1st gen)";
    				else if (driver == EDriver.E62_RIS_USB_2ndGen.getDriver())
    					typeCode += " (2nd gen)";
    			}
    			
                RisFieldView typeCodeRisField = (RisFieldView) root.findViewById(R.id.hw_type);
                typeCodeRisField.setValue(typeCode);

                Object serNumObj = resp.get("SERIAL");
                String serialNumber = ObjectConvertUtils.convertInstanceOfObject(serNumObj, String.class);

                RisFieldView serialNumberRisField = (RisFieldView) root.findViewById(R.id.amp_serial);
                serialNumberRisField.setValue(serialNumber);
    		}
        	// Cleared so later messages are not taken as module data.
        	modemTableAppId = -1;
        }
	   	else if (msg.getAppId() == macAddressAppId)
	   	{
	   		if (msg.getMessageType().equals(MessageType.MESSAGE_TYPE_ELEMENT))
	   		{
		   		RisFieldView macRisField = (RisFieldView) root.findViewById(R.id.mac_address);
			   	// With ACE messaging or the CXE style, RISDataHelper parses both the MAC and the
			   	// RISC channel id from the reply.
			   	if (UISettings.getSettings().usesACEMessaging() || UISettings.getSettings().getMessageStyle().equals(MessagingStyle.CXE))
			   	{
			   		RisFieldView riscIdRisField = (RisFieldView) root.findViewById(R.id.risc_id);

			   		// Use the built in mechanism to get the RISC ID and MAC address
			   		final RISDataHelper risDataHelper = new RISDataHelper();
			   		risDataHelper.parseResponse(msg);

			   		macRisField.setValue(risDataHelper.getMacAddress());
			   		riscIdRisField.setValue(risDataHelper.getRiscChannelId());
				}
				else
				{
					try
					{
						// Otherwise the MAC is six raw payload bytes starting at byte 2 in ACE
						// style, else byte 3, formatted without delimiters and upper-cased; a
						// payload too short for the six bytes throws and leaves the field as it
						// was.
						int offset = UISettings.getSettings().getMessageStyle().equals(MessagingStyle.ACE) ? 2 : 3;
						byte[] buffer = new byte[6];
						ByteBuffer.wrap(msg.getPayload(), offset, 6).get(buffer, 0, 6);
						MacFormat format = new MacFormat();
						format.setDelimiter("");
						String mac = (String) format.format(buffer);
						macRisField.setValue(mac.toUpperCase());
					}
					catch (Exception ex) {}
				}
	   		}
	   		// Cleared for any reply with this id, even if it was not an element message.
	   		macAddressAppId = -1;
	   	}
	   	else if (msg.getAppId() == laserControl1AppId)
	   	{
	   		Map<String, Object> map = mMainActivity.parseMessage(msg);
	   		// The "value" entry must be a numeric string; a non-numeric value is ignored.
	   		String laserStatus = (map != null) ? (String) map.get("value") : null;
	   		if (laserStatus != null)
	   		{
		   		try
		   		{
		   			if (laserControl1RisField != null)
		   				laserControl1RisField.setValue(getLaserStatusString(Integer.valueOf(laserStatus)));
		   		}
		   		catch (NumberFormatException e) { }
	   		}
	   		// Cleared so later messages are not read as laser data.
	   		laserControl1AppId = -1;
	   	}
	   	else if(icsAppIdMap.size() > 0)
	   	{
            Map<String, Object> map = mMainActivity.parseMessage(msg);

            if (map!=null)
            {
                // MODE may arrive as an IngressMode or as a numeric string; anything else, or a
                // bad number, gives an empty status.
                Object value = map.get("MODE");

                String icsStatus = "";
                if (value != null)
                {
                	if (value instanceof IngressMode)
                    	icsStatus = getIngressStatusString((IngressMode)value);
                	else if(value instanceof String)
                	{
                		try
                		{
                			icsStatus = getIngressStatusString(Integer.valueOf((String)value));
                		}
                		catch(NumberFormatException n)
                		{
                			logger.error("ICS String value cannot be converted to Integer");
                		}
                	}

                }

                // Removing the id makes each request count once; an id that is not pending gives
                // null and the reply is ignored.
                String moduleKey = icsAppIdMap.remove(msg.getAppId());
                if(moduleKey != null)
                {
                	View v = icsViewMap.get(moduleKey);
                    if (v != null)
                    {
                    	setIcsStatus(v, icsStatus);
                    }
                    icsResponseMap.put(moduleKey, icsStatus);
                }
            }
	   	}
	}

	private void setIcsStatus(View v, String icsStatus)
	{
	    // Cells built by getIcsView hold their status in the R.id.textView child.
	    TextView textView = (TextView)v.findViewById(R.id.textView);
	    textView.setText(icsStatus);
	}

	private String getIngressStatusString(IngressMode icsIngressMode)
	{
		String icsStatus = "";
		// HIGH shows "Off", LOW "On" and PAD "Att"; other modes log and return an empty string.
		switch (icsIngressMode)
		{
		case HIGH:
			icsStatus = "Off";
			break;
		case LOW:
			icsStatus = "On";
			break;
		case PAD:
			icsStatus = "Att";
			break;
		default:
			logger.error("Unknown ICS value (IngressMode): {}, returning empty status", icsIngressMode);
			break;
		}
		return icsStatus;
	}

    private String getIngressStatusString(Integer integer)
    {
        String icsStatus = "";
        // Numeric twin of the enum mapping: 0 Off, 1 On, 2 Att; other values give an empty string.
        switch (integer)
        {
            case 0:
                icsStatus = "Off";
                break;
            case 1:
                icsStatus = "On";
                break;
            case 2:
                icsStatus = "Att";
                break;
            default:
            	logger.error("Unknown ICS value (Integer): {}, returning empty status", integer);
            	break;
        }
        return icsStatus;
    }

	private String getLaserStatusString(Integer integer)
	{
		String laserStatus = "";
		// 0 Off, 1 On, 3 Automatic; 2 and every other value give an empty string.
		switch (integer)
		{
			case 0:
				laserStatus = "Off";
				break;
			case 1:
				laserStatus = "On";
				break;
			case 3:
				laserStatus = "Automatic";
				break;
			default:
            	logger.error("Unknown ICS value (Integer): {}, returning empty status", integer);
            	break;
		}
		return laserStatus;
	}

	@Override
	public void sendMessage()
	{
	   	EMSMessage message;
		// Without the flag the general-data request is sent and its reply is matched by type; with
		// it, module data is requested only if the activity can build that message, and its app id
		// is stored.
		if (!e6xDevice)
		{
		   	message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL).
			   		   withCommand(GeneralMessage.EMS_GET_GEN_DATA).
					   withRunningAppId().build();
		   	mMainActivity.sendMessage(message, this);
		}
		else
		{
			message = mMainActivity.createMessage("transponder_module_data");
	    	if (message != null)
	    	{
	    		modemTableAppId = message.getAppId();
	    		mMainActivity.sendMessage(message, this);
	    	}
		}

		byte[] payload;
		// The MAC request payload follows the messaging style: CXE uses the BOB payload, ACE
		// messaging uses the ACE payload, and anything else sends a four-byte table request.
		if (UISettings.getSettings().getMessageStyle().equals(MessagingStyle.CXE))
		{
			payload = RISDataHelper.getBOBRequestPayload();
		}
		else
		{
			if (UISettings.getSettings().usesACEMessaging())
			{
				payload = RISDataHelper.getACERequestPayload();
			}
			else
			{
				payload = new byte[] { (byte)CtmAcxMessage.CTM_ACX_TABLES.getValue(), 2, 6, 0x00};
			}
		}

	   	message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_ELEMENT).
				   		withCommand(0x3500).
				   		withPayload(payload).
				   		withRunningAppId().build();

		// Stored before sending so the reply can be matched in messageReceived.
		macAddressAppId = message.getAppId();
	   	mMainActivity.sendMessage(message, this);

	   	// ICS and laser requests follow the MAC request.
	   	readICSFromDevice();
	   	readLaserFromDevice();
	}

	private void readICSFromDevice()
	{
	   	int icsCount = UISettings.getSettings().getTypeInfo().getNumberOfIcs();

	   	// New maps drop statuses and pending ids from an earlier refresh.
	   	icsResponseMap = new HashMap<String,String>();
	   	icsAppIdMap = new HashMap<Integer, String>();

	   	// One combined "ingress_data" message is preferred, mapped to "ics1"; otherwise one
	   	// message per module is sent.
	   	EMSMessage message = mMainActivity.createMessage("ingress_data");
	   	if (message == null)
	   	{
	   	   	// Stops at the first module message the activity cannot build: with icsCount 4 and
	   	   	// only ingress_1 and ingress_2 defined, two requests go out.
	   	   	for (int i = 1; i <= icsCount; i++)
	   	   	{
	   	   		String key = "ingress_" + i + "_data";
	   	   		message = mMainActivity.createMessage(key);
	   	   		if (message != null)
	   	   		{
	   	   			icsAppIdMap.put(message.getAppId(), "ics" + i);
	   	   			mMainActivity.sendMessage(message, this);
	   	   		}
	   	   		else
	   	   		{
		       		break;
	   	   		}
	   	   	}
	   	}
	   	else
	   	{
	   		icsAppIdMap.put(message.getAppId(), "ics1");
	   		mMainActivity.sendMessage(message, this);
	   	}
	}

	private void readLaserFromDevice()
	{
	   	// Sent only when the activity knows the laser message, the same test setupLaser uses to
	   	// show the field.
	   	EMSMessage message = mMainActivity.createMessage(laserMessageName);
	   	if (message != null)
	   	{
	   		laserControl1AppId = message.getAppId();
	   		mMainActivity.sendMessage(message, this);
        }
	}

	private void sendMessages()
	{
	   	// Sends the fragment's own requests, then lets each child that is a CommunicatingElement
	   	// send its own.
	   	sendMessage();
	   	for (int i=0; i<listView.getChildCount(); i++)
	   	{
	   		if (listView.getChildAt(i) instanceof CommunicatingElement)
	   		{
	   			((CommunicatingElement)listView.getChildAt(i)).sendMessage();
	   		}
	   	}
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent evt) {
		// Only the RIS username key is handled; a null new value shows "Not set".
		if (evt.getKey().equals("ris_username_preference"))
        {
			if (evt.getNewValue() != null)
        		userView.setText(evt.getNewValue());
			else
        		userView.setText("Not set");
        }
	}

	private void setOnChangeListeners()
	{
		if (listView==null)
			return;

		for (int i=0; i<listView.getChildCount(); i++)
		{
			View childAt = listView.getChildAt(i);
			if (childAt instanceof ValueChange)
			{
				((ValueChange)childAt).setSaveValueChangedListener(this);
			}
		}
	}

	@Override
	public void OnChange(SaveValueChangedEvent event)
	{
		// Any field edit enables Add/Remove, as long as the MAC is non-blank.
		this.setSavingEnabled(true);
	}

	private void setSavingEnabled(boolean enabled)
	{
		// isNotBlank is false for null, empty or whitespace-only text, so a MAC of "  " keeps both
		// buttons off even when enabled is true.
		boolean macIsEntered = org.apache.commons.lang3.StringUtils.isNotBlank(macFieldView.getValue());
		addButton.setEnabled(enabled && macIsEntered);
		removeButton.setEnabled(enabled && macIsEntered);
	}

	@Override
	public void onAddWarning(String key, String string, String... strings) {}

	private String getFileName()
	{
    	// The file name includes the RIS username, giving each user a separate CSV, for example
    	// "RISDevices-user1.csv".
    	return String.format("RISDevices-%s.%s", Preferences.getRisUsername(), "csv");
	}
}
