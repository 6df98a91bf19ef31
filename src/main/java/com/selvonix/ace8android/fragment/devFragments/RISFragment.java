/*
 * Shows a form of RIS fields, fills some of them from the connected device or from barcode scans,
 * and gives the collected values to a cloud service for saving. onCreateView creates and registers
 * the service, then wires the buttons. Update sends a general-data request and a MAC element
 * request, and messageReceived writes their replies into the type, serial and MAC fields. scan
 * records the target field and format. onActivityResult validates the result, stores it and, in
 * scan-all mode, moves to the next scanInfoMap entry. getContent builds the map to save.
 */
package com.selvonix.ace8android.fragment.devFragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentResult;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.ace8android.feature.ris.CloudService;
import com.selvonix.ace8android.feature.ris.GetContentCallback;
import com.selvonix.ace8android.feature.ris.OnActionFinishedListener;
import com.selvonix.ace8android.feature.ris.impl.RisGoogleCloudService;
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
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.risViews.RisCoordinatesView;
import com.selvonix.ace8android.view.risViews.RisFieldView;
import com.selvonix.ace8android.view.risViews.RisValue;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.CtmAcxMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.GenDataParser;
import com.selvonix.tsemp.parser.format.MacFormat;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

public class RISFragment extends Fragment implements CommunicatingElement, GetContentCallback, PreferenceChangeListener, SaveValueChangedListener {

	private static final String TAG = RISFragment.class.getName();

    private int moduleDataAppId = -1;
    /**
     * App id of the pending MAC request; -1 means no reply is awaited, so element replies are
     * ignored.
     */
    private int macAddressAppId = -1;

    private MainActivity mMainActivity;

	private LinearLayout listView;

	private View root;

	private TextView emailView;
	private TextView userView;

	private Button mSaveButton;
	private Button mUpdateButton;
    private Button scanAllButton;

    private CloudService cloudService;

    private IntentIntegratorEx scanIntentIntegrator;
    /**
     * True while scanAll walks scanInfoMap; cleared when entries run out or the user cancels.
     */
    private boolean isScanningAll = false;
    /**
     * Target of the next scan result; set only when a scan actually launched.
     */
    private RisFieldView scanningRisField;
    /**
     * Null for single-field scans, which then skip validation.
     */
    private ScanFormat scanningFieldFormat;
    /**
     * Keys are view ids. The LinkedHashMap keeps insertion order, so scan-all always scans the MAC
     * address first, then the type, then the serial.
     */
    private static final LinkedHashMap<Integer, ScanInfo> scanInfoMap = new LinkedHashMap<Integer, ScanInfo>();
    static {
        scanInfoMap.put(R.id.mac_address,
                new ScanInfo(new MacScanFormat(), "Scan MAC address"));
        scanInfoMap.put(R.id.hw_type, new ScanInfo(new TypeScanFormat(),
                "Scan type code"));
        scanInfoMap.put(R.id.amp_serial, new ScanInfo(new SerialScanFormat(),
                "Scan serial code"));
    }

