/*
 * Runs as a bound Android service that owns at most one device link (Bluetooth, Bluetooth LE, USB
 * or IP) and relays between that link and the app. Messages from the app arrive through
 * CommunicationServiceHandler in handleMessengerMessage, which maps msg.what to a
 * CommunicationServiceMessages constant and dispatches connect, disconnect, reconnect and query
 * commands. Link events come back through the ConnectionListener callbacks and go to appMessenger
 * as Messenger messages. EMS traffic bypasses the message codes: the app sends through
 * serviceEMSMessenger and receives through the appEMSMessenger it registers. INIT_MESSAGE must
 * come first, since every outgoing send is skipped while appMessenger is null.
 */
package com.selvonix.ace8android;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.selvonix.ace8android.communication.BasicConnectionService;
import com.selvonix.ace8android.communication.ConnectionListener;
import com.selvonix.ace8android.communication.ConnectionServiceData;
import com.selvonix.ace8android.communication.ConnectionStatus;
import com.selvonix.ace8android.communication.ServiceEMSMessenger;
import com.selvonix.ace8android.communication.bluetooth.BluetoothService;
import com.selvonix.ace8android.communication.bluetoothle.BluetoothLEService;
import com.selvonix.ace8android.communication.ip.IPService;
import com.selvonix.ace8android.communication.usb.UsbService;
import com.selvonix.tsemp.message.EMSMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationService extends Service implements ConnectionListener, ServiceMessageHandler {
    final private static Logger logger = LoggerFactory.getLogger(CommunicationService.class);

    /**
     * Current link. It is null until the first connect request and again after cleanCommunication.
     * A connect request for a different transport disconnects, unhooks and replaces it, so only
     * one link exists at a time.
     */
    BasicConnectionService connectionService;
    private Messenger serviceMessenger;
    private CommunicationServiceHandler messageHandler;
    /**
     * Reply channel into the app, taken from the replyTo of INIT_MESSAGE. Every outgoing send
     * checks it for null and only logs when it is absent.
     */
    private Messenger appMessenger;
    /**
     * Set only in onDestroy; from then on handleMessengerMessage rejects every command.
     */
    private boolean shuttingDown = false;
    /**
     * Activity from the latest accepted connect request; cleared in onDestroy.
     */
    MainActivity activity;

    /**
     * Messenger the app supplies through SET_TSEMP_MESSENGER; messageReceived hands inbound EMS
     * messages to it. It is cleared on unbind and by cleanCommunication, after which device
     * messages are discarded.
     */
    ServiceEMSMessenger appEMSMessenger = null;

    /**
     * Handed to the app during INIT so the app can send EMS messages straight to the device,
     * outside the Messenger message codes.
     */
    ServiceEMSMessenger serviceEMSMessenger = new ServiceEMSMessenger() {
        @Override
        public void sendEMSMessage(Object msg, int device) {
            // Messages sent while no link exists are dropped without logging. msg must be an
            // EMSMessage, or the cast throws ClassCastException.
            if(connectionService!=null)
                connectionService.sendMessage((EMSMessage)msg, device);
        }

        @Override
        public void receivedEMSMessage(Object msg) {
            // This object carries only app-to-device traffic; device-to-app traffic goes through
            // appEMSMessenger.
            logger.error("Invalid EMS Messenger direction (service)");
        }
    };

    /**
     * Name or address of the last device targeted. Reconnect requests without a new device reuse
     * it, and the Bluetooth path compares against it to skip duplicate connects.
     */
    String device;

    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("onBind..");
        // Clients reach the service only through this Messenger, whose handler runs
        // handleMessengerMessage.
        return serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        logger.debug("Communication service created");
        // Both are created here so that onBind can return the binder. The handler forwards to this
        // service until release() is called.
        messageHandler = new CommunicationServiceHandler(this);
        serviceMessenger = new Messenger(messageHandler);
    }

    @Override
    public void onDestroy() {
        activity = null;
        // Raised before cleanup so that commands still queued on the handler are refused instead
        // of creating a new link.
        shuttingDown = true;
        cleanCommunication();
        logger.debug("Communication service destroyed");
        // Detaches the handler from this service, so any later message is ignored before the
        // references are even cleared.
        messageHandler.release();

        messageHandler = null;
        serviceMessenger = null;
        appMessenger = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("onUnbind..");
        // All clients have unbound with unbindService()
        appEMSMessenger = null;
        // Returning false means onRebind is not called when a client binds again; the next bind
        // goes through onBind.
        return false;
    }

    /**
     * Runs on the handler's thread for each message the app sends. Dispatch is by the what code
     * alone, and payloads are type-checked before use, so an obj of the wrong type is ignored.
     */
    public void handleMessengerMessage(android.os.Message msg) {
        if (shuttingDown) {
            logger.error("Shutting down!");
            return;
        }

        // Unknown codes map to UNDEFINED_MESSAGE. Known codes that have no case below, such as
        // INFORM_DEVICE_CONFIGURATION_FILES_LOADING (20), land in default.
        CommunicationServiceMessages messageType = CommunicationServiceMessages.getMessageType((msg.what));
        switch (messageType) {
            //init
            case INIT_MESSAGE:
                // A missing replyTo keeps any earlier appMessenger, so a repeated INIT without
                // replyTo is still answered on the old channel.
                if (msg.replyTo != null) {
                    appMessenger = msg.replyTo;
                }
                if (null != appMessenger) {
                    android.os.Message m;
                    try {
                        m = android.os.Message.obtain(null, CommunicationServiceMessages.INIT_MESSAGE.getValue(), "Succeeded");
                        appMessenger.send(m);
                        logger.debug("Replying to the main activity succeeded!!");
                    } catch (RemoteException e) {
                        logger.warn("error sending reply");
                    }
                }
                // The app receives, in order, the INIT confirmation, then this EMS messenger, then
                // an UPDATE_CONNECTION_STATUS.
                if (null != appMessenger) {
                    android.os.Message m;
                    try {
                        m = android.os.Message.obtain(null, CommunicationServiceMessages.SET_TSEMP_MESSENGER.getValue(), serviceEMSMessenger);
                        appMessenger.send(m);
                        logger.debug("Sending TSEMP messenger");
                    } catch (RemoteException e) {
                        logger.warn("error sending reply");
                    }
                }
                logger.debug("Sending initial status after messaging structure has been initialized");
                // Reports DISCONNECTED when no link exists yet.
                requestStatusUpdate();
                break;
            case DISCONNECT_DEVICE:
                disconnect();
                break;
            case CONNECT_BT_DEVICE:
                // A payload of another type is ignored without logging; the same holds for the
                // other connect commands.
                if (msg.obj instanceof ConnectionServiceData) {
                    connectToBT((ConnectionServiceData) msg.obj);
                }
                break;
            case CONNECT_USB_DEVICE:
                if (msg.obj instanceof ConnectionServiceData) {
                    connectToUsb((ConnectionServiceData) msg.obj);
                }
                break;
            case CONNECT_IP_DEVICE:
                if (msg.obj instanceof ConnectionServiceData) {
                    connectToIP((ConnectionServiceData) msg.obj);
                }
                break;
            case CONNECT_BT_LE_DEVICE:
                if (msg.obj instanceof ConnectionServiceData) {
                    connectToBTLE((ConnectionServiceData) msg.obj);
                }
                break;
            case RECONNECT_DEVICE:
                // An arg1 of 0 reconnects to the stored device. Any other arg1 needs a String
                // device in obj; otherwise the message does nothing.
                if (msg.arg1 == 0) {
                    reconnectDevice(false, null);
                } else {
                    if (msg.obj instanceof String) {
                        reconnectDevice(true, (String) msg.obj);
                    }
                }
                break;
            case DEVICE_CREATED:
                // Should not be received here. meant for indicating the status between service and main activity
                logger.error("Message {} should only be used from service to app", messageType);
                break;
            case DEVICE_PERMISSION_CHANGED:
                // A nonzero arg1 means granted; only a USB link reacts to it.
                devicePermissionChanged((msg.arg1 != 0));
                break;
            case LOST_DEVICE_CONNECTION:
                lostDeviceConnection();
                break;
            case INFORM_DEVICE_CONFIGURATION_FILES_LOADED:
                configRead();
                break;
            case UPDATE_DEVICE_IDENTIFIER:
            case UPDATE_DEVICE_TYPE:
            case UPDATE_DEVICE_NAME:
                // The three update codes share one method, which replies with the current value
                // under the same code.
                requestUpdate(messageType);
                break;
            case CLEAN_COMMUNICATION:
                cleanCommunication();
                break;
            case REQUEST_STATUS_UPDATE:
                requestStatusUpdate();
                break;
            case SET_DEVICE_ID_POLLING:
                setDeviceIdPolling((msg.arg1 != 0));
                break;
            case SET_TSEMP_MESSENGER:
                if (msg.obj instanceof ServiceEMSMessenger) {
                    appEMSMessenger = (ServiceEMSMessenger) msg.obj;
                }
                break;
            case PING_PONG:
                if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    logger.debug("Message " + str);
                }
                logger.debug("Pong....");
                break;
            case UPDATE_CONNECTION_STATUS:
                logger.error("Update connection status message send to communication service");
                break;
            default:
                //Should NOT occur, just handling some robustness also for possible future modifications
                if (messageType != CommunicationServiceMessages.UNDEFINED_MESSAGE) {
                    logger.error("Unexpected message received (service) ! " + msg.what);
                } else {
                    logger.error("Undefined message (service) with id " + msg.what);
                }
                break;
        }
    }

    /**
     * Sends a string payload to the app on appMessenger. Nothing is sent before INIT has supplied
     * a messenger, and a send failure is only logged.
     */
    void sendPing() {
        Message msg = Message.obtain(null, 4, (Object) ("Ping"));

        if (null != msg) {
            if (null != appMessenger) {
                try {
                    appMessenger.send(msg);
                } catch (RemoteException e) {
                    logger.warn("error sending reply");
                }
            }
        }
    }

    /**
     * Full teardown that drops both the link and the app's EMS messenger, so device messages go
     * nowhere until SET_TSEMP_MESSENGER arrives again. appMessenger is kept, so status replies
     * still work.
     */
    private void cleanCommunication() {
        cleanConnection();
        appEMSMessenger = null;
    }

    /**
     * Only disconnects; unlike cleanConnection, it leaves the link object and its listener in
     * place, so reconnect can still reach that link.
     */
    private void lostDeviceConnection() {
        logger.info("Lost device connection");
        if (connectionService != null) {
            connectionService.disconnect();
        }
    }

    private void disconnect() {
        if (connectionService != null) {
            connectionService.disconnect();
        }
    }

    /**
     * Disconnect, listener removal and nulling run together so that a replaced link is unhooked.
     * Each connect method calls this before creating a link of a different type.
     */
    private void cleanConnection() {
        if (connectionService != null) {
            connectionService.disconnect();
            connectionService.removeListener();
            connectionService = null;
        }
    }

    /**
     * Requires a MainActivity and a String device; otherwise nothing changes. An existing
     * Bluetooth link is reused, and a repeat request for the same device while it is still
     * connecting returns early. For example, with "A" connecting, a new request for "A" is
     * rejected, while a request for "B" connects to B.
     */
    private void connectToBT(ConnectionServiceData connectData) {
        if ((connectData.getActivity() instanceof MainActivity) && (connectData.getDevice() instanceof String)) {
            activity = (MainActivity) connectData.getActivity();

            if (connectionService instanceof BluetoothService) {
                String newDevice = (String) connectData.getDevice();
                // isConnecting gates only duplicates; a request for the same device after it has
                // connected calls connect again.
                if ((device != null) && device.equals(newDevice) && connectionService.getConnectionStatus().isConnecting()) {
                    // Dont over connect to the same device.
                    logger.error("Already connecting to device {}", device);
                    return;
                }
                device = newDevice;
                connectionService.connect(device);
            } else {
                // Different connection befor, cleanup and create new.
                cleanConnection();
                // Any other transport, or none, is torn down first, then a fresh BluetoothService
                // is built with this service.
                connectionService = new BluetoothService(this);
                device = (String) connectData.getDevice();
                connectionService.connect(device);
            }
        }
    }

    /**
     * Unlike the other connect paths, this one null-checks connectData. The link is keyed by the
     * USB device name, stored in device for later reconnects, and UsbService also receives the
     * activity.
     */
    private void connectToUsb(ConnectionServiceData connectData) {
        if ((connectData != null) && (connectData.getDevice() instanceof UsbDevice) && (connectData.getActivity() instanceof MainActivity)) {
            UsbDevice usbDevice = (UsbDevice) connectData.getDevice();
            if (usbDevice != null && usbDevice.getDeviceName() != null) {
                activity = (MainActivity) connectData.getActivity();

                if ((connectionService != null) && (connectionService instanceof UsbService)) {
                    device = usbDevice.getDeviceName();
                    connectionService.connect(device);
                } else {
                    // Different connection befor, cleanup and create new.
                    cleanConnection();
                    connectionService = new UsbService((MainActivity) connectData.getActivity(), this);
                    device = usbDevice.getDeviceName();
                    connectionService.connect(device);
                }
            }
        }
    }

    /**
     * Same reuse-or-replace pattern as Bluetooth but without the duplicate check, so a repeated
     * request calls connect again on the existing IPService.
     */
    private void connectToIP(ConnectionServiceData connectData) {
        if ((connectData.getActivity() instanceof MainActivity) && (connectData.getDevice() instanceof String)) {
            activity = (MainActivity) connectData.getActivity();

            if ((connectionService != null) && (connectionService instanceof IPService)) {
                device = (String) connectData.getDevice();
                connectionService.connect(device);
            } else {
                // Different connection befor, cleanup and create new.
                cleanConnection();
                connectionService = new IPService(this);
                device = (String) connectData.getDevice();
                connectionService.connect(device);
            }
        }
    }

    /**
     * Same reuse-or-replace pattern for Bluetooth LE; this service is passed twice to the
     * BluetoothLEService constructor.
     */
    private void connectToBTLE(ConnectionServiceData connectData) {
        if ((connectData.getActivity() instanceof MainActivity) && (connectData.getDevice() instanceof String)) {
            activity = (MainActivity) connectData.getActivity();

            if ((connectionService != null) && (connectionService instanceof BluetoothLEService)) {
                device = (String) connectData.getDevice();
                connectionService.connect(device);
            } else {
                // Different connection befor, cleanup and create new.
                cleanConnection();
                connectionService = new BluetoothLEService(this, this);
                device = (String) connectData.getDevice();
                connectionService.connect(device);
            }
        }
    }

    /**
     * Does nothing without an existing link, so it never creates one. reconnect(true, d) also
     * replaces the stored device with d.
     */
    private void reconnectDevice(boolean reconnect, String device) {
        if (connectionService != null) {
            if (reconnect && (device != null)) {
                this.device = device;
                connectionService.reconnect(true, device);
            } else if (!reconnect) {
                connectionService.reconnect(false, this.device);
            }
        }
    }

    /**
     * A connected link is promoted to READY once configuration files are loaded; in any other
     * state the notice is ignored.
     */
    private void configRead() {
        if ((connectionService != null) && connectionService.getConnectionStatus().isConnected()) {
            connectionService.setConnectionStatus(ConnectionStatus.READY);
        }
    }

    private void requestUpdate(CommunicationServiceMessages messageId) {
        Message message = null;
        switch (messageId) {
            case UPDATE_DEVICE_IDENTIFIER:
                // The identifier is sent even when null, so the app always gets an answer. Type
                // and name requests below send nothing without a link.
                String identifier = ((connectionService != null) && (connectionService.getDevice() != null)) ? connectionService.getDevice().getDeviceIdentifier() : null;
                message = Message.obtain(null, CommunicationServiceMessages.UPDATE_DEVICE_IDENTIFIER.getValue(), identifier);
                break;
            case UPDATE_DEVICE_TYPE:
                if (connectionService != null) {
                    String type = connectionService.getDeviceType();
                    message = Message.obtain(null, CommunicationServiceMessages.UPDATE_DEVICE_TYPE.getValue(), type);
                }
                break;
            case UPDATE_DEVICE_NAME:
                if (connectionService != null) {
                    String name = connectionService.getDeviceName();
                    message = Message.obtain(null, CommunicationServiceMessages.UPDATE_DEVICE_NAME.getValue(), name);
                }
                break;
            default:
                logger.warn("Unsupported update request {}", messageId);
        }

        if (message != null) {
            if (null != appMessenger) {
                try {
                    appMessenger.send(message);
                } catch (RemoteException e) {
                    logger.warn("Sending update failed!");
                }
            } else {
                logger.error("No app messenger to inform the requested update");
            }
        }
    }

    /**
     * Permission results matter only for a USB link; for any other link, or none, the message is
     * dropped.
     */
    private void devicePermissionChanged(boolean granted) {
        if ((connectionService != null) && (connectionService instanceof UsbService)) {
            ((UsbService) connectionService).permissionGranted(granted);
        }
    }

    /**
     * Answers with the link's current status, or DISCONNECTED without a link, as
     * UPDATE_CONNECTION_STATUS. Without appMessenger the status is only logged.
     */
    private void requestStatusUpdate() {
        ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
        if (connectionService != null) {
            connectionStatus = connectionService.getConnectionStatus();
        }
        if (null != appMessenger) {
            Message message = Message.obtain(null, CommunicationServiceMessages.UPDATE_CONNECTION_STATUS.getValue(), connectionStatus);
            try {
                appMessenger.send(message);
            } catch (RemoteException e) {
                logger.error("Sending status update failed!");
            }
        } else {
            String status = connectionStatus.toString();
            logger.warn("No app messenger to inform the queried status update! (" + status + ")");
        }
    }

    /**
     * Ignored when no link exists, so the setting does not carry over to a link created later.
     */
    private void setDeviceIdPolling(boolean poll) {
        if (connectionService != null) {
            String status = (poll)?"true":"false";
            logger.info("Setting device id polling " + status);
            connectionService.setDeviceIdPolling(poll);
        }
    }


    // Handle message sent by the communication service
    @Override
    public void messageReceived(EMSMessage msg) {
        // Device messages arriving before the app has registered its EMS messenger, or after
        // cleanup, are discarded.
        if (appEMSMessenger != null) {
            appEMSMessenger.receivedEMSMessage(msg);
        }
    }

    // Handle information about changing state of the device
    @Override
    public void connectionStatusChanged(ConnectionStatus connectionStatus) {
        // Forwards every status change under the same code used for requested status updates.
        try {
            if (null != appMessenger) {
                logger.info("Updating status change: " + connectionStatus.toString());
                appMessenger.send(Message.obtain(null, CommunicationServiceMessages.UPDATE_CONNECTION_STATUS.getValue(), connectionStatus));
            } else {
                logger.error("No app messenger to inform the connection state change");
            }
        } catch (RemoteException e) {
            logger.error("Failed to send connection status update!");
        }
    }

    @Override
    public void deviceCreated() {
        // Sends INFORM_DEVICE_CONFIGURATION_FILES_LOADING with the identifier first.
        // DEVICE_CREATED follows in its own try block, so it is still attempted if the first send
        // fails or there is no identifier to report.
        if ((connectionService != null) && (connectionService.getDevice() != null)) {
            String identifier = connectionService.getDevice().getDeviceIdentifier();
            try {
                if (appMessenger != null) {
                    // Device file loading is indicated before the device created message
                    appMessenger.send(Message.obtain(null, CommunicationServiceMessages.INFORM_DEVICE_CONFIGURATION_FILES_LOADING.getValue(), identifier));
                } else {
                    logger.error("no app messager to send device file loading availablility");
                }
            } catch (RemoteException e) {
                logger.error("Failed to send device file loading avalability");
            }
        } else if (connectionService == null) {
            logger.error("This should never happen, no connection service but device was created");
        } else {
            logger.error("This should never happen, device created but no device available");
        }
        try {
            if (appMessenger != null)  {
                appMessenger.send(Message.obtain(null, CommunicationServiceMessages.DEVICE_CREATED.getValue()));
            } else {
                logger.error("No app messenger to inform the device creation");
            }
        } catch (RemoteException e) {
            logger.error("Failed to send device creation status!");
        }
    }

    @Override
    public void connectionDeviceIdentifierChanged(String newIdentifier) {
        // The identifier, type and name callbacks each push the new value under the code the app
        // uses to request it, so pushed and requested values arrive alike.
        try {
            if (appMessenger != null)  {
                appMessenger.send(Message.obtain(null, CommunicationServiceMessages.UPDATE_DEVICE_IDENTIFIER.getValue(), newIdentifier));
            } else {
                logger.error("No app messenger to inform the identifier change");
            }
        } catch (RemoteException e) {
            logger.error("Failed to send device identifier change!");
        }
    }

    @Override
    public void connectionDeviceTypeChanged(String newType) {
        try {
            if (appMessenger != null)  {
                appMessenger.send(Message.obtain(null, CommunicationServiceMessages.UPDATE_DEVICE_TYPE.getValue(), newType));
            } else {
                logger.error("No app messenger to inform the type change");
            }
        } catch (RemoteException e) {
            logger.error("Failed to send device type change update!");
        }
    }

    @Override
    public void connectionDeviceNameChanged(String newName) {
        try {
            if (appMessenger != null)  {
                appMessenger.send(Message.obtain(null, CommunicationServiceMessages.UPDATE_DEVICE_NAME.getValue(), newName));
            } else {
                logger.error("No app messenger to inform the name changed");
            }
        } catch (RemoteException e) {
            logger.error("Failed to send device name change update!");
        }
    }
}
