/*
 * Connects to a device over UDP. connect resolves the host name or IP address, then an
 * IPConnectThread binds a DatagramSocket to a free local port and connects it to port 2500 of that
 * host. On success, connected wraps the socket in UDP stream adapters and hands them to the
 * BasicConnectionService base class. Status changes are stored in mConnectionStatus and posted on
 * the default EventBus, just as in the Bluetooth and USB services. disconnect and reconnect close
 * the connect thread, the TSEMP device and the socket in the background, and reconnect then calls
 * startReconnecting.
 */
package com.selvonix.ace8android.communication;

import android.os.AsyncTask;
import android.os.Handler;

import com.selvonix.ace8android.Log;
import com.selvonix.tsemp.TSEMPInStream;
import com.selvonix.tsemp.TSEMPOutStream;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IPService extends BasicConnectionService{
	
	/**
	 * Set in connected once the socket is connected; closed by both disconnect paths.
	 */
	protected DatagramSocket mSocket;
		
	public IPService() {
		
	}
	
	/**
     * Initiate a connection to a remote device.
     * @param address The IP address or host name of the device to connect
     */
	@Override
	public synchronized void connect(String address) {
		// Unlike the Bluetooth service, mCurrentAddress changes only after the name resolves, so
		// an invalid address leaves the previous one in place.
		mConnectionStatus = ConnectionStatus.CONNECTING_TARGET;
		EventBus.getDefault().post(ConnectionStatus.CONNECTING_TARGET);
		
		// create device
		InetAddress device = null;
		try {
			// getByName accepts a host name or a literal address and may block on a DNS lookup;
			// any exception at all counts as an invalid address.
			device = InetAddress.getByName(address);
			mCurrentAddress = address;
			
		} 
		catch(Exception ex)
		{
			Log.d("ACEReader", "Invalid IP address: " + address);
			disconnect();
			return;
		}
		
		if(mHandler == null)
			mHandler = new Handler();

		// Start the thread to connect with the given device
		try {
			// 2500 is the remote UDP port; the local port is picked by getFreePort inside the
			// constructor, which throws if the socket cannot be bound.
			mConnectThread = new IPConnectThread(device, 2500);
			mConnectThread.start();
		} catch (IOException ex) {
			Log.d("ACEReader", "Connecting device on address: " + address + " failed.");
			disconnect();
		}
	}
	
	/**
     * Disconnect the connection to the remote device.
     */
	@Override
	public synchronized void disconnect() {
		super.disconnect();
		Log.d("ACEReader", "disconnecting");
		Runnable disconnectRunnable = new Runnable() {		
			@Override
			public void run() {
				// Same teardown order as the Bluetooth service; DatagramSocket.close throws no
				// checked exception, so no try block is needed.
				if (mConnectThread != null) 
				{			
					mConnectThread.cancel();
					mConnectThread = null;
				}
				
				if(mTsempDevice != null)
				{
					mTsempDevice.disconnect();
				}
				
				if(mSocket != null)
				{
					mSocket.close();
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
     * Disconnect the current connection and connect to other address
     * @param toNewAddress whether the given address replaces the current one
     * @param deviceAddress String containing new address
     */
	@Override
	public synchronized void reconnect(boolean toNewAddress, String deviceAddress) {		
		// setIdPooling(false) is called before any teardown starts.
		setIdPooling(false);
		if(toNewAddress)
		{
			mCurrentAddress = deviceAddress;
		}
		// onPreExecute posts DISCONNECTING on the UI thread, doInBackground tears down on a
		// worker, and onPostExecute calls startReconnecting only after the socket is closed.
		AsyncTask<Void, Integer, Integer> asyncDisconnectTask = new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				if (mConnectThread != null) {			
					mConnectThread.cancel();
					mConnectThread = null;
				}
				
				if(mTsempDevice != null)
				{
					mTsempDevice.disconnect();
				}
				
				if(mSocket != null)
				{
					mSocket.close();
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
		// Cuts the base string at the first "target" and appends "IP"; for example "Connecting
		// target" becomes "Connecting IP". Strings without "target" are returned unchanged.
		if(strStatus.indexOf("target")  != -1)
		{
			strStatus = strStatus.substring(0, strStatus.indexOf("target"));
			strStatus += "IP";
		}
		
		return strStatus;
	}
	
	/**
     * Start a UDP connection to a remote device.
     * @param socket The DatagramSocket on which the connection was made
     */
	protected synchronized void connected(DatagramSocket socket) {
		Log.d("ACEReader", "connected");
		
		// Cancel any thread currently running a connection
		if (mConnectThread != null) 
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		// get streams
		TSEMPInStream inputStream = null;
		TSEMPOutStream outputStream = null;
		
		// Both adapters share the one connected socket, so reads and writes always go to and come
		// from the connected host and port.
		inputStream = new UPDInStream(socket);
		outputStream = new UDPOutStream(socket);
		
		mSocket = socket;
		// Passes false where the Bluetooth and USB services pass true.
		connected(inputStream, outputStream, false);
	}
	
	/*
	 * Method to find a free local port.
	 */
	private int getFreePort() {
		int localPort = -1;
		ServerSocket s = null;
		try {
			s = new ServerSocket(0);
		} 
		catch (IOException ignored) 
		{
			
		} 
		finally 
		{
			if (s != null) {
				try {
					// The port is read before close.
					localPort = s.getLocalPort();
					s.close();
				} catch (IOException ignored) { ; }
			}
		}

		return localPort;
	}
	
	
	// UDP output stream
	private class UDPOutStream implements TSEMPOutStream
	{
		final DatagramSocket datagramSocket;
		
		public UDPOutStream(DatagramSocket s)
		{
			datagramSocket = s;
		}

		@Override
		public void write(byte[] buffer) {
			try {
				DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
				datagramSocket.send(datagramPacket);
			} catch (IOException e) {
			}
		}
	}
	
	// UDP Input stream
	private class UPDInStream implements TSEMPInStream
	{
		final DatagramSocket datagramSocket;
		
		public UPDInStream(DatagramSocket s)
		{
			datagramSocket = s;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			int bytes = 0;
			try
			{
				DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
				datagramSocket.receive(packet);
				ByteArrayInputStream bis = new ByteArrayInputStream(packet.getData()); 
				bytes = bis.read(buffer, 0, packet.getLength());
			}
			catch (IOException e)
			{
				// socket errors are passed on, other read errors are ignored
				if(e instanceof SocketException)
				{
					// SocketException, which receive throws when the socket is closed, is passed
					// on so the reader can stop; any other IOException returns 0.
					throw e;
				}
			}
			return bytes;
		}
		
	}
	
	
	/**
	 * This thread runs while attempting to make an outgoing connection with a device. It runs
	 * straight through; the connection either succeeds or fails.
	 */
	private class IPConnectThread extends ConnectThread {
		/**
		 * Bound to the free local port in the constructor and closed by run on failure or by
		 * cancel.
		 */
		private DatagramSocket mmSocket;
        private final InetAddress mInetAddress;
        private final int mPort;

        public IPConnectThread(InetAddress device, int port) throws IOException {
        	
        	mInetAddress = device;
        	mPort = port;
	        DatagramSocket tmp = null;
            
            tmp = new DatagramSocket(getFreePort());
            
            mmSocket = tmp;
            Log.d("ACEReader", "Socket created: " + tmp);
        }

		@Override
		public void run() 
		{
            Log.d("ACEReader", "BEGIN ConnectThread");
            setName("ConnectThread");

            // connect
            try {
                // connect
                mmSocket.connect(mInetAddress, mPort);
                if(!mmSocket.isConnected())
                {
                	throw new IOException("Connection error");
                }
            } 
            catch (Exception e) {
                // close the socket
                if(mmSocket != null)
                	mmSocket.close();

                connectionFailed();
                return;
            }
            
            // reset the ConnectThread because we're done
            synchronized (IPService.this) {
                // Cleared under the service lock before connected runs, so connected does not
                // cancel this thread and close the socket that has just connected.
                mConnectThread = null;
            }
            
            // start connected
            connected(mmSocket);
        }
    
        /**
         * Only reports the failure; no retry is made here.
         */
        private void connectionFailed() {
        	Log.d("ACEReader", "Connecting to socket failed");
        	mConnectionStatus = ConnectionStatus.DISCONNECTED;
        	EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
        }

        @Override
        public void cancel() 
        {
            // Closing the socket also makes any blocking receive on it throw SocketException.
            mmSocket.close();
            mConnectionStatus = ConnectionStatus.DISCONNECTED;
            EventBus.getDefault().post(ConnectionStatus.DISCONNECTED);
        }
    }
}
