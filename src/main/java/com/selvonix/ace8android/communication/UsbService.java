/*
 * Connects to a USB device chosen by name from UsbManager's device list, through a
 * SelvonixCdcAcmSerialDriver port. connect looks up the device and either starts at once when
 * permission is already held or asks for it through MainActivity; the answer comes back through
 * permissionGranted, which calls beginConnecting. beginConnecting starts a UsbConnectThread that
 * opens the device, configures the serial port and calls connected, which wraps the port in stream
 * adapters for the BasicConnectionService base class. Status changes are posted on the default
 * EventBus as in the other services, and connect needs the MainActivity given to the one-argument
 * constructor.
 */
package com.selvonix.ace8android.communication;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.selvonix.ace8android.Log;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.communication.drivers.SelvonixCdcAcmSerialDriver;
import com.selvonix.ace8android.communication.drivers.UsbSerialPort;
import com.selvonix.tsemp.TSEMPInStream;
import com.selvonix.tsemp.TSEMPOutStream;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbService extends BasicConnectionService{
	
	/**
	 * Leaves mainActivity null, which connect uses to reach the UsbManager.
	 */
	public UsbService()
	{
		
	}
	
	private static String TAG = UsbService.class.getName();
	private UsbManager manager;
	private UsbDevice device;
	private UsbSerialPort usbSerialPort;
	private MainActivity mainActivity;
	/**
	 * Set by connect from hasPermission or by the permissionGranted callback; beginConnecting
	 * reads it to choose between NO_PERMISSION and starting the connect thread.
	 */
	private boolean permissionGranted = false;
	
	public UsbService(MainActivity ma)
	{
		mainActivity = ma;
	}
	
	/**
	 * Called with the user's answer to the permission request; beginConnecting runs either way, so
	 * a refusal posts NO_PERMISSION.
	 */
	public void permissionGranted(boolean granted)
	{
		permissionGranted = granted;
		beginConnecting();
	}
	
	/**
     * Initiate a connection to a remote device.
     * @param name The device name
     */
	@Override
	public synchronized void connect(String name) {
		// getDeviceList is keyed by device name, so the name must match a key exactly; when
		// nothing matches, NO_DEVICES is posted and no connect thread is started.
		manager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		if(deviceList != null)
		{
			if(deviceList.get(name) != null)
				device = deviceList.get(name);
			else
			{
				mConnectionStatus = ConnectionStatus.NO_DEVICES;
				EventBus.getDefault().post(ConnectionStatus.NO_DEVICES);
				return;
			}
		} else {
			mConnectionStatus = ConnectionStatus.NO_DEVICES;
			EventBus.getDefault().post(ConnectionStatus.NO_DEVICES);
			return;
		}
		
		// With permission already held the connection starts at once; otherwise the request is
		// sent with MainActivity's intent and the answer arrives later through permissionGranted.
		permissionGranted = manager.hasPermission(device);	
		if(permissionGranted)
		{
			beginConnecting();
		}
		else
		{
			// The activity is flagged through setImportantIntent(true) before the permission
			// request is sent.
			mainActivity.setImportantIntent(true);
			manager.requestPermission(device, mainActivity.getUsbIntent());
		}
	}
	
	/**
	 * Relies on device and manager having been set by connect; calling it first leaves both null
	 * for the connect thread.
	 */
	public synchronized void beginConnecting()
	{
		if(!permissionGranted)
		{
			mConnectionStatus = ConnectionStatus.NO_PERMISSION;
			EventBus.getDefault().post(ConnectionStatus.NO_PERMISSION);
		}
		else
		{
			mConnectionStatus = ConnectionStatus.CONNECTING_TARGET;
			EventBus.getDefault().post(ConnectionStatus.CONNECTING_TARGET);
			
			if(mHandler == null)
				mHandler = new Handler();
	
			// Start the thread to connect with the given device
			try {
				// The thread only keeps the device and manager; opening the device happens in its
				// run.
				mConnectThread = new UsbConnectThread(device, manager);
				mConnectThread.start();
			} catch (IOException ex) {
				Log.d(TAG, "Connecting to USB device failed.");
				disconnect();
				return;
			}
		}
	}
	
	
	/**
     * Start a USB connection
     * @param port Serial port used for sending and receiving data
     */
	protected synchronized void connected(UsbSerialPort port) {
		// Called from UsbConnectThread.run on the worker thread, which has already cleared
		// mConnectThread, so the cancel below only stops a thread started in the meantime.
		Log.d(TAG, "connected");
		
		// Cancel any thread currently running a connection
		if (mConnectThread != null) 
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		// get streams
		TSEMPInStream inputStream = null;
		TSEMPOutStream outputStream = null;
		
		// Both adapters share the same serial port for reading and writing.
		inputStream = new USBInStream(port);
		outputStream = new USBOutStream(port);
		
		usbSerialPort = port;
		// Passes true, as the Bluetooth service does; the UDP service passes false.
		connected(inputStream, outputStream, true);
	}
	
	/**
     * Disconnect the connection.
     */
	@Override
	public synchronized void disconnect() {
		super.disconnect();
		Log.d(TAG, "disconnecting");
		// Same teardown order as the other services: stop the connect thread, disconnect the TSEMP
		// device, close the serial port, then post DISCONNECTED.
		Runnable disconnectRunnable = new Runnable() {		
			@Override
			public void run() {

				if (mConnectThread != null) 
				{			
					// cancel posts DISCONNECTED itself, so listeners can receive DISCONNECTED
					// twice for one disconnect.
					mConnectThread.cancel();
					mConnectThread = null;
				}
				
				if(mTsempDevice != null)
				{
					mTsempDevice.disconnect();
				}
				
				if(usbSerialPort != null)
				{
					usbSerialPort.close();
				}
				
				mConnectionStatus = ConnectionStatus.DISCONNECTED;
				EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
			} 
		};
		// Posted on the calling thread before the background work is queued, so DISCONNECTING
		// always arrives before DISCONNECTED.
		mConnectionStatus = ConnectionStatus.DISCONNECTING;
		EventBus.getDefault().post(ConnectionStatus.DISCONNECTING);
		
		ExecutorService exeServ = Executors.newSingleThreadExecutor();
		exeServ.execute(disconnectRunnable);
		exeServ.shutdown();
	}
	
	/**
     * Disconnect the current connection and connect to other device
     * @param toNewDevice whether the given name replaces the current one
     * @param name String containing new name
     */
	@Override
	public synchronized void reconnect(boolean toNewDevice, String name) {		
		setIdPooling(false);
		// When false, mCurrentAddress keeps its previous value.
		if(toNewDevice)
		{
			mCurrentAddress = name;
		}
		// onPreExecute posts DISCONNECTING on the UI thread, doInBackground tears down on a
		// worker, and onPostExecute calls startReconnecting only after the port is closed.
		AsyncTask<Void, Integer, Integer> asyncDisconnectTask = new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				if (mConnectThread != null) 
				{			
					mConnectThread.cancel();
					mConnectThread = null;
				}
				
				if(mTsempDevice != null)
				{
					mTsempDevice.disconnect();
				}
				
				if(usbSerialPort != null)
				{
					usbSerialPort.close();
				}
				
				mConnectionStatus = ConnectionStatus.DISCONNECTED;
				EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				startReconnecting();
			}

			@Override
			protected void onPreExecute() {
				mConnectionStatus = ConnectionStatus.DISCONNECTING;
				EventBus.getDefault().post(ConnectionStatus.DISCONNECTING);
			}
			
		};
		asyncDisconnectTask.execute();
	}
	
	
	@Override
	public String getStatusString(ConnectionStatus connectionStatus) {
		// Cuts the base string at the first "target" and appends "USB"; for example "Connecting
		// target" becomes "Connecting USB". Strings without "target" are returned unchanged.
		String strStatus = super.getStatusString(connectionStatus);
		if(strStatus.indexOf("target")  != -1)
		{
			strStatus = strStatus.substring(0, strStatus.indexOf("target"));
			strStatus += "USB";
		}
		
		return strStatus;
	}
	
	
	// USB output stream
		private class USBOutStream implements TSEMPOutStream
		{
			final UsbSerialPort port;
			
			public USBOutStream(UsbSerialPort usbPort)
			{
				port = usbPort;
			}

			@Override
			public void write(byte[] buffer) throws IOException{
				if(port == null)
					throw new IOException("USBInStream: Connection does not exist.");
				port.write(buffer, 50);
			}
		}
		
		// USB Input stream
		private class USBInStream implements TSEMPInStream
		{
			final UsbSerialPort port;
			
			public USBInStream(UsbSerialPort endpoint)
			{
				port = endpoint;
			}
			
			@Override
			public int read(byte[] buffer) throws IOException {
				int bytes = 0;
				if(port == null)
					throw new IOException("USBInStream: Connection does not exist.");
				
				bytes = port.read(buffer, 50);
				return bytes;
			}		
		}

	/**
	 * This thread runs while attempting to make an outgoing connection with a device. It runs
	 * straight through; the connection either succeeds or fails.
	 */
	private class UsbConnectThread extends ConnectThread {
		/**
		 * device and manager come from connect; serialPort stays null until run has taken it from
		 * the driver.
		 */
		private final UsbDevice device;
		private UsbSerialPort serialPort;
        private final UsbManager manager;

        public UsbConnectThread(UsbDevice device, UsbManager manager) throws IOException {     	
        	this.device = device;
        	this.manager = manager;
        }

		@Override
		public void run() 
		{
            Log.d(TAG, "BEGIN ConnectThread");
            setName("ConnectThread");

            // connect
            try {
                // connect
            	UsbDeviceConnection connection = manager.openDevice(device);
            	SelvonixCdcAcmSerialDriver driver = new SelvonixCdcAcmSerialDriver(device);
            	
                serialPort = (UsbSerialPort) driver.getPort();
                serialPort.open(connection);
                // 460800 baud, 8 data bits, 1 stop bit, no parity
                serialPort.setParameters(460800, 8, 1, 0);
            } 
            catch (Exception e) {
                // close the port
                if(serialPort != null)
                	serialPort.close();

                connectionFailed();
                return;
            }
            
            // reset the ConnectThread because we're done
            synchronized (UsbService.this) {
                // Cleared under the service lock before connected runs, so connected does not
                // cancel this thread and close the port that has just been configured.
                mConnectThread = null;
            }
            
            // start connected
            connected(serialPort);
        }
    
        /**
         * Only reports the failure; no retry is made here.
         */
        private void connectionFailed() {
        	Log.d(TAG, "Connecting to USB port failed");
        	mConnectionStatus = ConnectionStatus.DISCONNECTED;
        	EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
        }

        @Override
        public void cancel() 
        {
        	// serialPort is still null if run has not reached the driver yet; DISCONNECTED is
        	// posted either way.
        	if(serialPort != null)
        		serialPort.close();

        	mConnectionStatus = ConnectionStatus.DISCONNECTED;
        	EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
        }
    }
}