    /**
     * Recreated by each scanAll and advanced by scanNext across separate activity results.
     */
    private Iterator<Map.Entry<Integer, ScanInfo>> scanIterator;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() instanceof MainActivity) {
			mMainActivity = (MainActivity) getActivity();
		}

        // A service left over from an earlier view creation is unregistered first, so the EventBus
        // never holds two per fragment.
        if (cloudService != null) {
            EventBus.getDefault().unregister(cloudService);
        }
        // The host must be a MainActivity, because mMainActivity is dereferenced here.
        cloudService = new RisGoogleCloudService(mMainActivity, mMainActivity.getGoogleApiClientHelper(), this);
        EventBus.getDefault().register(cloudService);

		// Inflation and service creation must come before setupViews, which reads root and uses
		// cloudService.
		root = inflater.inflate(R.layout.fragment_ris, container, false);
		setupViews();

		return root;
	}

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(cloudService);
        super.onDestroy();
    }

    private void setupViews() {
		listView = (LinearLayout) root.findViewById(R.id.ris_field_list);
		
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
            // Only RisFieldView children get a scan listener; other child types are skipped.
            if (view instanceof RisFieldView) {
                RisFieldView risFieldView = (RisFieldView) view;
                risFieldView.setOnScanClickListener(onClickListener);
            }
		}
		
		emailView = (TextView) root.findViewById(R.id.emailView);
		userView = (TextView) root.findViewById(R.id.userView);

        scanAllButton = (Button) root.findViewById(R.id.scanAllbutton);
        scanAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanAll();
            }
        });

        mSaveButton = (Button) root.findViewById(R.id.saveButton);
        // Save is disabled on click and re-enabled here when the cloud action finishes, which
        // blocks repeat saves in between.
        cloudService.setOnActionFinishedListener(new OnActionFinishedListener() {
            @Override
            public void onFinished() {
                mSaveButton.setEnabled(true);
            }
        });

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                mSaveButton.setEnabled(false);
                cloudService.openCreatePredefined();
			}
		});

		mUpdateButton = (Button) root.findViewById(R.id.updateButton);
		mUpdateButton.setOnClickListener(new View.OnClickListener()
		{


			@Override
			public void onClick(View view) {
				sendMessages();
			}
		});
		// Enabled only if the connection is READY when the view is created.
		mUpdateButton.setEnabled(MainActivity.getConnectionStatusFromUI()
				.equals(ConnectionStatus.READY));

		// Fetches device data once on its own if the connection is already ready.
		if (MainActivity.getConnectionStatusFromUI().equals(ConnectionStatus.READY)) {
			sendMessages();
		}
	}

    /**
     * A false return from connect() is treated as already connected. The stored Drive id is then
     * opened, or, if none is stored, the user is asked to open or create a file.
     */
    private void tryOpenOrCreateDriveFile() {
        boolean googleDriveConnected = false;

        if(!mMainActivity.getGoogleApiClientHelper().connect()) {
            googleDriveConnected = true;
        }

        if(googleDriveConnected) {
            String driveId = Preferences.lastDriveId();
            if (driveId != null) {
                cloudService.open(driveId, null);
            } else {
                cloudService.showOpenOrCreate();
            }
        }
    }

    /**
     * Always restarts from the first entry. The mode flag is cleared at once if there is nothing
     * to scan.
     */
    private void scanAll() {
        scanIterator = scanInfoMap.entrySet().iterator();
        isScanningAll = true;
        if(!scanNext()) {
            isScanningAll = false;
        }
    }

    /**
     * Returns true whenever an entry remained, whatever scan returns, and false once every entry
     * is used.
     */
    private boolean scanNext() {
        if(scanIterator.hasNext()) {
            Map.Entry<Integer, ScanInfo> entry = scanIterator.next();
            View v = root.findViewById(entry.getKey());
            scan(entry.getValue().getMessage(),
                    entry.getValue().getScanFormat(), v);
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param message
     * @param scanFormat
     * @param v
     * @return false if dialog was shown, true otherwise
     */
    private boolean scan(String message, ScanFormat scanFormat, View v) {
        // A new integrator per scan, so scanAgain reuses the latest prompt.
        scanIntentIntegrator = new IntentIntegratorEx(this);

        if(message != null) {
            scanIntentIntegrator.setPrompt(message);
        }
        mMainActivity.setImportantIntent(true);
        // A non-null dialog means no scan started, and the recorded target field and format stay
        // as they were.
        AlertDialog alertDialog = scanIntentIntegrator.initiateScan();
        if(alertDialog != null) {
            alertDialog.show();
            mMainActivity.setImportantIntent(false);
            return false;
        } else {
            // v must be a RisFieldView, or this cast throws.
            scanningRisField = (RisFieldView) v;
            scanningFieldFormat = scanFormat;
            return true;
        }
    }

    /**
     * Relaunches the last integrator; the target field and format are kept, so the retried value
     * lands in the same field.
     */
    private void scanAgain() {
        scanIntentIntegrator.initiateScan();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setActionIcon(getClass());

        // Labels are refreshed from preferences on each resume; null values leave the current
        // text.
        String user = Preferences.getRisUsername();
        if(user != null) {
            userView.setText(user);
        }

        String account = Preferences.getAccountName(Preferences.getCloudServiceEnum());
        if (account != null) {
            emailView.setText(account);
        }
    }

    /**
     * Handles the invalid-scan dialog: success retries the same field, and cancel ends scan-all
     * mode.
     */
    private final OnResultListener onResultListener = new OnResultListener() {
        @Override
        public void onSuccess() {
            scanAgain();
        }
        @Override
        public void onCancel() {
            isScanningAll = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegratorEx.parseActivityResult(
                requestCode, resultCode, data);
        // Results that give no IntentResult, or that arrive with no recorded target field, are
        // passed straight to super.
        if (scanResult != null && scanningRisField != null) {
            String value = scanResult.getContents();
            // With no format, as in single-field scans, any non-null content is accepted as it is.
            boolean success = value != null;
            if (scanningFieldFormat != null) {
                if (value != null) {
                    // validateAndFormat returns the formatted string or null. A valid scan
                    // replaces value with the formatted form; an invalid one shows the retry
                    // dialog and leaves the field unchanged.
                    String v  = scanningFieldFormat.validateAndFormat(value);
                    if(v != null) {
                        value = v;
                        success = true;
                    } else {
                        success = false;
                        AlertDialog alertDialog = ScanDialogs.getInvalidDialog(
                                mMainActivity, scanningRisField.getTitle(), value, onResultListener);
                        alertDialog.show();
                    }
                } else {
                    // Null contents, as from a cancelled scan, end scan-all mode when a format is
                    // in use.
                    success = false;
                    isScanningAll = false;
                }
            }
            if (success) {
                scanningRisField.setValue(value);
                // Scan-all chains here: each accepted value launches the next entry until scanNext
                // finds none.
                if (isScanningAll) {
                    if(!scanNext()) {
                        isScanningAll = false;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public Map<String, Object> getContent() {
		// Returns null when the list is missing, nothing was entered or no MAC is present;
		// otherwise an ordered map keyed by field name.
		Map<String, Object> dataContent = null;

		if(listView != null) {
			// Stays true only while every named field so far is null; after one non-null value it
			// can never become true again.
			boolean isEmpty = true;
			dataContent = new LinkedHashMap<String, Object>();
			for(int i = 0; i < listView.getChildCount(); i++) {
                // Tested before RisValue, so a view that matches both is treated as coordinates.
                // It adds two entries under fixed keys, both null when it has no value.
                if(listView.getChildAt(i) instanceof  RisCoordinatesView){
                    RisCoordinatesView risCoordinatesField = (RisCoordinatesView) listView.getChildAt(i);
                    if(risCoordinatesField.getFieldName() != null) {
                        if (isEmpty && risCoordinatesField.getValue() == null) {
                            isEmpty = true;
                        } else {
                            isEmpty = false;
                        }
                        dataContent.put("a5_latitude", risCoordinatesField.getValue() != null ? risCoordinatesField.getValue().first : null);
                        dataContent.put("a6_longitude", risCoordinatesField.getValue() != null ? risCoordinatesField.getValue().second : null);
                    }
                }
                else if(listView.getChildAt(i) instanceof  RisValue) {
                    RisValue risFieldView = (RisValue) listView.getChildAt(i);
                    // Views without a field name are left out of both the map and the empty check.
                    if (risFieldView.getFieldName() != null) {
                        if (isEmpty && risFieldView.getValue() == null) {
                            isEmpty = true;
                        } else {
                            isEmpty = false;
                        }
                        dataContent.put(
                                risFieldView.getFieldName(),
                                risFieldView.getValue());
                    }
                }
			}

			// Example: if only macAddress holds a value, isEmpty is false and the map gains a
			// timestamp; if every value is null, the "nothing to save" toast shows and null is
			// returned.
			if(dataContent.size() > 0 && ! isEmpty) {
                // The macAddress key must come from a field's name; a missing or null value
                // cancels the save with a toast.
                if(dataContent.get("macAddress") == null) {
                    Toast.makeText(mMainActivity.getBaseContext(),
                            getString(R.string.notify_enter_mac),
                            Toast.LENGTH_SHORT).show();
                    dataContent = null;
                } else {
                    // Epoch milliseconds, added after all field entries.
                    dataContent.put("a7_timestamp", System.currentTimeMillis());
                }
			}
			else {
				Toast.makeText(mMainActivity.getBaseContext(), getString(R.string.notify_nothing_to_save), Toast.LENGTH_SHORT).show();
				dataContent = null;
			}
		}

		return dataContent;
	}
	
	@Override
	public void messageReceived(EMSMessage emsMessage) {
		if(MessageHelper.isMessageOk(emsMessage)) {
			// Replies are told apart by type: general-data replies fill type and serial, and
			// element replies fill the MAC only if their app id matches the pending request.
			if(emsMessage.getMessageType().equals(MessageType.MESSAGE_TYPE_GENERAL)) {
				GenDataParser genDataParser = new GenDataParser();
				genDataParser.parse(emsMessage);

				((RisFieldView) root.findViewById(R.id.hw_type)).setValue(genDataParser.getTypeName());
				((RisFieldView) root.findViewById(R.id.amp_serial)).setValue(genDataParser.getSerialNumber());
			}
			else if(emsMessage.getMessageType().equals(MessageType.MESSAGE_TYPE_ELEMENT)) {
                if(emsMessage.getAppId() == macAddressAppId) {
                    byte[] addressBytes = new byte[6];
                    try {
                        // The six MAC bytes start at payload offset 2 in ACE messaging style and
                        // at offset 3 otherwise.
                        int offset = (UISettings.getSettings().getMessageStyle()
                                .equals(UISettings.MessagingStyle.ACE)) ? 2 : 3;
                        // A payload shorter than offset plus 6, or a null one, throws; the catch
                        // below leaves the field unchanged.
                        ByteBuffer.wrap(emsMessage.getPayload(), offset, 6).get(
                                addressBytes, 0, 6);
                        MacFormat macFormat = new MacFormat();
                        // An empty delimiter formats the bytes without separators, and the result
                        // is upper-cased before display.
                        macFormat.setDelimiter("");
                        String mac = (String) macFormat.format(addressBytes);

                        ((RisFieldView) root.findViewById(R.id.mac_address)).setValue(mac.toUpperCase());
                    } catch(Exception e) { }
                    // Cleared whether or not parsing succeeded, so a later reply with the same id
                    // is ignored.
                    macAddressAppId = -1;
                }
			}

		}
	}

	@Override
	public void sendMessage() {
		// Sends two requests: general data for type and serial, then an element request for the
		// MAC.
		EMSMessage genDataMessage = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL).withCommand(GeneralMessage.EMS_GET_GEN_DATA).withRunningAppId().build();
		mMainActivity.sendMessage(genDataMessage, this);

		// All four payload bytes depend on messaging style. ACE style gives {GET_PARAMETER, 0x30,
		// 0x23, 0x03}, and any other style gives {TABLES, 0x02, 0x06, 0x00}.
		byte command = (byte) ((UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) ? CtmAcxMessage.CTM_ACX_GET_PARAMETER.getValue() : CtmAcxMessage.CTM_ACX_TABLES.getValue());
		byte target = (byte) ((UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) ? 0x30 : 0x02);
		byte unitIndex = (byte) ((UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) ? 0x23 : 0x06);
		byte datalength = (byte) ((UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)) ? 0x03 : 0x00);
        byte[] payload = {command,target,unitIndex,datalength};
        // MAC address request
        EMSMessage addressDataMessage = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_ELEMENT).withCommand(Integer.valueOf(13568)).withPayload(payload).withRunningAppId().build();
        // The id is recorded before sending, so a fast reply can still be matched in
        // messageReceived.
        macAddressAppId = addressDataMessage.getAppId();
		mMainActivity.sendMessage(addressDataMessage, this);

	}

	/**
	 * Sends the fragment's own requests, then lets each child that is a CommunicatingElement send
	 * its own.
	 */
	private void sendMessages() {
		sendMessage();

		for (int i = 0; i < listView.getChildCount(); i++) {
			if(listView.getChildAt(i) instanceof CommunicatingElement) {
				((CommunicatingElement) listView.getChildAt(i)).sendMessage();
			}
		}
	}

	/**
	 * Makes this fragment the save-change listener of every ValueChange child, so OnChange can
	 * re-enable Save.
	 */
	private void setOnChangeListeners() {
		if(listView != null) {
			for(int i=0; i < listView.getChildCount(); i++) {
				View view = listView.getChildAt(i);
				if(view instanceof ValueChange) {
					((ValueChange)view).setSaveValueChangedListener(this);
				}
			}
		}
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent pce) {
		// A removed preference has a null new value, which shows "Not set".
		if(pce.getKey().endsWith("_selvonix_ris_account_pref")) {
			emailView.setText(pce.getNewValue() != null ? pce.getNewValue() : "Not set");
		}

		if(pce.getKey().equals("ris_username_preference")) {
			userView.setText(pce.getNewValue() != null ? pce.getNewValue() : "Not set");
		}
	}

	/**
	 * Any field change re-enables Save.
	 */
	@Override
	public void OnChange(SaveValueChangedEvent event) {
		mSaveButton.setEnabled(true);
	}

    /**
     * Passes no format, so onActivityResult stores the scanned content without validation.
     */
    private final RisFieldView.OnScanClickListener onClickListener = new RisFieldView.OnScanClickListener() {
        @Override
        public void onScan(View componentView, String message) {
            scan(message, null, componentView);
        }
    };

}
