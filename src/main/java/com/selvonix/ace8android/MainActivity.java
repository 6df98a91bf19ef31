/*
 * The main screen of the app: it binds to CommunicationService, exchanges Android Messenger
 * messages with it, and drives the connect, reconnect and disconnect flow for Bluetooth, Bluetooth
 * LE, USB and IP links. Service messages arrive in handleMessengerMessage through
 * CommunicationServiceHandler. EMS messages come back through appTSEMPMessenger onto the default
 * EventBus and are routed to their senders by ReceiverMapping. Each status change passes through
 * onStatusChanged, which updates the action bar subtitle, the navigation drawer and a five second
 * reconnect countdown; on READY it starts the flag and system configuration updaters, and once
 * both report in the navigation is enabled. It also manages the fragment back stack behind the
 * drawer sections, plus broadcast receivers and the service binding across the activity lifecycle.
 */
package com.selvonix.ace8android;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvonix.ace8android.communication.ConnectionServiceData;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.ace8android.communication.DataChangeEvent;
import com.selvonix.ace8android.communication.ServiceEMSMessenger;
import com.selvonix.ace8android.communication.swud.Uploader;
import com.selvonix.ace8android.communication.update.NotifyInitializedListener;
import com.selvonix.ace8android.communication.update.impl.FlagsUpdater;
import com.selvonix.ace8android.communication.update.impl.SysConfFetcher;
import com.selvonix.ace8android.feature.GoogleRestDrive.GoogleRestDrive;
import com.selvonix.ace8android.feature.GoogleRestDrive.OnRestDriveDataEvent;
import com.selvonix.ace8android.feature.GoogleRestDrive.OnRestDriveEvent;
import com.selvonix.ace8android.feature.GoogleRestDrive.RestDriveEventData;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.fragment.FragmentCloser;
import com.selvonix.ace8android.fragment.navigationFragments.AboutFragmentV2;
import com.selvonix.ace8android.fragment.navigationFragments.GenDataFragment;
import com.selvonix.ace8android.fragment.navigationFragments.HomeFragment;
import com.selvonix.ace8android.fragment.navigationFragments.RISFragment;
import com.selvonix.ace8android.fragment.navigationFragments.StatusFragment;
import com.selvonix.ace8android.fragment.section.impl.NavigationContentFlags;
import com.selvonix.ace8android.fragment.section.impl.NavigationItem;
import com.selvonix.ace8android.fragment.section.impl.SectionFragment;
import com.selvonix.ace8android.intergration.MessageReceiver;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.Preferences.ConnectionMode;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.preference.SettingsFragment;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.task.DownloadFilesTask;
import com.selvonix.ace8android.task.DownloadResourcesTask;
import com.selvonix.ace8android.utilities.LocationHelper;
import com.selvonix.ace8android.utilities.ManualLoader;
import com.selvonix.ace8android.utilities.ReceiverMapping;
import com.selvonix.element.communication.ElementCharacterSet;
import com.selvonix.tsemp.TSEMP;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.PropertyMessageFactory;
import com.selvonix.tsemp.message.parser.FlagParser;
import com.selvonix.tsemp.utils.StringTools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, Uploader.UploaderStatusListener,
		FragmentManager.OnBackStackChangedListener,
		FragmentCloser, OnRestDriveEvent, ServiceMessageHandler {

	///  Request codes for the bluetooth permission and the enable bluetooth activity
	public static final int REQUEST_PERMISSION_BLUETOOTH = 500;
	/**
	 * Request code for the system enable-Bluetooth dialog; onActivityResult matches it and either
	 * connects or reports NO_PERMISSION.
	 */
	private final static int REQUEST_ENABLE_BT = 46;

	private final static Logger logger = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Set when the service sends SET_TSEMP_MESSENGER and cleared by stop(); sendMessage silently
	 * drops outgoing EMS messages while it is null.
	 */
	private ServiceEMSMessenger serviceEMSMessenger;

	/**
	 * Maps each sent EMS message to its MessageReceiver so the reply can be routed back. reconnect
	 * sets it to null, which drops sends and incoming messages until CONNECTED_DEVICE creates a
	 * fresh mapping.
	 */
	private ReceiverMapping receiverMapping = new ReceiverMapping();

	
	/**
	 * Created in onReady and stopped and nulled by cleanBackground; each reports once to
	 * notifyInitializedListener when its first data is in.
	 */
	private FlagsUpdater flagsUpdater;
	private SysConfFetcher sysConfFetcher;

	/**
	 * Wraps messageHandler and is sent as replyTo with INIT_MESSAGE, so the service can address
	 * its replies to this activity.
	 */
	private Messenger applicationGivenServiceMessenger;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or
	 * closeCommunicationService; every send to the service checks it first.
	 */
	private Messenger communicationServiceMessenger;
	private CommunicationServiceHandler messageHandler;
	
	// Navigation drawer fragment and ui related variables
	private NavigationDrawerFragment navigationDrawerFragment;
	private LocationHelper locationHelper;
	private GoogleRestDrive googleRestDrive;
	
	private Handler mainHandler;
	/**
	 * A private static EventBus, separate from EventBus.getDefault(); startFileLoading and
	 * forwardStatusChange check which of the two buses this activity is registered on before
	 * posting.
	 */
	private static final EventBus mainEventBus = new EventBus();
	private DownloadFilesTask downloadFilesTask;
	/**
	 * receiverRegistered guards against registering the broadcast receiver twice; isConfigRead
	 * becomes true when the device files are loaded and false when the device identifier changes,
	 * and it gates isDeviceConnectionReady.
	 */
	private boolean receiverRegistered = false;
	private boolean isConfigRead = false;
	/**
	 * Set by connectionModeChanged just before it disconnects; the DISCONNECTED handling then
	 * clears it and forces a new connect in the new mode.
	 */
	private boolean isConnectionModeChanged = false;
	/**
	 * True while the five second reconnect timer runs; ACL disconnect broadcasts are ignored
	 * during that time.
	 */
	private boolean isTryingToReconnect = false;
	/**
	 * True from startingConnection until the connection is made, an error status arrives, or ten
	 * seconds pass.
	 */
	private boolean isTryingToConnect = false;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which is the main
	 * thread for an activity.
	 */
	private Handler disableReconnectingHandler = new Handler();
	        
/*
 * Handle messages received from the communication service
 * Helps to keep track of the connection, ready, data model identifier (DMI)
 * TS-EMP, etc
 */
@Override
public void handleMessengerMessage(Message msg){
	// msg.what is mapped to a CommunicationServiceMessages value; the UNDEFINED_MESSAGE and
	// default cases log the raw id.
	CommunicationServiceMessages messageType = CommunicationServiceMessages.getMessageType(msg.what);
	switch(messageType){
		case PING_PONG:
			logger.debug("Ping....");
			if (communicationServiceMessenger != null) {
				try {
					// Reply.
					communicationServiceMessenger.send(Message.obtain(null, CommunicationServiceMessages.PING_PONG.getValue(), "Pong"));
				} catch (RemoteException e) {
					logger.warn("app error sending reply");
				}
				break;
			}
			// Without a messenger the handling continues with the status update
		case UPDATE_CONNECTION_STATUS:
			if(msg.obj instanceof ConnectionStatus){
				// Stores the service-side status in the static field read by
				// getConnectionStatusFromService and isDeviceConnectionReady, then runs the full
				// status handling.
				connectionStatusService = (ConnectionStatus) msg.obj;
			    logger.info("Received connection status update: " + connectionStatusService.toString());
			    onStatusChanged(connectionStatusService);
			} else {
				logger.warn("Invalid connection status update object!");
			}
			
			// onResume sets this flag when no messenger was bound yet, so the first status update
			// after binding carries on with the startup connection exactly once.
			if(delayedCommunicationInitialization){
				initConnectionAfterInitialization();
				delayedCommunicationInitialization = false;
			}
			
			break;
		case SET_TSEMP_MESSENGER:
			if (msg.obj instanceof ServiceEMSMessenger) {
				// The service hands over its EMS messenger here; sendMessage uses it for every
				// outgoing EMS message.
				this.serviceEMSMessenger = (ServiceEMSMessenger) msg.obj;
			}
			break;
		case INIT_MESSAGE:
			logger.debug("app Replying to the main activity succeeded!!");
			// A connectTo* method stores one connect message while the service is not yet bound
			// and queueing is allowed; only the latest such message is kept, and it is sent once
			// here, when the service answers INIT_MESSAGE.
			if(queuedMessage != null && communicationServiceMessenger != null){
				// Send the message that was queued before the service was bound
				try {
					communicationServiceMessenger.send(queuedMessage);
				} catch (RemoteException e) {
					logger.warn("app error sending reply");
				}
				queuedMessage = null;
			}
			break;
		case INFORM_DEVICE_CONFIGURATION_FILES_LOADING:
			// The service must send the identifier as a String for this message type, since the
			// cast is unchecked.
			String identifier = (String) msg.obj;
			startFileLoading(identifier);
			break;
		case INFORM_DEVICE_CONFIGURATION_FILES_LOADED:
			updateSubTitle(getString(R.string.final_initialization));
			// A non-zero arg1 marks the device's configuration as supported; onReady and
			// GetFragmentClass branch on deviceSupported.
			deviceSupported = (msg.arg1 != 0);
			break;
		case UPDATE_DEVICE_IDENTIFIER:
			String id;
			if(msg.obj instanceof String){
				id = (String) msg.obj;
			} else {
				id = null;
			}

			// A new non-null identifier, or the removal of a known one, invalidates isConfigRead
			// so the device files must load again before the connection counts as ready. Repeating
			// the same identifier changes nothing.
			if(id != null && !id.equals(deviceIdentifier)){
				logger.info("Device identifier updated '" + id + "'");
				isConfigRead = false;
				deviceIdentifier = id;
			} else if (id == null && deviceIdentifier != null){
				logger.info("Removing device identifier");
				isConfigRead = false;
				deviceIdentifier = null;
			}
			
			break;
		case UPDATE_DEVICE_NAME:
			if(msg.obj instanceof String){
				deviceName = (String) msg.obj;
				logger.info("Device name updated '" + deviceName + "'");
			}
			
			break;
		case UPDATE_DEVICE_TYPE:
			if(msg.obj instanceof String){
				deviceType = (String) msg.obj;
				logger.info("Device type updated '" + deviceType + "'");
			}
			break;

		case DISCONNECT_DEVICE:
			logger.info("Received device disconnected message");
			// Runs the same handling as a DISCONNECTED status object, but leaves
			// connectionStatusService unchanged.
			onStatusChanged(ConnectionStatus.DISCONNECTED);
			break;

		case DEVICE_CREATED:
			logger.info("Received device created message");
			break;

		case UNDEFINED_MESSAGE:
			logger.error("Undefined message (application) with id " + msg.what);
			break;
		default:
			logger.error("Unexpected message received (application) ! " + msg.what); // TODO : define an error
			break;
	}
}
	
	/**
	 * True from onPause (unless the activity is finishing) until onResume; while set, reconnects
	 * are refused and subtitle and navigation updates are held back.
	 */
	private boolean isPaused = false;
	
	
	/**
	 * Counts notifications from the updaters. onReady resets it to zero, and only the notification
	 * that brings it exactly to NUMBER_OF_UPDATERS runs onUpdatersInitialized. Example: flags
	 * updater reports, giving 1 and "not yet"; the config fetcher reports, giving 2 and the UI is
	 * enabled; any third report gives 3 and nothing happens until the next reset.
	 */
	private int updatersInitialized = 0;
	private static final int NUMBER_OF_UPDATERS = 2;
	private NotifyInitializedListener notifyInitializedListener = new NotifyInitializedListener(){

		@Override
		public void onNotifyInitialized(InitialState initialState) {
			
			if(++updatersInitialized == NUMBER_OF_UPDATERS){ /// TODO: Replace with a more dynamic method in future
				logger.info("Notifiers initialized");
				onUpdatersInitialized(); // TODO: What if new updates start after this event is fired
				return;
			}
			
			logger.info("Notifiers not yet initialized");
		}
		
	};
	
		/**
		 * Ticks about once a second and shows the remaining whole seconds, e.g. 3999 ms left shows
		 * "reconnecting 3...". It is started on LOST_CONNECTION and cancelled on CONNECTED_DEVICE,
		 * NO_PERMISSION, NO_DEVICES and in onDestroy. When it runs out it clears
		 * isTryingToReconnect and replays the service's current status, so the UI settles on the
		 * real state.
		 */
		private final CountDownTimer tryToReconnectTimer = new CountDownTimer(5000, 1000){

		@Override
		public void onFinish() {
			
			isTryingToReconnect = false;
			logger.debug("Reconnect timeout, posting status");

			onEventMainThread(getConnectionStatusFromService());
		}

		@Override
		public void onTick(long millisUntilFinished) {
			updateSubTitle("reconnecting " + millisUntilFinished/1000 + "...");
			
		}
	};
	
	/**
	 * Handed to the service through SET_TSEMP_MESSENGER. The activity only receives through it: a
	 * send just logs an error, and each received message is posted on the default EventBus,
	 * reaching onEventMainThread(EMSMessage) on the main thread.
	 */
	private ServiceEMSMessenger appTSEMPMessenger = new ServiceEMSMessenger(){
		
		@Override
		public void sendEMSMessage(Object message, int direction) {
			logger.error("Invalid EMS Messenger direction (application)");
		}

		@Override
		public void receivedEMSMessage(Object message) {
			// The cast requires the service to deliver EMSMessage objects; any other type throws
			// ClassCastException.
			EventBus.getDefault().post((EMSMessage) message);
		}
	};
	
    /**
     * Posted ten seconds after startingConnection to close the window in which ACL disconnects are
     * ignored.
     */
    private final Runnable disableReconnectingRunnable = new Runnable() {
    	
    	public void run() {
    		isTryingToConnect = false;
		}};
		
    /**
     * Custom broadcast action for the USB permission result; usbPermissionIntent wraps it and
     * broadcastReceiver listens for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PendingIntent usbPermissionIntent;
    /**
     * isImportantIntentRunning is raised before launching a system screen that pauses this
     * activity (enable Bluetooth, USB permission) so onPause keeps the service.
     * isNeedPersistsImportantState is set when it was raised while already paused, and onResume
     * then leaves the flag set.
     */
    private boolean isImportantIntentRunning = false;
   private boolean isNeedPersistsImportantState = false;
    
	/**
	 * Registered in onResume for ACL disconnects and, on USB host devices, for USB permission,
	 * attach and detach broadcasts; unregistered by stop and onDestroy.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				
				// Reacts only in a Bluetooth mode and only while the service reports connected or
				// ready, so a disconnect of an unrelated or idle link is ignored.
				if ((connectionMode.equals(ConnectionMode.BT) || connectionMode.equals(ConnectionMode.BT_LE) ) && (connectionStatusService.isReady() || connectionStatusService.isConnected())) {
					// check status only if the disconnected message is not caused by a tryToConnect() or a tryToReconnect() call
					if (!(isTryingToConnect || isTryingToReconnect)) {
						logger.debug("Received ACL disconnected, posting lost connection");
						
						if (communicationServiceMessenger != null) {
							try {
								// The service is told first, then the local LOST_CONNECTION
								// handling starts the reconnect countdown.
								communicationServiceMessenger.send(Message.obtain(null, CommunicationServiceMessages.LOST_DEVICE_CONNECTION.getValue()));
							} catch (RemoteException e) {
								logger.warn("Could not post LOST_CONNECTION message " + e.getMessage());
							}
						}

						onEventMainThread(ConnectionStatus.LOST_CONNECTION);
					}
				}
			} else if (ACTION_USB_PERMISSION.equals(action)) {
				// Synchronizes on the receiver instance, so permission results handled by it run
				// one at a time.
				synchronized (this) {
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					boolean isPeriphealPermitted = true;
					// A missing EXTRA_PERMISSION_GRANTED extra defaults to false and counts as
					// denied.
					if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						isPeriphealPermitted = false;
						logger.debug("permission denied for device {}", device);						
					}
					
					// The result is only forwarded to the service when the static connection mode
					// is USB.
					if(connectionMode.equals(ConnectionMode.USB)){
						informDevicePermissionChanged(isPeriphealPermitted);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
				// The attached device is remembered for connectToUsb in every mode, but permission
				// is requested only when the stored preference is USB.
				usbDevice = device;

				if(manager != null && Preferences.getConnectionModeEnum() == ConnectionMode.USB){
					requestUsbPermissionIfNeeded(manager, device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				usbDevice = null;
				
				if(connectionMode.equals(ConnectionMode.USB)){
					
					if(communicationServiceMessenger != null){
						try {
							communicationServiceMessenger.send(Message.obtain(null, CommunicationServiceMessages.LOST_DEVICE_CONNECTION.getValue()));
						} catch (RemoteException e) {
							logger.warn("Could not post LOST_CONNECTION message");
						}
					}
					
					// disconnect stops the updaters and asks the service to drop the link; the
					// resulting status arrives later.
					disconnect();
				}
			}
		}
	};
	
	private UsbDevice usbDevice;
	
	/**
	 * On binding, the binder is wrapped in a Messenger, INIT_MESSAGE is sent with this activity's
	 * reply messenger, and then the EMS messenger is installed, in that order.
	 */
	private ServiceConnection communicationService = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			communicationServiceMessenger = new Messenger(service);
			Message msg = Message.obtain(null, CommunicationServiceMessages.INIT_MESSAGE.getValue(), "Connection made"); 
			msg.replyTo = applicationGivenServiceMessenger; 
			
			// Once bound, connect requests are sent directly; a failed send is no longer queued.
			allowQueueing = false;
			
			try {
				communicationServiceMessenger.send(msg);
			} catch (RemoteException e) {}
			
			initEMSMessenger();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the messenger is cleared here; communicationServiceBound stays true until
			// closeCommunicationService.
			communicationServiceMessenger = null;
		}
	};
	private Message queuedMessage = null;

	private boolean allowQueueing = true;
	private boolean delayedCommunicationInitialization = false;
		
	private boolean communicationServiceBound = false;
	/**
	 * Both statuses are static, so they outlive a single activity instance. connectionStatusUi is
	 * what the UI last settled on in onStatusChanged; connectionStatusService is what the service
	 * last reported.
	 */
	private static ConnectionStatus connectionStatusUi = ConnectionStatus.DISCONNECTED;
	private static ConnectionStatus connectionStatusService = ConnectionStatus.DISCONNECTED;
	/**
	 * Set on the first back press and cleared by backPressedTwiceRunnable two seconds later; a
	 * second press inside that window exits.
	 */
	private boolean backPressedTwice = false;
	private Handler backPressedTwiceHandler = new Handler();
	private final Runnable backPressedTwiceRunnable = new Runnable() {
    	
    	public void run() {
    		backPressedTwice = false;
		}
	};
	
	/**
	 * Static mode set by each connectTo* method; the broadcast receiver checks it, while connect()
	 * reads the preference instead.
	 */
	private static ConnectionMode connectionMode = ConnectionMode.BT;
	/**
	 * deviceSupported and the three device strings are filled from service messages;
	 * deviceIdentifier selects the message factory in createMessage and parseMessage.
	 */
	private boolean deviceSupported = true;
	private String deviceIdentifier = null;
	private String deviceType = null;
	private String deviceName = null;
	/**
	 * Replaced with the string resource in onCreate; updateSubTitle keeps the last text shown
	 * here.
	 */
	private String subTitle = "@string/";
	/**
	 * Set before a drawer-driven fragment change so the back stack callback that follows does not
	 * select the drawer item again.
	 */
	private boolean ignoreBackStackChange = false;
	/**
	 * Registered by setHomeFragment; it receives each status that runs to the end of
	 * onStatusChanged.
	 */
	private HomeFragment homeFragment = null;

	/*
	 * Main Activity control methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.info("Created");
		subTitle = getString(R.string.action_bar_subtitle);

		// Preferences are loaded first, because the locale, the connection startup and the
		// screen-on setting read them.
		Preferences.loadPreferences(this);

		setLocale();

		// The handler passes incoming service messages to handleMessengerMessage through the
		// ServiceMessageHandler interface.
		messageHandler = new CommunicationServiceHandler(this);
		
		applicationGivenServiceMessenger = new Messenger(messageHandler); // Create an instance through which the application is known by the other application
		mainHandler = new Handler(Looper.getMainLooper());
		locationHelper = new LocationHelper(this);

		googleRestDrive = new GoogleRestDrive(this, this);

		// Binding starts here so the messenger may be ready by onResume; otherwise onResume defers
		// the connection startup.
		initCommunicationService();
		new DownloadResourcesTask(this).execute();
		
		Uploader.getInstance(this).addStatusListener(this);
		
		// requestWindowFeature must be called before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main_activity);

		Toolbar toolBar = findViewById(R.id.application_toolbar);
		setSupportActionBar(toolBar);
		
		// The drawer fragment is declared in the layout, so it can only be found after
		// setContentView.
		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		logger.info("Registering event bus");
		Helper.registerEvents(this, true);
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The fixed app locale is forced into the new configuration before super handles it, so a
		// system locale change does not take effect.
		newConfig.locale = Constants.LOCALE;
		super.onConfigurationChanged(newConfig);
		setLocale();
	}

	private void setComponentLocales() {
		// Helper libraries get the same locale and character set as the app, so their string
		// formatting and decoding match it.
		StringTools.setLocale(Constants.LOCALE);
		ElementCharacterSet.setElementCharset(Constants.CHARSET);
	}

	private void setLocale() {
		Locale.setDefault(Constants.LOCALE);
		setComponentLocales();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer toggle after the activity state is restored.
		navigationDrawerFragment.requestSyncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.info("onResume");

		setLocale();

		setPaused(false);

		// Coming back from an important system screen only refreshes navigation and asks for a
		// status update; receivers, binding and the connection startup are left as they were.
		if (isImportantIntent()) { // an important intent has invoked onResume()
			logger.debug("Setting end of important intent");
			// When the flag was raised while already paused, it stays set through this resume.
			if (!isNeedPersistsImportantState) {
				setImportantIntent(false);
			}
			
			setNavigationActive(isDeviceConnectionReady());
			
			// Request the current status if communication messenger is available
			if(communicationServiceMessenger != null){
				Message msg = Message.obtain(null, CommunicationServiceMessages.REQUEST_STATUS_UPDATE.getValue());
				try {
					communicationServiceMessenger.send(msg);
				} catch (RemoteException e) {
					logger.warn("Could not request status update with messenger");
				}
			} else {
				logger.info("Could not request status update! No messenger available");
			}
			
			updateSubTitle(null);

			return;
		}

		// While an upload runs, resuming changes nothing else.
		if (Uploader.getInstance(this).isRunning()) {
			return;
		}

		// Binds again if stop() unbound the service during the last pause.
		initCommunicationService();
		
		setNavigationActive(isDeviceConnectionReady());
		
		if (Preferences.isScreenOn()) {
			setScreenStaysOn(true);
		}

		locationHelper.updateLocation();

		// Receivers are registered at most once until stop or onDestroy unregisters them and
		// clears the flag.
		if (!receiverRegistered) {
			receiverRegistered = true;
			// The permission PendingIntent carries ACTION_USB_PERMISSION back to
			// broadcastReceiver.
			usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
			IntentFilter devicesuIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			IntentFilter usbPermissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
			IntentFilter usb1Filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			IntentFilter usb2Filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
			
			registerReceiver(broadcastReceiver, devicesuIntentFilter);
			// USB broadcasts are only registered on devices with USB host support.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
				registerReceiver(broadcastReceiver, usbPermissionFilter);
				registerReceiver(broadcastReceiver, usb1Filter);
				registerReceiver(broadcastReceiver, usb2Filter);
			}
		}

		/// Check connection status
		if(communicationServiceMessenger != null){
			delayedCommunicationInitialization = false;

			// Request the current status
			Message msg = Message.obtain(null, CommunicationServiceMessages.REQUEST_STATUS_UPDATE.getValue());
			try {
				communicationServiceMessenger.send(msg);
			} catch (RemoteException e) {
				logger.warn("Could not request status update with messenger");
			}
		} else { 
			/// Cannot yet make connection or check status, communication service is not initialized
			logger.info("Could not request status update! No messenger available");

			/// Delay connection process to after init message
			delayedCommunicationInitialization = true; 
		}

		// TODO: What if the navigation drawer is in reference to a device that is not connected anymore?	
        updateSubTitle(null); // Keep the current title
		
		// Runs now only when the service was already bound; this either restarts the background
		// updates or tries to connect.
		if(!delayedCommunicationInitialization){ // Can we continue the device connection process immediately
			initConnectionAfterInitialization();
		}
	}

	@Override
	protected void onPause() {
		logger.info("onPause..");

		// A finishing activity counts as not paused, so its teardown always stops everything.
		setPaused(!isFinishing());

		boolean importantIntent = isImportantIntent() || Uploader.getInstance(this).isRunning();
		
		// Keep the activity routine and updaters running while paused during an important intent or an upload
		if(!isPaused() || !importantIntent){ 
			Uploader.destroy();
			
			stop();
		}

		super.onPause();
	}

	
	@Override
	protected void onStart(){
		super.onStart();
	}
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	public void onBackStackChanged() {

		// Ignore this back stack change, some process already took care of it.
		if (ignoreBackStackChange) {
			ignoreBackStackChange = false;
			logger.debug("Backstack change ignored");
			return;
		}
		
		logger.debug("Backstack change handle");
		
		// Reacts to fragments popped or pushed by the user, keeping the drawer selection and icon
		// in step with the visible fragment.
		Fragment fragment = getActiveFragment();
		
		// Show all menu items on the current fragment
		fragment.setMenuVisibility(true);
		// Only fragments that belong to a navigation section are handled; other fragments are left
		// as they are.
		SectionFragment contentEnum = SectionFragment.sectionFragmentForClass(fragment.getClass());
		if(contentEnum != null){
				// While the service reports disconnected or disconnecting, any section that is not
				// always enabled is replaced by the home screen.
				if ((getConnectionStatusFromService().isDisconnected() || getConnectionStatusFromService().isDisconnecting()) && !isFragmentStatic(fragment)) {
					replaceFragment(HomeFragment.class);
				} else {
					// The section's enum name is looked up as a NavigationItem of the same name; a
					// missing item is skipped.
					NavigationItem item = getNavigationItem(contentEnum.name());
					if (item != null) {
						Class<? extends Fragment> fragmentClass = GetFragmentClass(item.ordinal());
						if (fragmentClass != null) {
							// When the class due for the item differs from the visible one (for
							// example the connection state changed), selecting the item navigates
							// again; otherwise it is only highlighted and its icon set.
							if (fragmentClass != fragment.getClass()) {
								navigationDrawerFragment.selectItem(item.ordinal());
							} else {
								setActionIcon(contentEnum);
								navigationDrawerFragment.selectItemWithoutAction(item.ordinal());
							}
						}
					}
				}
		}
	}

	
	
	@Override
	protected void onDestroy() {

		logger.info("Removing event bus register");
		// Unregisters from the event buses first, so no late events reach a destroyed activity.
		Helper.registerEvents(this, false);


		// The running state is read before Uploader.destroy, which then tears the uploader down.
		boolean isUploading = Uploader.getInstance(this).isRunning();
		Uploader.destroy();

		// Here stop covers the case in which onPause kept the connection for an important intent
		// or an upload.
		if(isPaused() && (isImportantIntent() || isUploading)){
			stop();
		}

		// IllegalArgumentException from unregisterReceiver is swallowed; the flag is cleared
		// before the call in either case.
		if (receiverRegistered) {
			try {
				receiverRegistered = false;
				unregisterReceiver(broadcastReceiver);
				usbDevice = null;
			} catch (IllegalArgumentException ex) {}
		}
		
		if(mainHandler != null){
			mainHandler.removeCallbacksAndMessages(Looper.getMainLooper());
		}
		
		if(backPressedTwiceHandler != null){ 
			backPressedTwiceHandler.removeCallbacks(backPressedTwiceRunnable);
		}
		
		if(disableReconnectingHandler != null){
			disableReconnectingHandler.removeCallbacks(disableReconnectingRunnable);
		}

		// Cancelling the reconnect timer keeps its onFinish from touching a destroyed activity.
		tryToReconnectTimer.cancel();

		// The service is unbound before the handler is released, so no new service messages are
		// dispatched to it.
		closeCommunicationService();
		
		applicationGivenServiceMessenger = null;
		messageHandler.release();
		messageHandler = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent data) {
		switch (requestCode) {
			case REQUEST_ENABLE_BT: {
				if (resultcode == RESULT_OK) {
					// The user enabled bluetooth
					connectToBluetooth();
				} else {
					// NO_PERMISSION is turned into DISCONNECTED by onStatusChanged, which also
					// ends the connect attempt.
					forwardStatusChange(EventBus.getDefault(), ConnectionStatus.NO_PERMISSION);
				}
				break;
			} case 155: {
				// Result from sign in of google drive instance
				googleRestDrive.signInResult(resultcode, data);
				break;
			}	case 201: { // location query result
				if (resultcode != RESULT_OK) {
					// A refused location request clears the helper's pending query flag.
					locationHelper.setIntentQuery(false);
				}
				// The active fragment receives this result as well
			} default: {
				// Any other request code, and the location code after it, reaches the active
				// fragment only when that fragment is a RISFragment.
				Fragment fragment = getActiveFragment();
				if(fragment != null && (fragment instanceof RISFragment) ){
					RISFragment risFragment = (RISFragment)fragment;
					risFragment.onActivityResult(requestCode, resultcode, data);
				}
			}
		}
		super.onActivityResult(requestCode, resultcode, data);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_BLUETOOTH: {
                // Both Bluetooth permissions are requested together; the classic Bluetooth connect
                // is retried only when both are granted, and nothing is reported otherwise.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    connectToBluetooth();
                }
            }
        }
    }

    /*
     * Uploader.UploaderStatusListener
     */
	@Override
	public void statusChanged(Uploader.UploaderStatusChangedEvent event) {
		// An upload that ends while the activity is paused triggers the stop that onPause skipped.
		if (isPaused() && !Uploader.getInstance(this).isRunning()) {
			stop();
		}
	}

	private void stop() {
		// Without keep-connection-open, the service connection is torn down completely; with it,
		// only the polling is paused, so the device link survives the pause.
		if (!Preferences.isKeepConnectionOpenEnabled()) {
			
			if(communicationServiceMessenger != null){
				// CLEAN_COMMUNICATION is sent before unbinding, while the messenger still exists.
				Message msg = Message.obtain(null, CommunicationServiceMessages.CLEAN_COMMUNICATION.getValue());
				try {
					communicationServiceMessenger.send(msg);
				} catch (RemoteException e) {
					logger.error("Failed to send clean communication message");
				}
			} 
				
				serviceEMSMessenger = null;
				cleanBackground();
				
				if (receiverRegistered) {
					try {
						receiverRegistered = false;
						unregisterReceiver(broadcastReceiver);
						usbDevice = null;
					} catch (IllegalArgumentException ex) {}
				}
				
				closeCommunicationService();
				// Only the UI status is reset here; closeCommunicationService already reset the
				// service status.
				connectionStatusUi = ConnectionStatus.DISCONNECTED;
		} else {
			stopBackgroundUpdates();
		}

		// The screen-on flag and location updates are released in both modes.
		setScreenStaysOn(false);
		locationHelper.stop();
	}

	private void cleanBackground() {
		// Updaters are stopped and discarded, so the next onReady creates fresh ones.
		if (flagsUpdater != null) {
			flagsUpdater.stop();
			flagsUpdater = null;
		}

		if (sysConfFetcher != null) {
			sysConfFetcher.stop();
			sysConfFetcher = null;
		}
	}
	/*
	 * Fragment
	 * Manager Methods 
	 */
	
	public void replaceFragment(Class<? extends Fragment> classObject) {
		// Shows a section as the root of the container, dropping any pushed fragments.
		FragmentManager fragmentManager = getSupportFragmentManager();

		/*
		 * If we start out with a back stack, reset it so that the main view fragment is the first on the stack
		 */
		if (fragmentManager.getBackStackEntryCount() > 0) {
			// Pops up to and including the first entry, which empties the whole back stack.
			// popBackStack is asynchronous and runs after this method returns.
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
			int id = backStackEntry.getId();
			fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// No transaction is made when the same class is already the visible active fragment.
		if (isFragmentCurrentlyVisible(classObject)) {
			logger.debug("Fragment {} already visible, no need for replace", classObject.getName());
			return;
		}

		Fragment fragment = null;

		try {
			// newInstance requires a public no-argument constructor; on failure only a debug log
			// is written and no transaction is made, though the options menu is still invalidated.
			fragment = (Fragment) classObject.newInstance();
		} catch (InstantiationException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		} catch (IllegalAccessException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		}

		if (fragment != null) {
			// The fragment is tagged with its class name, which the back stack lookups in
			// getActiveFragment use.
			fragmentManager.beginTransaction().replace(R.id.container, fragment, classObject.getName()).commit();
		}

		invalidateOptionsMenu();
	}
	
	public void replaceFragment(Class<? extends Fragment> classObject, Bundle bundle) {
		// Same as the one-argument form, but the new fragment gets the bundle as its arguments.
		FragmentManager fragmentManager = getSupportFragmentManager();

		// If we start out with a back stack, reset it so that the main view fragment is the first on the stack
		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
			int id = backStackEntry.getId();
			fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		if (isFragmentCurrentlyVisible(classObject)) {
			return;
		}

		Fragment fragment = null;

		try {
			fragment = (Fragment) classObject.newInstance();
			// Arguments are set right after creation, before the fragment is committed.
			fragment.setArguments(bundle);
		} catch (InstantiationException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		} catch (IllegalAccessException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		}

		if (fragment != null) {
			fragmentManager.beginTransaction().replace(R.id.container, fragment, classObject.getName()).commit();
		}

		invalidateOptionsMenu();
	}
	
	public void replaceFragment(Fragment fragment) {

		// A null fragment is ignored before the back stack is touched.
		if (fragment == null) {
			return;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();

		// If we start out with a back stack, reset it so that the main view fragment is the first on the stack
		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
			int id = backStackEntry.getId();
			// Pops down to the first entry while keeping it, then pops that entry too, so the back
			// stack ends up empty.
			fragmentManager.popBackStack(id, 0);
			fragmentManager.popBackStack();
		}

		if (isFragmentCurrentlyVisible(fragment.getClass())) {
			return;
		}

		fragmentManager.beginTransaction().replace(R.id.container, fragment, fragment.getClass().getName()).commit();

		invalidateOptionsMenu();
	}
	
	public void pushFragment(Class<? extends Fragment> classObject) {
		// Puts a section on top of a cleared back stack, so one back press returns to the root
		// fragment.
		FragmentManager fragmentManager = getSupportFragmentManager();

		/*
		 * If we start out with a back stack, reset it so that the main view fragment is the first on the stack
		 */
		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
			int id = backStackEntry.getId();
			// popBackStackImmediate runs the pop at once, so the visibility check that follows
			// sees the emptied stack.
			fragmentManager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		if (isFragmentCurrentlyVisible(classObject)) {
			return;
		}

		Fragment fragment = null;

		try {
			fragment = (Fragment) classObject.newInstance();
		} catch (InstantiationException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		} catch (IllegalAccessException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		}

		if (fragment != null) {
			// The fragment is added on top of the container and recorded under its class name, so
			// getActiveFragment and popFragment(Fragment) can find it.
			fragmentManager.beginTransaction().add(R.id.container, fragment, classObject.getName()).addToBackStack(classObject.getName()).commit();
		}

		invalidateOptionsMenu();
	}
	
	public void pushFragment(Class<? extends Fragment> classObject, Bundle bundle) {
		// Same as the one-argument push, with the bundle as the fragment's arguments; here the
		// back stack is cleared with the asynchronous popBackStack.
		FragmentManager fragmentManager = getSupportFragmentManager();

		/*
		 * If we start out with a back stack, reset it so that the main view fragment is the first on the stack
		 */
		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
			int id = backStackEntry.getId();
			fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		if (isFragmentCurrentlyVisible(classObject)) {
			return;
		}

		Fragment fragment = null;

		try {
			fragment = (Fragment) classObject.newInstance();
			fragment.setArguments(bundle);
		} catch (InstantiationException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		} catch (IllegalAccessException e) {
			logger.debug("Failed to instantiate fragment {}", classObject.getName(), e);
		}

		if (fragment != null) {
			fragmentManager.beginTransaction().add(R.id.container, fragment, classObject.getName()).addToBackStack(classObject.getName()).commit();
		}

		invalidateOptionsMenu();
	}
	
	public void pushFragment(Fragment fragment) {
		// Clears the back stack in two asynchronous pops, then adds the given instance as the
		// single pushed entry.
		FragmentManager fragmentManager = getSupportFragmentManager();

		// If we start out with a back stack, reset it so that the main view fragment is the first on the stack
		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
			int id = backStackEntry.getId();
			fragmentManager.popBackStack(id, 0);
			fragmentManager.popBackStack();
		}

		if (isFragmentCurrentlyVisible(fragment.getClass())) {
			return;
		}

		fragmentManager.beginTransaction().add(R.id.container, fragment, fragment.getClass().getName())
				.addToBackStack(fragment.getClass().getName()).commit();

		invalidateOptionsMenu();
	}

	public void popFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Pops only when an entry exists, so the root fragment in the container is never removed
		// here.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
			invalidateOptionsMenu();
		}
	}
	private void popFragment(Fragment fragment) {
		// Pops the back stack entry named by the fragment's tag together with every entry above
		// it; fragments without a tag are left alone.
		if (fragment.getTag() != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Deprecated
	private Fragment getCurrentlyVisibleFragment() {
		// With an empty back stack this returns null even when the container holds a fragment;
		// getActiveFragment returns the container fragment in that case.
		if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
			return null;
		}

		String fragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

		if (fragmentTag == null) {
			return null;
		}

		return getSupportFragmentManager().findFragmentByTag(fragmentTag);
	}

	private boolean isFragmentCurrentlyVisible(Class<? extends Fragment> classObject) {
		Fragment fragment = getActiveFragment();
		// The fragment must also be visible, so one that is only added or is hidden does not
		// count.
		return (fragment != null && classObject.equals(fragment.getClass()) && fragment.isVisible());
	}

	private boolean isCurrentlyVisibleFragmentNavigationFragment() {
		Fragment fragment = getActiveFragment();
		return (fragment != null && fragment instanceof BaseNavigationFragment);
	}
	
	private boolean isCurrentlyVisibleFragmentStatic() {
		Fragment fragment = getActiveFragment();
		return (fragment != null && isFragmentStatic(fragment));
	}

	private boolean isFragmentStatic(Fragment fragment) {
		// A fragment is static when its section carries the always-enabled flag; such sections
		// stay open while the device is disconnected.
		SectionFragment contentClass = SectionFragment.sectionFragmentForClass(fragment.getClass());
		return contentClass == null ? false : NavigationContentFlags.isAlwaysEnabled(contentClass.getFlags());
	}
	
	public void setActionIcon(Class<? extends Fragment> classForFragment) {
		setActionIcon(SectionFragment.sectionFragmentForClass(classForFragment));
	}
	
	public void setActionIcon(SectionFragment contentEnum) {
		ActionBar actionBar = getSupportActionBar();
		// The section supplies the icon resource shown in the action bar.
		actionBar.setIcon(contentEnum.getActivityBarIcon());
	}
	
	// Return the current top/active fragment in the navigation drawer
	public Fragment getActiveFragment() {
		// With no pushed entries the fragment in the container is active; otherwise it is the
		// fragment tagged with the name of the top back stack entry.
		if(getSupportFragmentManager().getBackStackEntryCount() == 0){
			return getActiveMainFragment();
		}
		
		String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
		return getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	// Return the fragment in the main container
	private Fragment getActiveMainFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/*
	 * Navigation related Methods
	 */

	public void setNavigationItemSelected(int position) {
		// The drawer item is highlighted without triggering its action, then the selection handler
		// runs directly, so navigation happens once.
		navigationDrawerFragment.selectItemWithoutAction(position);
		onNavigationDrawerItemSelected(position);
	}
	
	private void setNavigationActive(boolean active) {
		// Enables or disables the drawer.
		navigationDrawerFragment.setEnabled(active, true);
	}
	
	public void hideNavigation(boolean set) {
		navigationDrawerFragment.hideNavigation(set);
	}

	private NavigationItem getNavigationItem(String name) {
		NavigationItem item;
		try {
			// Enum.valueOf throws IllegalArgumentException for an unknown name; it is caught and
			// the method returns null.
			item = Enum.valueOf(NavigationItem.class, name);
		} catch (Exception e) {
			logger.debug("Could not get navigation items from name '{}'", name);
			item = null;
		}
		return item;
	}
	
	private Class<? extends Fragment> GetFragmentClass(int id) {
		// The id is a NavigationItem ordinal; an out-of-range id throws
		// ArrayIndexOutOfBoundsException.
		NavigationItem navigationItem = NavigationItem.values()[id];
		if(navigationItem != null && navigationItem.getContent() instanceof SectionFragment){
			final SectionFragment contentEnum = (SectionFragment) navigationItem.getContent();
			// UI settings may name an override class by its fully qualified name; when it loads,
			// it is used in every connection state, and when it fails the normal choice below
			// applies.
			String override = UISettings.getSettings().getOverrideFragmentName(contentEnum.name());

			if (override != null) {
				try {
					Class<?> temp = Class.forName(override);
					// The unchecked cast does not verify that the loaded class is a Fragment.
					return (Class<? extends Fragment>)temp;
				} catch (ClassNotFoundException e) {
					logger.error("Defined override fragment class was not found: {}, {}", override, e);
				} catch( Exception e){
					logger.error("Unexpected exception class: {}, {}", override, e);
				}
			}

			final Class<? extends Fragment> cls;
			// The choice follows the UI status: READY gives the connected class, or the
			// unsupported class for an unsupported device; every other status gives the
			// disconnected class.
			if (connectionStatusUi.isReady()) {
				logger.debug("Connection ready, getting online fragment. ConnectionStatus: {}", connectionStatusUi.name());
				cls = deviceSupported ? contentEnum.getConnectedClazz() : contentEnum.getUnsupportedClazz();
			} else {
				logger.debug("Connection not ready, getting offline fragment. ConnectionStatus: {}", connectionStatusUi.name());
				cls = contentEnum.getDisconnectedClazz();
			}

			return cls;
		}

		// Items whose content is not a SectionFragment have no fragment class.
		return null;
	}
	
	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// The position is a NavigationItem ordinal, as in GetFragmentClass.
		final NavigationItem navigationItem = NavigationItem.values()[position];
		if(navigationItem.getContent() instanceof SectionFragment){
			// Set before the fragment change so the back stack callback it causes is skipped.
			ignoreBackStackChange = true;
			final Class<? extends Fragment> fragmentClass = GetFragmentClass(position);
			// Settings and About are pushed so back returns to the previous screen; every other
			// section replaces the root.
			if(fragmentClass.equals(SettingsFragment.class) || fragmentClass.equals(AboutFragmentV2.class)){
				logger.debug("Navigation item selected: {}, pushing", position);
				pushFragment(fragmentClass);
			} else {
				logger.debug("Navigation item selected: {}, replacing", position);
				replaceFragment(fragmentClass);
			}
		} else {
			// Items without a section fragment open the manual dialog instead of navigating.
			ManualLoader manualLoader = new ManualLoader(this);
			manualLoader.openManualDlg();
		}
	}


	@Override
	public void onNavigationInvalidate(int selectedItemIndex, boolean fromUser) {
		logger.debug("Navigation invalidate called");
		FragmentManager fragmentManager = getSupportFragmentManager();

		if(fromUser){
			logger.debug("Navigation enabled");
			if (isFragmentCurrentlyVisible(HomeFragment.class)) {
				// An index of -1 runs the drawer's forced selection with no item, while the home
				// screen is visible.
				navigationDrawerFragment.selectItemForce(-1);
			}
		} else {
			logger.debug("Navigation disabled");

			if(fragmentManager.getBackStackEntryCount() > 0){
				FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(0);
				
				// With navigation disabled, the bottom back stack entry is checked; if it is not
				// always enabled, the whole stack is popped and an empty transaction committed.
				Fragment currentlyVisibleFragment = getSupportFragmentManager().findFragmentByTag(backEntry.getName());
				if (currentlyVisibleFragment != null && !isFragmentStatic(currentlyVisibleFragment)) {
					logger.debug("Navigation invalidate called, popping back stack");
					fragmentManager.popBackStack(backEntry.getId(), 0);
					fragmentManager.popBackStack();
					fragmentManager.beginTransaction().commit();
				}
			} else {
				// With no back stack, the forced reset runs for a non-static fragment, or for a
				// static one only when it is the home, status or general data screen.
				if (isCurrentlyVisibleFragmentStatic()) {
					if (isFragmentCurrentlyVisible(HomeFragment.class) || isFragmentCurrentlyVisible(StatusFragment.class) || isFragmentCurrentlyVisible(GenDataFragment.class)) {
						navigationDrawerFragment.selectItemForce(-1);
					}
				} else {
					navigationDrawerFragment.selectItemForce(-1);
				}	
			}
		}
		
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			logger.trace("Menu KeyEvent received, isLongPress: {}, repeatCount: {}", event.isLongPress(), event.getRepeatCount());

			// Only the first, short press toggles the drawer; long presses and repeats go to the
			// default handling.
			if (!event.isLongPress() && event.getRepeatCount() == 0) {
				logger.trace("Menu KeyEvent handled");
				navigationDrawerFragment.toggleDrawer();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean tryToConnect(boolean force){
		// force skips the auto-connect preference; the result is connect()'s, and false is
		// returned when neither applies.
		if (force || Preferences.isAutoConnectEnabled()) {
			return connect();
		}
		return false;		
	}
	
	public void connectionModeChanged() {
		
		// Only re-connect if currently connected
		if((isDeviceConnectionReady() || getConnectionStatusFromService().isConnected()) ){
			isConnectionModeChanged = true;
			disconnect();
		}
	}

	/**
	 * Handles a reconnect process. (Warning: a reconnect may be cancelled; therefore do not rely on the success of it.)
	 * 
	 * @param reconnect	whether to reconnect to the device address stored in the preferences
	 */
	public boolean reconnect(boolean reconnect) {
		// Refused while paused, since reconnecting would restart the UI flow on a hidden activity.
		if(isPaused){
			logger.warn("Tried to reconnect when application is paused");
			return false;
		}

		final String notUsingAddress = null;
		
		// With the mapping null, sendMessage with a receiver returns early and incoming EMS
		// messages are dropped until CONNECTED_DEVICE.
		receiverMapping = null;

		setNavigationActive(false);
		
		// Updaters are discarded so onReady on the new connection starts fresh ones.
		cleanBackground();

		// The UI is moved to DISCONNECTED first unless it is there already.
		if (connectionStatusUi != ConnectionStatus.DISCONNECTED) {
			forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
		}

		if (communicationServiceMessenger != null) {
			Message msg = Message.obtain(null, CommunicationServiceMessages.RECONNECT_DEVICE.getValue());
			
			// Setting the reconnect setting
			msg.arg1 = reconnect ? 1 : 0;
			
			// Setting the address setting: the address of the current connection mode
			msg.obj = reconnect ? getConnectionModeAddress() : notUsingAddress;
	
			try {
				communicationServiceMessenger.send(msg);
			} catch (RemoteException e) {
				logger.error("Failed to send reconnect message");
			}
		}

		// Returns false on every path; the result of the reconnect arrives later as a status
		// update.
		return false;
	}
	
	private String getConnectionModeAddress() {
		// Any mode other than IP or Bluetooth LE, USB included, gets the classic Bluetooth address
		// preference.
		switch (Preferences.getConnectionModeEnum()) {
			case IP:
				return Preferences.getIpAddress();
			case BT_LE:
				return Preferences.getLeDeviceAddress();
			default:
				return Preferences.getDeviceAddress();
		}
	}

	private void startingConnection() {
		// This opens a 10 s window during which ACL disconnects are treated as part of the
		// attempt. A new call removes the pending runnable before posting it again.
		disableReconnectingHandler.removeCallbacks(disableReconnectingRunnable);
		disableReconnectingHandler.postDelayed(disableReconnectingRunnable, 10000);
		isTryingToConnect = true;
	}

	/**
	 * Initializes a connection.
	 */
	private boolean connect() {
		
		// This local shadows the static connectionMode; each connectTo* method sets the static
		// field itself. The result is true only after the attempt failed and a DISCONNECTED status
		// was forwarded; false means the request was sent, queued, deferred to a permission or
		// enable dialog, or not started.
		final ConnectionMode connectionMode = Preferences.getConnectionModeEnum();
		boolean connectionInitialized = false;
		switch(connectionMode){
		
		case BT:
			connectionInitialized = connectToBluetooth();
			break;

			case USB:
				connectionInitialized = connectToUsb();
				break;

		    case IP:
			    connectionInitialized = connectToIp(Preferences.getIpAddress());
			    break;
			    
		    case BT_LE:
			    connectionInitialized = connectToBluetoothLE(Preferences.getLeDeviceAddress());
			    break;

		}

		return connectionInitialized;
	}
	
	private boolean connectToIp(String ip) {
		
		// IP connections are only available with the RD mode preference; otherwise nothing starts
		// and no status is reported.
		if(!Preferences.isRdModeEnabled()){
			return false;
		}
		
		connectionMode = ConnectionMode.IP; // Set the connection mode to IP

		if (ip != null) {
			// The ten second window starts before the request is sent, so ACL disconnects caused
			// by the attempt are ignored.
			startingConnection();

			Message msg = Message.obtain(null, 
					CommunicationServiceMessages.CONNECT_IP_DEVICE.getValue(),
					new ConnectionServiceData(ip, this));

			boolean send = false;
			if (communicationServiceMessenger != null) {
				try {
					communicationServiceMessenger.send(msg);
					send = true;
				} catch (RemoteException e) {
					logger.error("Failed to send start IP connection");
					// A RemoteException returns false at once, without a toast or status change.
					return false;
				}
			} else if (allowQueueing) {
				// Before the first binding the message is kept and sent after INIT_MESSAGE, and
				// false reports the attempt as pending.
				queuedMessage = msg;
				return false;
			}

			// Reached when the service is unbound and queueing is off; the failure is shown and
			// DISCONNECTED forwarded.
			if (!send) {
				Toast.makeText(this, "Could not initialize the IP connection.", Toast.LENGTH_LONG).show();
				forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
				return true;
			}
		} else {
			Toast.makeText(this, "No ip address set", Toast.LENGTH_LONG).show();
			forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
			return true;
		}
		
		return false;
	}
	    
	private boolean connectToBluetooth() {
		
			connectionMode = ConnectionMode.BT; // Set the connection mode to BT

			// Missing Bluetooth permissions are requested; onRequestPermissionsResult retries the
			// classic connect when both are granted.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_PERMISSION_BLUETOOTH);
				return false;
			}

			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A device without a Bluetooth adapter ends the attempt as disconnected.
			if (bluetoothAdapter == null) {
				forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
				return true;
			} else if (!bluetoothAdapter.isEnabled()) {
				// Marked as important so the pause caused by the system dialog keeps the service;
				// onActivityResult continues with REQUEST_ENABLE_BT.
				setImportantIntent(true);
				final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				return false;
			} else if (!Preferences.isDeviceSuccesfullyPaired()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final AlertDialog dialog = builder.setTitle(R.string.dialog_title_no_pair).setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
				})
						.setNeutralButton(R.string.dialog_button_no_pair, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								navigationDrawerFragment.closeDrawer();
								openSettings();
								return;
							}
						})
						.setMessage(R.string.dialog_message_no_pair)
						.setCancelable(true)
						.create();
				dialog.show();
				forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
				return true;
			} else {
				String deviceMacAddress = Preferences.getDeviceAddress();
				if (deviceMacAddress != null) {
					startingConnection();
					Message msg = Message.obtain(null, 
							CommunicationServiceMessages.CONNECT_BT_DEVICE.getValue(),
							new ConnectionServiceData(deviceMacAddress, this));
					
					boolean send = false;
					if(communicationServiceMessenger != null){
						try {
							communicationServiceMessenger.send(msg);
							send = true;
						} catch (RemoteException e) {
							logger.error("Failed to send start BT connection");
						}
						
					} else if(allowQueueing){
						queuedMessage = msg;
						return false;
					}
			
					if(!send){
						Toast.makeText(this, "Could not initialize the BT connection.", Toast.LENGTH_LONG).show();
						// When the UI is already disconnected, no status is forwarded and false is
						// returned.
						if(connectionStatusUi != ConnectionStatus.DISCONNECTED){
							forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
						} else {
							return false;
						}

						return true;
					}
				} else {
					Toast.makeText(this, "No bluetooth device set", Toast.LENGTH_LONG).show();
					forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
					return true;
				}
			}

			return false;

	}

	private boolean connectToBluetoothLE(String address) {
		
			// Bluetooth LE is only available with the RD mode preference, like IP.
			if (!Preferences.isRdModeEnabled()) {
				return false;
			}
		
			connectionMode = ConnectionMode.BT_LE; // Set the connection mode to BT LE
		
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_PERMISSION_BLUETOOTH);
				return false;
			}
		
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    
			if(bluetoothAdapter == null){
				forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
				return true;
			} else if(!bluetoothAdapter.isEnabled()){
				setImportantIntent(true);  
	            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				return false;
			} else {

	            // The address is passed on as given, even when null.
	            Message msg = Message.obtain(null, 
	            		CommunicationServiceMessages.CONNECT_BT_LE_DEVICE.getValue(),
	            		new ConnectionServiceData(address, this));

	            
	            boolean send = false;
	    		if(communicationServiceMessenger != null){
	    			try {
	    				communicationServiceMessenger.send(msg);
	    				send = true;
	    			} catch (RemoteException e) {
	    				logger.error("Failed to send connect BT LE message");
	    			}
	    			
	    		} else if(allowQueueing){
	    			queuedMessage = msg;
	    			return false;
	    		}
	    
	    		if(!send){
	    			Toast.makeText(this, "Could not initialize the BT LE connection.", Toast.LENGTH_LONG).show();
	    			forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
	    			return true;
	    		}
				
			}

			return false;
	}
			
	private boolean connectToUsb() {
		connectionMode = ConnectionMode.USB; // Set the connection mode to USB
		// USB needs the host feature; without it the attempt ends as disconnected with a toast.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			// A device stored by the attach broadcast is reused; otherwise the connected devices
			// are searched.
			if (usbDevice == null) {
				UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
				if (manager != null) {
					// The service asks for the permission when it has none; the permission
					// broadcast informs it, and the DEVICE_PERMISSION_CHANGED handling takes over.
					usbDevice = getUsbDevice(manager);
				}
			}
			
			if (usbDevice != null) {
				startingConnection();
				Message msg = Message.obtain(null, 
						CommunicationServiceMessages.CONNECT_USB_DEVICE.getValue(),
						new ConnectionServiceData(usbDevice, this));
				/// Note: make sure the ConnectionServiceData parcelable in the connectionservicedata constructor is actually a parcelable!!! (Or a crash may happen)
				
				boolean send = false;
				if (communicationServiceMessenger != null) {
					try {
						communicationServiceMessenger.send(msg);
						send = true;
					} catch (RemoteException e) {
						logger.error("Failed to send connect USB device message: " + e.getMessage());
					}
				} else if (allowQueueing) {
					queuedMessage = msg;
					return false;
				}
				
				if(!send){
					Toast.makeText(this, "Could not initialize the USB connection.", Toast.LENGTH_LONG).show();
					forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
					return true;
				}
			} else {
				// No matching USB device ends the attempt as disconnected.
				Toast.makeText(this, "No USB devices found. Please (re)plug the cable.", Toast.LENGTH_LONG).show();
				forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
				return true;
			}
		} else {
			Toast.makeText(this, getString(R.string.usb_host_not_supported), Toast.LENGTH_LONG).show();
			logger.info("System does not support required feature {} @ {};{}",
					PackageManager.FEATURE_USB_HOST, Build.MANUFACTURER, Build.MODEL);
			forwardStatusChange(getEventBus(), ConnectionStatus.DISCONNECTED);
			return true;
		}
		return false;
	}

	private UsbDevice getUsbDevice(UsbManager manager) {
		if (manager != null) {
			if (manager.getDeviceList() != null) {
				if (!manager.getDeviceList().isEmpty()) {
					for (UsbDevice device : manager.getDeviceList().values()) {
						// Returns the first attached device whose vendor and product ids match the
						// fixed values; every other device is ignored, and null is returned when
						// none match.
						if(device.getVendorId() == 6667 && device.getProductId() == 1){ // Additional check to see if the vendor is correct
							return device;
						}
					}
				}
			}
		}
		
		return null;
	}

	private boolean requestUsbPermissionIfNeeded(UsbManager manager, UsbDevice device) {
		// Asks only when a device exists and lacks permission, marking an important intent because
		// the system dialog pauses the activity; the answer arrives as the ACTION_USB_PERMISSION
		// broadcast.
		if (device != null && !manager.hasPermission(device)) {
			setImportantIntent(true);
			manager.requestPermission(device, usbPermissionIntent);
			return true;
		}
		return false;
	}

	/**
	 * Handles a disconnect process. (Warning: a disconnect may fail; having multiple or more complex devices in the system can make the disconnecting take longer time.)
	 */
	private void disconnect() {
		// Updaters stop before the service is asked to disconnect; the DISCONNECTED status comes
		// back from the service later.
		cleanBackground();
		
		if(communicationServiceMessenger != null){
			try {
				Message msg = Message.obtain(null, CommunicationServiceMessages.DISCONNECT_DEVICE.getValue());
				communicationServiceMessenger.send(msg);
			} catch (RemoteException e) {
				logger.error("Failed to send disconnect message");
			}
		}
	}

	/*
	 * Informs the communication service whether the USB device permission was granted
	 */
	private void informDevicePermissionChanged(boolean permitted) {
		if(communicationServiceMessenger != null){
			try {
				Message msg = Message.obtain(null, CommunicationServiceMessages.DEVICE_PERMISSION_CHANGED.getValue());
				// arg1 carries the result: 1 for granted, 0 for denied.
				if(!permitted){
					msg.arg1 = 0;
				} else {
					msg.arg1 = 1;
				}
				communicationServiceMessenger.send(msg);
			} catch (RemoteException e) {
				logger.error("Failed to send permission changed message");
			}
		}
	}
	
	/*
	 * Creates a message
	 */
	public EMSMessage createMessage(String messageIdentifier) {
		
		// Messages are built by the factory registered for the current device identifier; the
		// result is null when there is no identifier, no factory, or the factory throws.
		if(deviceIdentifier == null){
			logger.warn("No device identifier");
			return null;
		}
		
		PropertyMessageFactory messageFactory = TSEMP.getInstance().getPropertyMessageFactoryForDevice(deviceIdentifier);
		if(messageFactory == null){
			logger.warn("No message factory for identifier '" + deviceIdentifier + "'");
			return null;
		}

		try{
			return messageFactory.createMessage(messageIdentifier);
		} catch (Exception e){
			logger.warn("Failed to create message '{}' due exception.", messageIdentifier, e);
			return null;
		}
	}
	
	public boolean testMessage(String messageIdentifier) {
		// True when the current device's factory can build a message with this identifier.
		return createMessage(messageIdentifier) != null;
	}
	
	public EMSMessage createMessage(String messageIdentifier, Map<String, Object> params) {
		
		if (deviceIdentifier == null) {
			logger.warn("No device identifier");
			return null;
		}
		
		PropertyMessageFactory messageFactory = TSEMP.getInstance().getPropertyMessageFactoryForDevice(deviceIdentifier);
		if(messageFactory == null){
			logger.warn("No message factory for identifier '" + deviceIdentifier + "'");
			return null;
		}
		
		try {
			return messageFactory.createMessage(messageIdentifier, params);
		} catch (Exception e) {
			logger.warn("Failed to create message '{}' due exception: {}", messageIdentifier, e.toString());
			return null;
		}
	}
	
	public Map<String, Object> parseMessage(EMSMessage message) {
		// Returns null without an identifier, for a null message, without a factory, or when
		// parsing throws.
		if (deviceIdentifier == null) {
			logger.warn("No device identifier");
			return null;
		}
		
		if (message == null) {
			logger.warn("Trying to parse null message, returning null.");
			return null;
		}

		PropertyMessageFactory messageFactory = TSEMP.getInstance().getPropertyMessageFactoryForDevice(deviceIdentifier);
		if (messageFactory == null) {
			return null;
		}
		
		try {			
			return messageFactory.parseMessage(message);
		} catch (Exception e) {
			logger.warn("Failed to parse message ({}) due exception.", message, e);
			return null;
		}
	}
	
	public void sendMessage(EMSMessage message){
		// -1 passes no specific reply address.
		sendMessage(message, -1);
	}
	
	public void sendMessage(EMSMessage message, int who) {
		// Messages are dropped silently until the service has provided its EMS messenger.
		if( serviceEMSMessenger != null ) {
			serviceEMSMessenger.sendEMSMessage(message, who); // Send message to Communication service
		}
	}
	
	/**
	 * Alternative message sending approach where a receiver can be specified. Unlike previous approach where all messages received were
	 *  forwarded to the active fragment, this approach maps all messages send to the receiver, thereby ignoring all TS-EMP messages not 
	 *  part of the receivers message channels. All gut, also known as data model messages are forwarded to all fragments.
	 * 
	 * @param message	TSEMP message
	 * @param receiver  Message receiver
	 */
	public void sendMessage(EMSMessage message, MessageReceiver receiver) {
		sendMessage(message, receiver, -1); // No specific reply address specified
	}
	
	public void sendMessage(EMSMessage message, MessageReceiver receiver, int who) {
		// Sends are dropped while the mapping is null, from a reconnect until CONNECTED_DEVICE.
		if(receiverMapping == null) return;
		
		 if(message != null){
			 // The mapping is recorded before sending so the reply can be routed to this receiver.
			 receiverMapping.addMapping(message, receiver);
			 sendMessage(message, who);
		 } else {
			 logger.warn("Cannot map null message, skipping send and returning.");
		 }
		
	}
	
	public String getDeviceIdentifier(){
		return deviceIdentifier;
	}
	
	public String getDeviceType(){
		return deviceType;
	}
	
	public String getDeviceName(){
		return deviceName;
	}
	
	/*
	 * Communication Service related Methods
	 */

	private void initCommunicationService() {
			// bindService returns whether the bind succeeded; on false a later call tries again.
			if(!communicationServiceBound){
				communicationServiceBound = bindService(new Intent(MainActivity.this, CommunicationService.class), 
						communicationService, Context.BIND_AUTO_CREATE);
			}
	}
	
	private void closeCommunicationService(){
		if(communicationServiceBound){
			// Unbinding does not call onServiceDisconnected, so the messenger is cleared here as
			// well.
			unbindService(communicationService);
			communicationServiceMessenger = null;
			// Queueing is re-enabled so connect requests made before the next binding are kept.
			allowQueueing = true;

			if (connectionStatusService != ConnectionStatus.DISCONNECTED) {
				connectionStatusService = ConnectionStatus.DISCONNECTED;
			}
			
			// Cleared last, so initCommunicationService will bind again.
			communicationServiceBound = false;
		}
	}

	/*
	 *  Connection status methods
	 */
	public static ConnectionStatus getConnectionStatusFromUI(){
		return connectionStatusUi;
	}
	
	public ConnectionStatus getConnectionStatusFromService(){
		logger.info("Getting connection status: " + connectionStatusService.toString());
		return connectionStatusService;
	}
	
	public boolean isDeviceConnectionReady() {
		// Connected counts only once the device files are read; READY counts on its own. Example:
		// CONNECTED with isConfigRead false gives false, READY gives true.
		return (connectionStatusService.isConnected() && isConfigRead) || connectionStatusService.isReady();
	}
	
	/**
	 * The subscribers run on the main thread and forward to the private handlers;
	 * Helper.registerEvents registers them in onCreate.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DataChangeEvent event) {
		onDataChangeEvent(event);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ConnectionStatus status) {
		onStatusChanged(status);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EMSMessage msg) {
		onMessageReceived(msg);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(RestDriveEventData eventData) {
		onRestDriveEventData(eventData);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DeviceFileDownloadTask task){
		// Only a request for the current device identifier starts a download; others are logged
		// and dropped.
		if(deviceIdentifier.equals(task.getIdentifier())){
			if(downloadFilesTask != null){ // Download is already in progress, ignore the second command
				
				// A running download for the same device makes the request a no-op; any other
				// existing task is cancelled before a new one starts.
				if (downloadFilesTask.isRunning() && downloadFilesTask.getDeviceIdentifier().equals(deviceIdentifier)) {
					logger.warn("download task already running with correct device identifier");
					return;
				}

				downloadFilesTask.cancel(true);
			}
			
			logger.info("Starting device download task for device '{}'", deviceIdentifier);
			downloadFilesTask = new DownloadFilesTask(this, deviceIdentifier);
			downloadFilesTask.execute();
			updateSubTitle(getString(R.string.final_initialization));
		} else {
			logger.error("Device identifiers do not match");
		}
	}
	
	private void onDataChangeEvent(DataChangeEvent event){
		// Only NAME changes are handled.
		switch (event.dataEvent) {
			case NAME:
				try{
					final String name = SessionInfo.getInstance().getTypeName();
					final String value = (String) event.data;
					
					if (name != null && value != null) {
						final String nameString = name.toUpperCase();
						if ((connectionStatusService.isConnected() || connectionStatusService.isReady()) && subTitle != null) {
							// The value replaces the subtitle only while it begins with the
							// upper-cased type name, e.g. "ABC : old" becomes "ABC : new"; all
							// exceptions in this block are swallowed.
							if (subTitle.startsWith(nameString)) {
								updateSubTitle(String.format("%s : %s", nameString, value));
							}
						}
					}
				} catch(Exception ex){}
				
				break;
		}
	}
	
	private void onStatusChanged(ConnectionStatus status) {

		logger.debug("Connection status: {}", status);

		// DEVICE_BUSY leaves the progress bar as it is. Otherwise it is hidden only for NO_DEVICES
		// with no connect, disconnect or attempt in progress, and it always shows while
		// reconnecting.
		if(!ConnectionStatus.DEVICE_BUSY.equals(status)){
			setProgressBarIndeterminateVisibility(!(ConnectionStatus.NO_DEVICES.equals(status) && !status.isConnecting() && !status.isDisconnecting() && !isTryingToConnect) || isTryingToReconnect);
		}

		switch (status) {
			case READY:
				onReady();
				break;

			case LOST_CONNECTION:
				// LOST_CONNECTION cancels an upload, marks the UI disconnected and, unless paused,
				// starts the countdown and a reconnect without an address; it returns before the
				// subtitle update.
				if (Uploader.getInstance(this).isRunning()) {
					logger.info("Cancelling update process due to disconnect");
					Uploader.getInstance(this).cancel();
				}

				MainActivity.connectionStatusUi = ConnectionStatus.DISCONNECTED;
				
				if (!isPaused) {
					updateSubTitle("reconnecting 5");
					isTryingToReconnect = true;
					tryToReconnectTimer.start();
					reconnect(false);
				}
				
				return;
				
			case DISCONNECTED:

				if (Uploader.getInstance(this).isRunning()) {
					logger.info("Cancelling update process due to disconnect");
					Uploader.getInstance(this).cancel();
				}

				if (downloadFilesTask != null) {
					downloadFilesTask.cancel(true);
				}

				// A mode change reconnects with force; when tryToConnect returns true the attempt
				// already ended and its forwarded DISCONNECTED has run this method again.
				if (isConnectionModeChanged) {
					logger.info("Disconnected due to connection mode change -> Starting trying to connect");
					isConnectionModeChanged = false;
					if(tryToConnect(true)){
						return;
					}
				
				} else {
					// During a connect or reconnect attempt, a disconnect retries the connect;
					// otherwise an active UI shows as disconnected.
					if (isTryingToReconnect || isTryingToConnect) {
						logger.info("Disconnected during reconnect -> call connect");

						if(!connect()){ // Stop here while the connection attempt is still in progress
							return;
						}
					} else if (!isPaused) {
						logger.info("Disconnected and reconnection is no longer running -> setting UI to non connected");
						setProgressBarIndeterminateVisibility(false);
						setNavigationActive(false);
					}
				}
				
				break;
				
			case CONNECTED_DEVICE:

				// A successful connect stops the countdown.
				if (isTryingToReconnect) {
					tryToReconnectTimer.cancel();
					isTryingToReconnect = false;
				}

				// A fresh mapping lets sendMessage with a receiver work again after reconnect
				// cleared it.
				receiverMapping = new ReceiverMapping();
				isTryingToConnect = false;
				break;
				
			case DEVICE_ID_CHANGED:
				// A changed device identifier reconnects without an address and skips the rest.
				reconnect(false);
				return;
				
			case DEVICE_BUSY:
				Toast.makeText(this, "Device busy...", Toast.LENGTH_SHORT).show();
				return;
			case NO_PERMISSION:
			// Both statuses end every attempt and then forward DISCONNECTED, which comes back
			// through this method.
			case NO_DEVICES:
				tryToReconnectTimer.cancel();
				isTryingToConnect = false;
				isTryingToReconnect = false;
				if (status.equals(ConnectionStatus.NO_DEVICES)) {
					Toast.makeText(this, "No USB devices found. Please (re)plug the cable.", Toast.LENGTH_LONG).show();
				}
				forwardStatusChange(EventBus.getDefault(), ConnectionStatus.DISCONNECTED);
				return;
            default:
            	break;
		}
		
		if(getSupportActionBar() != null){
			// The subtitle only changes when the status differs. READY shows the device type and
			// name (an unsupported device keeps the text onReady gave it), and every other status
			// shows its own text.
			if(connectionStatusUi != status){
				connectionStatusUi = status;
				
				if(connectionStatusUi != ConnectionStatus.READY){
					updateSubTitle(MainActivity.connectionStatusUi.getStatusText());
				} else if(deviceSupported){
					updateSubTitle(getDeviceSubTitle());
				} 
			}
		}
		
		// The home fragment sees every status that reaches this point, including ones that leave
		// the subtitle unchanged.
		if(homeFragment != null){
			homeFragment.onStateChanged(status);
		}
	}

	private void onMessageReceived(EMSMessage msg) {
		// Each incoming EMS message goes to the receiver mapped to it; nothing is delivered while
		// the mapping is null.
		if(receiverMapping != null){
			receiverMapping.sendToReceiver(msg);
		}
	}
	
	private void onRestDriveEventData(RestDriveEventData eventData) {
		final Fragment fragment = getActiveFragment();

		// A fragment implementing the data-event interface gets the whole event; otherwise a plain
		// listener gets its fields.
		if (fragment instanceof OnRestDriveDataEvent) {
			((OnRestDriveDataEvent) fragment).OnRestDriveEvent(eventData);
		} else if (fragment instanceof OnRestDriveEvent) {
			((OnRestDriveEvent) fragment).OnRestDriveEvent(eventData.operation, eventData.result, eventData.info);
		}

		// Any info text is shown as a toast, whatever fragment is active.
		if(eventData.info != null){
			Toast.makeText(this, eventData.info, Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * Google Rest Drive
	 */
	
	public GoogleRestDrive getGoogleRestDrive() {
		return googleRestDrive;
	}
	
	// Called when a google rest drive API operation is completed
	@Override
	public void OnRestDriveEvent(int operation, boolean result, String info) {
		// Posted on the default bus so the result is handled on the main thread by the
		// RestDriveEventData subscriber.
		RestDriveEventData eventData = new RestDriveEventData(operation, result, info);
		EventBus.getDefault().post(eventData);
	}

	/*
	 * User action methods
	 */

	public void openSettings() {
		// Opens settings through the same path as a drawer selection.
		NavigationItem navigationItem = getNavigationItem(SectionFragment.SETTINGS.name());
		if(navigationItem != null){
			setNavigationItemSelected(navigationItem.ordinal());
		}
	}
	
	public void setScreenStaysOn(boolean set) {
		if (set) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public LocationHelper getLocationHelper() {
		return locationHelper;
	}
	
	private boolean checkImportantTask() {
		// During an upload, exiting needs confirmation: OK calls the platform back handling
		// directly, bypassing this class's override. The method returns false while the dialog is
		// shown and true otherwise.
		if (Uploader.getInstance(this).isRunning()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.selvonix.ace8android.R.string.update_ongoing_title);
			builder.setMessage(com.selvonix.ace8android.R.string.update_ongoing_detail);
			builder.setCancelable(true);
			builder.setPositiveButton(com.selvonix.ace8android.R.string.ok_option, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int arg1) {
					MainActivity.super.onBackPressed();
				}
			});
			builder.setNegativeButton(com.selvonix.ace8android.R.string.cancel_option, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			final AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		}
		
		return true;
	}
	
	private boolean isImportantIntent(){
		return isImportantIntentRunning;
	}
	
	/**
	 * Indicates that some important intent is started; modifies the onResume/onPause of MainActivity.
	 * @param isImportantIntent Important intent running state. Should be set to false after some important intent has finished!
	 */
	public void setImportantIntent(boolean isImportantIntent){
		if (isImportantIntent) {
			logger.debug("Start of important intent ");
		} else {
			logger.debug("End of important intent");
		}

		// Raising the flag while already paused marks it to survive the next onResume.
		if (isImportantIntent && isPaused()) { // Important intent started and Paused state not finished yet but called
			isNeedPersistsImportantState = true;
		}

		this.isImportantIntentRunning = isImportantIntent;
	}
	public boolean isPaused() {
		return isPaused;
	}
	
	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}


	public FlagParser.FlagMap getFlagMap() {
		// Requires onReady to have created the flags updater.
		return flagsUpdater.getFlagMap();
	}
	
	public Map<String,Object> getSysConfig() {
		// Before onReady, or after cleanBackground, an empty map is returned.
		if (sysConfFetcher == null) {
			return new HashMap<String,Object>();
		}
		
		return sysConfFetcher.getSysConf();
	}

	private void onReady() {

		if(deviceSupported){
			// The counter is reset on each READY so both updaters must report again.
			updatersInitialized = 0;
			
			logger.info("Device supported starting config and flag updaters");

			// Existing updaters are kept, for example after a keep-connection-open pause; only
			// missing ones are created and started.
			if(flagsUpdater == null){

				flagsUpdater = new FlagsUpdater(this);
				flagsUpdater.setNotifyInitializedListener(notifyInitializedListener);
				flagsUpdater.start();
			}

			if(sysConfFetcher == null){
				sysConfFetcher = new SysConfFetcher(this);
				sysConfFetcher.setNotifyInitializedListener(notifyInitializedListener);
				sysConfFetcher.start();
			}

		} else {
			// For an unsupported device the navigation stays off, but device id polling still
			// runs, so a change of identifier is reported.
			logger.info("Device not supported");
			
			updateSubTitle("Device not supported, " + deviceName);
			setNavigationActive(false);

			setDeviceIdPolling(true);

			setProgressBarIndeterminateVisibility(false);				
		}
	}
	
	/*
	 * All related info updaters has been initialized and are running
	 */
	private void onUpdatersInitialized() {
		// The subtitle is stored even while paused; the navigation and polling changes wait for a
		// resumed activity.
		updateSubTitle(getDeviceSubTitle());

		if (!isPaused) {
			setNavigationActive(true);

			setDeviceIdPolling(true);

			setProgressBarIndeterminateVisibility(false);
		}
	}

	/*
	 * Enables or disables device identifier polling
	 */
	private void setDeviceIdPolling(boolean set){
		// arg1 1 enables polling and 0 disables it; nothing is sent while unbound.
		if(communicationServiceMessenger != null){
			Message msg = Message.obtain(null, CommunicationServiceMessages.SET_DEVICE_ID_POLLING.getValue());
			if(set){
				msg.arg1 = 1;
			} else {
				msg.arg1 = 0;
			}
			
			try {
				communicationServiceMessenger.send(msg);
			} catch (RemoteException e) {
				logger.warn("Failed to send ID pooling set message");
			}
		}
	}
	
    public PendingIntent getUsbIntent() {
		return usbPermissionIntent;
	}

    /*
     * Convenience 
     * Singleton
     */

    public static final EventBus getEventBus() {
		return mainEventBus;
	}

	@Override
	public void closeFragment(Fragment fragment) {
		// Closing a fragment pops it by its tag, together with everything above it.
		popFragment(fragment);
	}

	public void openHomeMenu() {
		NavigationDrawerFragment navigationDrawerFragment = this.navigationDrawerFragment;
		// Reads the field once into a local, then opens the drawer only if it exists.
		if (navigationDrawerFragment != null) {
			navigationDrawerFragment.openDrawer();
		}
	}

	public void updateSubTitle(String title) {

		// Sets a new title if specified or the current sub title if none was found
		if(title != null){ 
			// The reference comparison only avoids a reassignment; a null title keeps the stored
			// text.
			if(this.subTitle != title){
				this.subTitle = title;
			}
		}

		// While paused the text is only stored; the next call after resuming, such as onResume's
		// updateSubTitle(null), shows it.
		if(!isPaused && this.subTitle != null){ // Only here if we are busy, make sure to set the correct subtitle
			getSupportActionBar().setSubtitle(subTitle);
		}
	}
	
	public void updateSubTitle(int id) {
		updateSubTitle(getString(id));
	}
	
	private String getDeviceSubTitle(){
		final String type = getDeviceType();
		final String name = getDeviceName();
		// A missing name prints as empty text, e.g. type "X" and no name give "X : ".
		return String.format("%s : %s", type, (name == null ? "" : name));
	}

	@Override
	public void onBackPressed(){
		Fragment fragment = getActiveFragment();

		// An open drawer absorbs the back press.
		if (navigationDrawerFragment.isDrawerOpen()) {
			navigationDrawerFragment.closeDrawer();
			return;
		} else { // Exit the app in case we have no other choice
			// The second press within the two second window exits, unless an upload is running and
			// the user cancels.
			if (backPressedTwice) {
				if (checkImportantTask()) {
					super.onBackPressed();
					// The service is unbound after the platform back handling runs.
					closeCommunicationService();
				}

				return;
			}

			// A fragment may exit at once or block the exit, before the two-press rule applies.
			if(fragment != null && fragment instanceof OnBackPressedExtra){
				if (((OnBackPressedExtra)fragment).OnBackPressExit()) {
					super.onBackPressed();
					return;
				} else if (((OnBackPressedExtra)fragment).ExitBlockTask()) {
					return;
				}
			}

			backPressedTwice = true; // Back pressed twice to exit

			Toast toast = Toast.makeText(this, "Click BACK once more to Exit.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			// The window closes two seconds after the first press.
			backPressedTwiceHandler.postDelayed(backPressedTwiceRunnable, 2000);
		}
	}

	public void setHomeFragment(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	public void removeHomeFragment() {
		this.homeFragment = null;
	}

	/*
	 * Initialization files all loaded and parsed for TS-EMP usage
	 * Note this is usually only called once while the application is active!
	 */
	public void deviceFilesDownloadComplete(int result){
		// deviceSupported follows whether the files were read, while isConfigRead is set either
		// way, so a connected device counts as ready in isDeviceConnectionReady even when
		// unsupported.
		final boolean filesParsed = DownloadFilesTask.FILES_READ.equals(result);

		deviceSupported = filesParsed;
		logger.info("Device files download completed. Device support {}", filesParsed);
		
		// Set the config read status and inform the communication service that the UI has received the config
		
		isConfigRead = true;
		
		// The service is told the UI has its configuration.
		if(communicationServiceMessenger != null){
			try {
				communicationServiceMessenger.send(Message.obtain(null, 
						CommunicationServiceMessages.INFORM_DEVICE_CONFIGURATION_FILES_LOADED.getValue()));
			} catch (RemoteException e) {
				logger.error("Failed to send files loaded result");
			}
		} else {
			logger.error("Could not inform service about the configuration file loading finished");
		}
	}
	
	private void startFileLoading(String dmi){
		// The event goes to whichever bus this activity is registered on, or the handler is called
		// directly when it is on neither.
		if(Helper.isEventsRegistered(mainEventBus, this)){
			mainEventBus.post(new DeviceFileDownloadTask(dmi));
		} else if(Helper.isEventsRegistered(EventBus.getDefault(), this)){
			EventBus.getDefault().post(new DeviceFileDownloadTask(dmi));
		} else {
			onEventMainThread(new DeviceFileDownloadTask(dmi));
		}
	}
	
	/*
	 * Post if no activity exists to pick up the event
	 */
	private void forwardStatusChange(EventBus bus, ConnectionStatus status){
		// When this activity is registered the status goes through the bus, reaching
		// onStatusChanged on the main thread.
		if(Helper.isEventsRegistered(bus, this)){
			bus.post(status);
		} else {
			// meaning we do no longer have an active activity and so no event handler
			onStatusChanged(status); 
		}
	}

	/*
	 * Initialize a new TS-EMP messenger between the app and the communication service
	 */
	private void initEMSMessenger(){
		try {
			// Called only from onServiceConnected, right after the messenger is created, so it is
			// non-null here.
			communicationServiceMessenger.send(Message.obtain(null, CommunicationServiceMessages.SET_TSEMP_MESSENGER.getValue(), appTSEMPMessenger));
		} catch (RemoteException e) {
			logger.error("Failed to init EMS messenger!", e);
		}
	}
	
	private void initConnectionAfterInitialization(){
		// Restart background data updates if they where enabled
		if(Preferences.isKeepConnectionOpenEnabled() && (connectionStatusService.isConnected() || connectionStatusService.isReady())){
			restartBackgroundUpdates();
		} else {
			tryToConnect(false); // Try to connect while the app is starting if possible
		}
	}

	public void stopBackgroundUpdates(){
		
		// Updaters are stopped but kept, so restartBackgroundUpdates can resume them;
		// cleanBackground discards them instead.
		if(flagsUpdater != null){
			flagsUpdater.stop();
		}
		
		if(sysConfFetcher != null){ // Stop the system configuration updater
			sysConfFetcher.stop();
		}
		
		setDeviceIdPolling(false);
	}

	public void restartBackgroundUpdates() {
		
		// Only updaters that exist are restarted; polling is enabled in any case.
		if (flagsUpdater != null) {
			flagsUpdater.restart();
		}

		if (sysConfFetcher != null) { // Restart the system configuration
			// updater
			sysConfFetcher.restart();
		}

		setDeviceIdPolling(true);
	}
	
	/**
	 * Event carrying a device identifier; posting it asks the download subscriber to load that
	 * device's configuration files.
	 */
	class DeviceFileDownloadTask{
		public final String identifier;
		
		DeviceFileDownloadTask(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}
	}
}
