/*
 * Opens and tears down outgoing Bluetooth RFCOMM connections on top of the shared state kept by
 * BasicConnectionService. connect() resolves the address, stops discovery and starts a
 * BTConnectThread; that thread's blocking socket connect either hands the socket back through
 * connected() or reports failure. The connection thread and status are changed inside synchronized
 * methods or blocks on the service, so a stale thread can see that it has been replaced and stay
 * quiet. disconnect() tears down in order: pending attempt, TSEMP device, socket, then posts
 * DISCONNECTED. reconnect() runs that teardown on an AsyncTask and then asks the base class to
 * start reconnecting.
 */
package com.selvonix.ace8android.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import com.selvonix.ace8android.communication.BasicConnectionService;
import com.selvonix.ace8android.communication.ConnectionListener;
import com.selvonix.ace8android.communication.ConnectionStatus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothService extends BasicConnectionService {

    private static final Logger logger = LoggerFactory.getLogger(BluetoothService.class);
    /**
     * Every connection attempt opens its RFCOMM socket against this same service record UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Socket of the last successful connection, set only in connected() and kept so disconnect()
     * can close it.
     */
    private BluetoothSocket mSocket;
    private final BluetoothAdapter mAdapter;

    public BluetoothService(ConnectionListener comDeviceControlListener)
    {
        // A null listener is simply not registered, leaving the service as if built with the
        // no-argument constructor.
        if(comDeviceControlListener != null)
            setListenerOnly(comDeviceControlListener);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothService()
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public synchronized void connect(String address)
    {
        // A live attempt to the same address is left running. One to a different address is
        // cancelled, which may post DISCONNECTED just before the CONNECTING_TARGET change below.
        if (connectThread != null && connectThread.isAlive())
        {
            if (currentAddress != null && currentAddress.equals(address))
            {
                logger.info("Connection already being made to the device");
                return;
            }

            logger.warn("Connection currently being made to different device, canceling it");
            connectThread.cancel();
        }
        // The address is recorded before it is validated, so even a rejected address is what the
        // duplicate check above compares against next time.
        currentAddress = address;
        connectionStatus = ConnectionStatus.CONNECTING_TARGET;
        postConnectionChange(ConnectionStatus.CONNECTING_TARGET);
        logger.debug("connection starting to address {}", address);

        // Get the BluetoothDevice object
        BluetoothDevice device;
        try
        {
            // getRemoteDevice throws IllegalArgumentException for a malformed address string; that
            // case tears down through disconnect() instead of starting a thread.
            device = mAdapter.getRemoteDevice(address);
            logger.debug("connect to: {}", device);
        }
        catch (IllegalArgumentException e)
        {
            logger.debug("Invalid bluetooth address: {}", address);
            disconnect();
            logger.debug("Connection ended in disconnect");
            return;
        }

        try
        {
            // Cancel any ongoing device discovery
            if (mAdapter.isDiscovering())
            {
                logger.debug("Cancelling device discovery");
                mAdapter.cancelDiscovery();
            }

            connectThread = new BTConnectThread(device);
            connectThread.start();

        }
        catch (IOException e)
        {
            // This IOException comes from the BTConnectThread constructor when the RFCOMM socket
            // cannot be created, so no thread was started.
            logger.debug("Connecting device on address: {} failed.", address);
            disconnect();
        }
    }

    /**
     * Runs on the connect thread after its blocking connect succeeds; the socket is kept for
     * disconnect() and passed to the base class wrapped as a TSEMPSocket.
     */
    protected synchronized void connected(BluetoothSocket bluetoothSocket, BluetoothDevice device)
    {
        logger.debug("connected");

        // Dropping the finished thread keeps a later connect() or disconnect() from calling its
        // cancel(), which would close this socket and post DISCONNECTED.
        connectThread = null;

        this.mSocket = bluetoothSocket;
        connected(new TSEMPBluetoothSocket(bluetoothSocket), true);
    }

    @Override
    public synchronized void disconnect()
    {
        super.disconnect();
        logger.debug("Disconnecting Bluetooth");

        // Posts only when the status actually changes, so listeners do not get the same state
        // twice in a row.
        if(!ConnectionStatus.DISCONNECTING.equals(connectionStatus)) {
            connectionStatus = ConnectionStatus.DISCONNECTING;
            postConnectionChange(ConnectionStatus.DISCONNECTING);
        }

        if (connectThread != null)
        {
            // Cancelling closes the pending socket and already sets DISCONNECTED, in which case
            // the final status check below posts nothing more.
            connectThread.cancel();
            connectThread = null;
        }

        if (tsempDevice != null)
        {
            logger.info("Disconnecting TSEMP device");
            tsempDevice.disconnect();
        }

        if (mSocket != null)
        {
            // Close errors are only logged, so teardown always reaches the final status update.
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                logger.error("Error while closing socket", e);
            }
        }

        if(!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
            connectionStatus = ConnectionStatus.DISCONNECTED;
            postConnectionChange(ConnectionStatus.DISCONNECTED);
        }
    }

    @Override
    public synchronized void reconnect(boolean resetReconnectCount, String targetAddress)
    {
        //turn off automatic device id retrieval
        setDeviceIdPolling(false);

        // When true, the given address replaces currentAddress before the reconnect runs; when
        // false the previous target is kept.
        if(resetReconnectCount)
        {
            currentAddress = targetAddress;
        }

        // Teardown and restart happen on an AsyncTask, so this synchronized call returns without
        // waiting for disconnect() or startReconnecting().
        new ReconnectTask(this).execute();
    }

    @Override
    public String getStatusString(ConnectionStatus currentStatus) {
        String status = super.getStatusString(currentStatus);
        // Everything from the first "target" on is replaced, e.g. "connecting target ready" gives
        // indexOf 11 and becomes "connecting bluetooth".
        return status.indexOf("target") != -1 ? status.substring(0, status.indexOf("target")) + "bluetooth" : status;
    }

    /**
     * Called from connectionFailed() while that thread already holds this monitor; Java monitors
     * are reentrant, so this does not block.
     */
    private synchronized void cancelConnectionThread() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    /**
     * Owns one RFCOMM socket for a single attempt; closing that socket in cancel() is how a
     * blocked connect is interrupted.
     */
    private class BTConnectThread extends ConnectThread
    {

        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * Socket creation runs on the caller's thread, and its IOException is rethrown so
         * connect() can fall back to disconnect().
         */
        public BTConnectThread(BluetoothDevice device) throws IOException {
            super();
            mmDevice = device;
            BluetoothSocket tmp;
            try
            {
                logger.debug("Creating RFC comm socket");
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            catch (IOException e)
            {
                logger.error("Socket create() failed", e);
                throw e;
            }

            logger.debug("Socket created: {}", tmp);
            mmSocket = tmp;
        }

        @Override
        public void run()
        {
            logger.debug("BEGIN ConnectThread");
            setName("ConnectThread");

            // Cancel discovery before connecting
            if (mAdapter.isDiscovering())
                mAdapter.cancelDiscovery();

            try
            {
                // Connect to a remote device through the socket; blocking call

                logger.debug("Starting socket connection");
                // Blocks until connected or failed; cancel() from another thread closes mmSocket,
                // which makes this throw and ends the attempt through connectionFailed().
                mmSocket.connect();
            } catch (IOException e)
            {
                // Close the socket
                logger.debug("Connecting failed", e);
                try
                {
                    mmSocket.close();
                } catch (IOException e2)
                {
                    logger.error("Unable to close socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }

            // Hand the connected socket over to the service
            connected(mmSocket, mmDevice);
        }

        private void connectionFailed()
        {
            logger.debug("Connecting to socket failed");
            synchronized (BluetoothService.this) {
                // A cancelled or replaced thread is no longer connectThread, so it returns without
                // touching status now owned by a newer attempt or disconnect(). Since connect()
                // holds the same monitor, an old thread cannot slip in between its cancel and the
                // assignment of the new thread.
                if (connectThread != this)
                    return;
                cancelConnectionThread();

                if(!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
                    connectionStatus = ConnectionStatus.DISCONNECTED;
                    postConnectionChange(ConnectionStatus.DISCONNECTED);
                }
            }
        }

        /**
         * Closes the socket to stop the connection attempt and marks the service disconnected
         */
        @Override
        public void cancel()
        {
            try
            {
                mmSocket.close();
            }
            catch (IOException e)
            {
                logger.error("close() of connect socket failed", e);
            }
            finally {
                // In finally so the status becomes DISCONNECTED even when closing the socket
                // failed.
                if(!ConnectionStatus.DISCONNECTED.equals(connectionStatus)) {
                    connectionStatus = ConnectionStatus.DISCONNECTED;
                    postConnectionChange(ConnectionStatus.DISCONNECTED);
                }
            }
        }

    }


    private final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    private static class ReconnectTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * The weak reference keeps a queued task from holding the service in memory; a collected
         * service yields -1 and nothing further runs.
         */
        WeakReference<BluetoothService> btServiceWeakReference;

        ReconnectTask(BluetoothService comDevice){
            this.btServiceWeakReference = new WeakReference<>(comDevice);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            BluetoothService btService = this.btServiceWeakReference.get();

            if(btService==null)
                return -1;

            // disconnect() runs on the background thread, and startReconnecting() waits for
            // onPostExecute, so it starts only after teardown has finished.
            btService.disconnect();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result){
            if(result == -1)
                return;

            // The service can be collected between the two steps, so it is fetched and checked
            // again.
            BluetoothService btService = this.btServiceWeakReference.get();

            //check if closed
            if(btService==null)
                return;

            btService.startReconnecting();
        }
    }
}
