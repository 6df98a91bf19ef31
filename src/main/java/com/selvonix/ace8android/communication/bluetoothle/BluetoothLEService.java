/*
 * Connects to a Bluetooth LE device by name or address, trying bonded LE devices first and
 * otherwise an LE scan, and serves the link as one object that is socket, input stream and output
 * stream at once. connect sets the connecting flag, starts a timeout thread and either opens GATT
 * directly or scans; GATT callbacks then run onConnected, service discovery and notification
 * setup, and only that setup sets connected. Incoming notifications are appended to a shared
 * 1500-byte buffer that read drains under readLock. write splits data into chunks and waits on
 * writeNotifyLock for each write callback. A local GATT server answers a few fixed read and write
 * requests, and status changes are reported through postConnectionChange.
 */
package com.selvonix.ace8android.communication.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.selvonix.ace8android.communication.BasicConnectionService;
import com.selvonix.ace8android.communication.ConnectionListener;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.tsemp.TSEMPInStream;
import com.selvonix.tsemp.TSEMPOutStream;
import com.selvonix.tsemp.TSEMPSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothLEService extends BasicConnectionService implements TSEMPSocket, TSEMPOutStream, TSEMPInStream {
    private final static Logger logger = LoggerFactory.getLogger(BluetoothLEService.class);

    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback callback;
    private BluetoothManager manager;
    /**
     * Tracks whether this object started an LE scan; startSearch and stopSearching check it so a
     * scan is started or stopped only once per cycle.
     */
    private boolean searching = false;
    /**
     * Read and written under connectLock: set by connect, cleared by onConnected or the timeout
     * path, and checked by onConnected to reject a link that comes up after the attempt ended.
     */
    private boolean connecting =  false;
    /**
     * Becomes true only in serviceDiscovered once the descriptor write is started, and false in
     * onDisconnected; write throws while it is false.
     */
    private boolean connected = false;

    /**
     * Notifications from the characteristic with this UUID feed the read buffer, while outgoing
     * data goes to the one named by rxCharacteristicUuid; both are looked up in the
     * transparentUart service.
     */
    private UUID txCharacteristicUuid = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private UUID rxCharacteristicUuid = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private UUID transparentUart = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothGattServer server;

    private Context context;
    private BluetoothDevice connectedDevice;
    private BluetoothGattCallback gattCallback;
    private BluetoothGatt gatt;
    /**
     * Name or address the running scan is looking for; while it is null, deviceFound ignores every
     * scan result.
     */
    private String searched;
    /**
     * Largest chunk write sends in one characteristic write; 150 until onMtuChanged replaces it.
     */
    private int SINGLE_MESSAGE_MAX_LEN = 150;

    private static final int MESSAGE_WRITE_TRYCOUT = 3;
    private static final int MESSAGE_WRITE_WAIT_TIME_MS = 1000;
    private static final int MESSAGE_WAIT_AFTER_FAILED_WRITE_MS = 1000;

    /**
     * Received bytes sit at the start of this buffer and replyPos counts them; both are only
     * touched under readLock.
     */
    private byte[] readArray = new byte[1500];
    private int replyPos = 0;
    private final Object readLock = new Object();
    /**
     * writeToDevice waits on this monitor and onCharacteristicWrite notifies it, so each chunk
     * waits for its write callback or the wait limit before the next one starts.
     */
    private final Object writeNotifyLock = new Object();
    private final Object connectLock = new Object();
    /**
     * The timeout thread checks connecting every 100 ms for 200 rounds, which gives a connect
     * attempt about 20 seconds.
     */
    private static final int TIMEOUT_THREAD_CYCLE_COUNT = 200;
    private static final int TIMEOUT_THREAD_CYCLE_TIME_MS = 100;
    private Runnable connectTimeoutRunnable = null;

    public BluetoothLEService(Context context) {
        this(context, null);
    }

    /**
     * The Bluetooth manager, adapter, both GATT callbacks and the GATT server are set up here once
     * and reused by every later connect; the listener is only registered when it is non-null.
     */
    public BluetoothLEService(Context context, ConnectionListener connectionListener) {
        this.context = context;
        if (connectionListener != null) {
            setListenerOnly(connectionListener);
        }

        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Only LE-type devices are passed to deviceFound; results for other device types
                // are dropped.
                if (result.getDevice().getType() == BluetoothDevice.DEVICE_TYPE_LE)
                    deviceFound(result.getDevice());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are not passed to deviceFound.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Failures are only logged; the searching flag is left as it was.
                if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
                    logger.error("Scan failed application registration failed");
                else {
                    logger.error("error received code: " + errorCode);
                }
            }
        };

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // STATE_CONNECTED and STATE_DISCONNECTED drive onConnected and onDisconnected;
                // DISCONNECTING is only posted as a status and CONNECTING is only logged.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        logger.debug("Bluetooth LE Connected");
                        onConnected();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        logger.debug("Bluetooth LE Disconnected");
                        onDisconnected();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        logger.debug("Bluetooth LE Disconnecting...");
                        connectionStatus = ConnectionStatus.DISCONNECTING;
                        postConnectionChange(ConnectionStatus.DISCONNECTING);
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        logger.debug("Bluetooth LE Connecting...");
                        break;
                    default:
                        logger.info("connection state change: " + newState);
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logger.debug("Services discovered...");
                    serviceDiscovered(gatt, status);
                } else
                    logger.error("Service discovery failed");
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Wakes a writer waiting in writeToDevice; the write status passed to this
                // callback is not examined.
                synchronized (writeNotifyLock) {
                    writeNotifyLock.notifyAll();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // Only notifications from the characteristic named by txCharacteristicUuid become
                // readable data.
                if (characteristic.getUuid().equals(txCharacteristicUuid)) {
                    addToRead(characteristic.getValue());
                } else {
                    logger.debug("Unknown characteristic '{}' changed", characteristic.getUuid());
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                logger.info("MTU changed: " + mtu);
                // Later writes use the negotiated MTU less the 3 ATT header bytes as the chunk size.
                SINGLE_MESSAGE_MAX_LEN = mtu - 3;
            }
        };

        // The local GATT server answers read requests for two fixed characteristic UUIDs and write
        // requests for one; any other request is logged and gets no response.
        server = manager.openGattServer(context, new BluetoothGattServerCallback() {
            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                String charStr = characteristic.getUuid().toString().toLowerCase();

                if (charStr.equals("00002a47-0000-1000-8000-00805f9b34fb") ||
                        charStr.equals("00002a48-0000-1000-8000-00805f9b34fb")) {

                    byte[] data = null;
                    // A read at offset 0 gets a single-byte value; any other offset is answered
                    // with a null value.
                    if (offset == 0) data = new byte[]{0x30};
                    logger.debug("Bluetooth LE Sending server response");
                    sendServerResponse(device, requestId, offset, data);

                } else logger.debug("Bluetooth LE Unknown read request {}", characteristic.getUuid().toString());
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                String charStr = characteristic.getUuid().toString().toLowerCase();

                if (charStr.equals("00001806-0000-1000-8000-00805f9b34fb")) {
                    logger.debug("Bluetooth LE Sending server");
                    // Write requests on this UUID are acknowledged with two zero bytes, and the
                    // written value is not stored.
                    sendServerResponse(device, requestId, offset, new byte[]{0x00, 0x00});
                } else logger.debug("Bluetooth LE Unknown write request {}", characteristic.getUuid().toString());
            }
        });
    }

    /**
     * Starts one connection attempt to a device given by name or address. A call made while
     * connecting is set returns at once, so overlapping attempts never run.
     */
    @Override
    public synchronized void connect(String deviceId) {
        synchronized (connectLock) {
            if (connecting) {
                logger.warn("Bluetooth LE Already connected");
                return;
            }
            logger.info("Bluetooth LE Staring connecting");
            connecting = true;
        }

        // Returns early once onConnected or the timeout path clears connecting; if every round
        // passes with the flag still set, onTimeoutThreadFinished ends the attempt as a
        // disconnect.
        connectTimeoutRunnable = new Runnable() {
            public void run() {
                try {
                    logger.debug("Started connection timeout thread");
                    int i;
                    for (i = 0; i < TIMEOUT_THREAD_CYCLE_COUNT; ++i) {
                        Thread.sleep(TIMEOUT_THREAD_CYCLE_TIME_MS);
                        synchronized (connectLock) {
                            if (!connecting) {
                                logger.debug("Connected. Exiting timeout thread");
                                return;
                            }
                        }
                    }
                    onTimeoutThreadFinished();
                } catch (Exception e1) {
                    logger.warn("Timeout thread exception", e1);
                }
                logger.debug("Timeout thread exiting");
            }
        };

        // CONNECTING_DEVICE is posted before the device is looked up, so listeners see it even
        // when a scan has to follow.
        connectionStatus = ConnectionStatus.CONNECTING_DEVICE;
        postConnectionChange(ConnectionStatus.CONNECTING_DEVICE);

        // Each connect runs the timeout task on a new thread that ends when the task returns.
        new Thread(connectTimeoutRunnable).start();
        BluetoothDevice deviceFound = null;

        for (BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
            if (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                // Matching is by exact name or exact address; the first bonded LE device that
                // matches is used, and if none does the scan takes over with the same id.
                if ((dev.getName() != null && deviceId.equals(dev.getName())) ||
                        (dev.getAddress() != null && deviceId.equals(dev.getAddress()))) {
                    deviceFound = dev;
                    break;
                }
            }
        }
        if (deviceFound == null) {
            logger.debug("Bluetooth LE Device was not found. Starting search");
            startSearch(deviceId);
        } else {
            logger.debug("Bluetooth LE Device found using it to connect");
            connectInternal(deviceFound);
        }
    }

    @Override
    public synchronized void reconnect(boolean power, String devId) {
        connect(devId);
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        // A scan still running is stopped; the GATT link is closed only if a device was chosen.
        searched = null;
        if (searching) {
            stopSearching();
        }
        if (connectedDevice != null && gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * The target is stored before the searching check, so a call during a running scan only
     * replaces the device being looked for and logs an error.
     */
    private void startSearch(String device) {
        searched = device;
        if (!searching) {
            logger.debug("Bluetooth LE Starting searching");
            searching = true;
            bluetoothAdapter.getBluetoothLeScanner().startScan(callback);
        } else logger.error("Bluetooth LE Already searching!");
    }

    private void stopSearching() {
        if (searching) {
            logger.debug("Bluetooth LE Stopping search");
            // The scan is stopped with the same callback object passed to startScan, which is how
            // the scanner identifies the scan.
            bluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
            searching = false;
        } else logger.error("Bluetooth LE No search to stop!");
    }

    /**
     * Runs for each LE scan result; the first result matching searched by name or address stops
     * the scan and starts the GATT connection.
     */
    private void deviceFound(BluetoothDevice device) {
        if (searched != null) {
            if ((device.getName() != null && searched.equals(device.getName()))
               || (device.getAddress() != null && searched.equals(device.getAddress()) )) {
                logger.debug("Bluetooth LE Found looked for device");
                stopSearching();
                connectInternal(device);
            }
        }
    }

    /**
     * Any earlier GATT client is closed before a new one is opened, and serviceDiscovered rejects
     * callbacks whose GATT is not the current one. connectGatt is called with autoConnect true.
     */
    private void connectInternal(BluetoothDevice device) {
        logger.debug("Bluetooth LE Connecting GATT to found device");
        if (gatt != null) {
            gatt.close();
        }
        connectedDevice = device;
        gatt = connectedDevice.connectGatt(context, true, gattCallback);
    }

    /**
     * If no attempt is pending, because the timeout already fired or none was started, the new
     * link is dropped and DISCONNECTED posted. Otherwise connecting is cleared, which also lets
     * the timeout thread exit on its next check, and service discovery starts.
     */
    private void onConnected() {
        synchronized (connectLock) {
            if (!connecting) {
                if (gatt != null)
                    gatt.disconnect();
                connectionStatus =  ConnectionStatus.DISCONNECTED;
                postConnectionChange(ConnectionStatus.DISCONNECTED);
                return;
            }
            connecting = false;
        }
        logger.debug("Bluetooth LE Discovering services");
        // The discovery result arrives in onServicesDiscovered, which calls serviceDiscovered on
        // success to finish setup.
        gatt.discoverServices();

        // CONNECTED_DEVICE is posted before discovery finishes; write keeps throwing until
        // serviceDiscovered sets connected.
        connectionStatus = ConnectionStatus.CONNECTED_DEVICE;
        postConnectionChange(ConnectionStatus.CONNECTED_DEVICE);
    }

    /**
     * Shared by the disconnect callback and the timeout path: stops a running scan, drops unread
     * bytes by resetting replyPos, and clears connected so later writes throw.
     */
    private void onDisconnected() {
        logger.info("onDisconnecting");
        if (searching) {
            stopSearching();
        }
        synchronized (readLock) {
            replyPos = 0;
        }
        connected = false;

        connectionStatus =  ConnectionStatus.DISCONNECTED;
        postConnectionChange(ConnectionStatus.DISCONNECTED);
    }

    /**
     * Finishes setup in order, each step needing the one before: find the transparentUart service,
     * find the characteristic named by txCharacteristicUuid, enable its notifications locally,
     * then write the client configuration descriptor. A missing piece or refused call only logs,
     * leaving connected false.
     */
    private void serviceDiscovered(BluetoothGatt gatt, int status) {
        if (gatt == this.gatt) {
            BluetoothGattService transUartService = gatt.getService(transparentUart);
            if (transUartService != null) {
                BluetoothGattCharacteristic rxCharacteristic = transUartService.getCharacteristic(txCharacteristicUuid);
                if (rxCharacteristic != null) {
                    if (this.gatt.setCharacteristicNotification(rxCharacteristic, true)) {
                        BluetoothGattDescriptor rxCharConfDesc = rxCharacteristic.getDescriptor(clientConfigUuid);
                        if (rxCharConfDesc != null) {
                            // connected is set as soon as writeDescriptor reports the write
                            // started; no descriptor-write callback is waited for, since none is
                            // overridden.
                            byte[] val = new byte[]{(byte) 0x05, (byte) 0x98};
                            rxCharConfDesc.setValue(val);
                            if (this.gatt.writeDescriptor(rxCharConfDesc)) {
                                connected = true;
                                this.connected(this, true);

                                // At this point we are done, we have valid conection
                            } else {
                                logger.warn("Bluetooth LE Failed to write the descriptor value");
                            }
                        } else {
                            logger.warn("Bluetooth LE Could not found looked for descriptor");
                        }
                    } else {
                        logger.warn("Bluetooth LE Failed to enable characteristic notification");
                    }
                } else {
                    logger.warn("Bluetooth LE Could not found looked characteristic");
                }
            } else {
                logger.warn("Bluetooth LE No looked service");
            }
        } else {
            logger.error("Bluetooth LE GATT difference");
        }
    }

    /**
     * Every response reports GATT_SUCCESS with the caller's request id, offset and value.
     */
    private void sendServerResponse(BluetoothDevice device, int requestId, int offset, byte[] value) {
        // Responses go to the device that made the request.
        if (device != null && server != null) {
            logger.debug("Bluetooth LE responding to requesting device");
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        } else logger.error("Bluetooth LE Could not send server response");
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!connected) throw new IOException("Connection closed");
        boolean loop = true;
        int offset = 0;

        while (loop) {
            byte[] partialData;
            if (data.length - offset > SINGLE_MESSAGE_MAX_LEN) {
                partialData = new byte[SINGLE_MESSAGE_MAX_LEN];
                System.arraycopy(data, offset, partialData, 0, SINGLE_MESSAGE_MAX_LEN);
                offset += SINGLE_MESSAGE_MAX_LEN;
            } else {
                partialData = new byte[data.length - offset];
                System.arraycopy(data, offset, partialData, 0, data.length - offset);
                loop = false;
            }

            // A chunk that fails after all retries ends the write with an exception to the caller.
            if (!writeToDevice(partialData)) {
                throw new IOException("Write failed");
            }
        }
    }

    /**
     * Looks up the service and the characteristic named by rxCharacteristicUuid on every call,
     * sets the chunk as its value and starts a write. A started write returns true after waiting
     * up to 1000 ms on writeNotifyLock, whether the callback came or the time ran out; a null
     * GATT, service or characteristic gives false.
     */
    private boolean writeToDevice(byte[] data) {
        if (gatt != null) {
            BluetoothGattService transUartService = gatt.getService(transparentUart);
            if (transUartService != null) {
                BluetoothGattCharacteristic txCharacteristic = transUartService.getCharacteristic(rxCharacteristicUuid);
                if (txCharacteristic != null) {
                    txCharacteristic.setValue(data);
                    // With MESSAGE_WRITE_TRYCOUT at 3, i runs 0 to 3, so a chunk gets up to four
                    // attempts; each refused attempt sleeps 1000 ms while still holding
                    // writeNotifyLock, and an interrupted sleep gives false at once.
                    for (int i = 0; i <= MESSAGE_WRITE_TRYCOUT; i++) {
                        synchronized (writeNotifyLock) {
                            if (gatt.writeCharacteristic(txCharacteristic)) {
                                try {
                                    writeNotifyLock.wait(MESSAGE_WRITE_WAIT_TIME_MS);
                                } catch (InterruptedException e) {
                                    logger.info("Interrupt catch", e);
                                }
                                return true;
                            } else {
                                logger.warn("Writing data failed!! {} / 3", i);
                            }
                            try {
                                Thread.sleep(MESSAGE_WAIT_AFTER_FAILED_WRITE_MS);
                            } catch (Exception e) {
                                logger.error("Thread sleep exception 1");
                                return false;
                            }
                        }
                    }
                } else {
                    logger.warn("Bluetooth LE No characteristic");
                }
            } else {
                logger.warn("Bluetooth LE  no needed service");
            }
        } else {
            logger.warn("No gatt available");
        }
        return false;
    }

    @Override
    public int read(byte[] data) throws IOException {
        synchronized (readLock) {
            int retval = 0;
            if (replyPos != 0) {
                if (data.length < replyPos) {
                    logger.debug("Reading could not fit all the data {} < {}", data.length, replyPos);
                    retval = data.length;
                    System.arraycopy(readArray, 0, data, 0, data.length);

                    // Move the unread remainder to the start of the buffer
                    byte[] placeHolder = new byte[replyPos - data.length];
                    System.arraycopy(readArray, data.length, placeHolder, 0, replyPos - data.length);
                    System.arraycopy(placeHolder, 0, readArray, 0, replyPos - data.length);
                    replyPos = replyPos - data.length;

                } else {
                    // Everything fits, so all buffered bytes are copied out and replyPos is set to
                    // 0.
                    retval = replyPos;
                    System.arraycopy(readArray, 0, data, 0, replyPos);
                    byte[] temp = new byte[replyPos];
                    System.arraycopy(readArray, 0, temp, 0, replyPos);
                    replyPos = 0;
                }
            }
            return retval;
        }
    }

    /**
     * Appends a notification's bytes after those already buffered. When space is short the value
     * is cut to what fits: with replyPos at 1490 and a 20-byte value, 10 bytes are kept and the
     * other 10 are lost.
     */
    private void addToRead(byte[] origin) {
        synchronized (readLock) {
            int lengthCopy = origin.length;
            if (readArray.length - replyPos < lengthCopy) {
                logger.error("Buffer not large enough!!!!!");
                lengthCopy = readArray.length - replyPos;
            }
            byte[] partial = new byte[lengthCopy];
            System.arraycopy(origin, 0, partial, 0, lengthCopy);
            System.arraycopy(origin, 0, readArray, replyPos, lengthCopy);
            replyPos += lengthCopy;
        }
    }

    /**
     * Runs on the timeout thread. The attempt is ended only if connecting is still set under
     * connectLock, so a connection that cleared the flag first is left alone.
     */
    private void onTimeoutThreadFinished() {
        logger.info("Timeout finished");
        synchronized (connectLock) {
            if (connecting) {
                connecting = false;
                onDisconnected();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Nothing to close.
    }

    /**
     * The same object is returned as input and output stream, so both share one read buffer and
     * one GATT link with the socket.
     */
    @Override
    public TSEMPInStream getInputStream() {
        return this;
    }

    @Override
    public TSEMPOutStream getOutputStream() {
        return this;
    }
}
