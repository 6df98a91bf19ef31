/*
 * Manages an RFCOMM connection to one Bluetooth device for the BasicConnectionService base class.
 * connect validates the address, then a BTConnectThread opens the socket off the calling thread;
 * on success it calls connected, which wraps the socket's streams and hands them to the base
 * class. Every state change is written to mConnectionStatus and posted on the default EventBus:
 * CONNECTING_TARGET while connecting, then DISCONNECTING and DISCONNECTED. disconnect and
 * reconnect tear down the connect thread, the TSEMP device and the socket in the background;
 * reconnect then calls startReconnecting. mConnectThread is shared with the worker thread, which
 * clears it under the service's lock.
 */
package com.selvonix.ace8android.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;

import com.selvonix.ace8android.Log;
import com.selvonix.tsemp.TSEMPInStream;
import com.selvonix.tsemp.TSEMPOutStream;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothService extends BasicConnectionService{	
	
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord; the remote device must
	 * publish a record with this UUID or the connect in BTConnectThread fails.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private final BluetoothAdapter mAdapter;
	/**
	 * Set only after a successful connect; the disconnect paths close it whenever it is non-null.
	 */
	private BluetoothSocket mSocket; // BluetoothSocket opened if connection has succeeded
		
	private final Runnable mDisconnectRunnable = new Runnable() {		
		@Override
		public void run() {
			disconnect();
		}
	};
	
	public BluetoothService() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
     * Initiate a connection to a remote device.
     * @param address The bluetooth address of the device to connect
     */
	@Override
	public synchronized void connect(String address) {
		// Stored before the address is validated, so mCurrentAddress holds the last requested
		// address even when that address is rejected below.
		mCurrentAddress = address;
		mConnectionStatus = ConnectionStatus.CONNECTING_TARGET;
		EventBus.getDefault().post(ConnectionStatus.CONNECTING_TARGET);
		
		// create device
		BluetoothDevice device = null;
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address string,
			// which ends the attempt through disconnect.
			device = mAdapter.getRemoteDevice(address);
			Log.d("ACEReader", "connect to: " + device);
		} 
		catch(IllegalArgumentException ex)
		{
			Log.d("ACEReader", "Invalid bluetooth address: " + address);
			// disconnect posts DISCONNECTING and then DISCONNECTED, so listeners that saw
			// CONNECTING_TARGET also see the attempt end.
			disconnect();
			return;
		}
		
		// Handler() binds to the Looper of the calling thread, so the first connect must run on a
		// thread that has one.
		if(mHandler == null)
			mHandler = new Handler();

		// Start the thread to connect with the given device
		try {
			// The constructor creates the socket and may throw; start runs the blocking connect on
			// the new thread, so this method returns at once.
			mConnectThread = new BTConnectThread(device);
			mConnectThread.start();
		} catch (IOException ex) {
			Log.d("ACEReader", "Connecting device on address: " + address + " failed.");
			disconnect();
		}
	}
	
	/**
     * Start a BT connection to a remote device.
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
	protected synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Called from BTConnectThread.run on the worker thread; holding the service lock keeps it
		// from interleaving with connect, disconnect and reconnect.
		Log.d("ACEReader", "connected");
		
		// Cancel any thread currently running a connection
		if (mConnectThread != null) 
		{
			// run clears mConnectThread before calling here, so this only stops a connect thread
			// started in the meantime, leaving this socket as the one in use.
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		// get streams
		TSEMPInStream inputStream = null;
		TSEMPOutStream outputStream = null;
		try {
			inputStream = new BluetoothInputStream(socket.getInputStream());
			outputStream = new BluetoothOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSocket = socket;
		// Hands the wrapped streams to the base class; the Bluetooth and USB services pass true
		// here, the UDP service passes false.
		connected(inputStream, outputStream, true);
	}
	
	/**
     * Disconnect the connection to the remote device.
     */
	@Override
	public synchronized void disconnect() {
		// The base class's disconnect runs first, synchronously, before any status is changed
		// here.
		super.disconnect();
		Log.d("ACEReader", "disconnecting");
		final ConnectThread connectThread = mConnectThread;
		mConnectThread = null;
		// Teardown order: stop the connect thread, disconnect the TSEMP device, close the socket,
		// and only then post DISCONNECTED, so listeners see it after everything is closed.
		Runnable disconnectRunnable = new Runnable() {		
			@Override
			public void run() {
				if (connectThread != null) 
				{			
					// cancel posts DISCONNECTED itself, so listeners can receive DISCONNECTED
					// twice for one disconnect.
					connectThread.cancel();
				}
				
				if(mTsempDevice != null)
				{
					mTsempDevice.disconnect();
				}
				
				if(mSocket != null)
				{
					try {
						mSocket.close();
					} catch (IOException e) {				
						e.printStackTrace();
					}
				}
				
				mConnectionStatus = ConnectionStatus.DISCONNECTED;
				EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
			} 
		};
        
		// Posted on the calling thread before the background work is queued, so DISCONNECTING
		// always arrives before the runnable's DISCONNECTED.
		mConnectionStatus = ConnectionStatus.DISCONNECTING;
		EventBus.getDefault().post(ConnectionStatus.DISCONNECTING);
		// Each call creates its own single-thread executor, so the caller never blocks on closing
		// the socket while it holds the service lock.
		ExecutorService exeServ = Executors.newSingleThreadExecutor();
		exeServ.execute(disconnectRunnable);
		exeServ.shutdown();
	}
	
	/**
     * Disconnect the current connection and connect to other address
     * @param toNewAddress whether the given address replaces the current one
     * @param deviceAddress String containing new address
     */
	@Override
	public synchronized void reconnect(boolean toNewAddress, String deviceAddress) {		
		setIdPooling(false);
		// When false, mCurrentAddress keeps its previous value.
		if(toNewAddress)
		{
			mCurrentAddress = deviceAddress;
		}
		final ConnectThread connectThread = mConnectThread;
		mConnectThread = null;
		final BluetoothSocket socket = mSocket;
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
		// startReconnecting is called only after the teardown has finished; the returned 1 is not
		// used.
		AsyncTask<Void, Integer, Integer> asyncDisconnectTask = new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				if (connectThread != null) 
				{			
					connectThread.cancel();
				}
				
				if(mTsempDevice != null)
				{
					mTsempDevice.disconnect();
				}
				
				if(socket != null)
				{
					try {
						socket.close();
					} catch (IOException e) {				
						e.printStackTrace();
					}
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
		String strStatus = super.getStatusString(connectionStatus);
		if(strStatus.indexOf("target")  != -1)
		{
			strStatus = strStatus.substring(0, strStatus.indexOf("target"));
			strStatus += "bluetooth";
		}
		
		return strStatus;
	}
	
	
	/**
	 * This thread runs while attempting to make an outgoing connection with a device. It runs
	 * straight through; the connection either succeeds or fails.
	 */
	private class BTConnectThread extends ConnectThread {
		/**
		 * Created in the constructor and closed either by run when connecting fails or by cancel.
		 */
		private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * Runs on the caller's thread; the IOException is logged and rethrown so connect can call
         * disconnect.
         */
        public BTConnectThread(BluetoothDevice device) throws IOException {
        	
        	mmDevice = device;
	        BluetoothSocket tmp = null;
            
            try 
            {
    	        tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } 
            catch (IOException e) 
            {
                Log.e("ACEReader", "Socket create() failed", e);
                throw e;
            }
            Log.d("ACEReader", "Socket created: " + tmp);
			mmSocket = tmp;
        }

		@Override
		public void run() 
		{
            Log.d("ACEReader", "BEGIN ConnectThread");
            setName("ConnectThread");

            // prevent discovery to speed up the connecting
            mAdapter.cancelDiscovery();

            // connect
            try {
                // connect
                mmSocket.connect();
            } 
            catch (IOException e) {
                // close the socket
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e("ACEReader", "unable to close() socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }
            
            // reset the ConnectThread because we're done
            synchronized (BluetoothService.this) {
                // Cleared under the same lock connect and disconnect hold, and before connected
                // runs, so connected does not cancel this thread and close the socket that has
                // just connected.
                mConnectThread = null;
            }
            
            // start connected
            connected(mmSocket, mmDevice);
        }
    
        /**
         * Only reports the failure; no retry is made here.
         */
        private void connectionFailed() {
        	Log.d("ACEReader", "Connecting to socket failed");
        	mConnectionStatus = ConnectionStatus.DISCONNECTED;
        	EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
        }

        /**
         * Closing the socket aborts a blocking connect in run; the finally block posts
         * DISCONNECTED even when close throws.
         */
        @Override
        public void cancel() 
        {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e("ACEReader", "close() of connect socket failed", e);
            } finally
            {
            	mConnectionStatus = ConnectionStatus.DISCONNECTED;
            	EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
            }
        }
    }
}
