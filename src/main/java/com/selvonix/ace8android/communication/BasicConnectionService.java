/*
 * Drives a TSEMP device connection. When a socket arrives, connected() wraps it in a device, sends
 * alias-name, general-data and viewer-ID requests, and arms a 10-second disconnect timeout.
 * receivedMessage() matches each reply to its request by app id, stores the parsed name, type and
 * identifier, and re-sends any request whose reply fails to parse. It declares the device
 * connected once all three are known. Status changes, data changes and received messages go to one
 * static listener, or else to the default EventBus unless listener-only mode is on. An optional
 * 3-second poll re-requests the identifier to detect a lost or swapped device.
 */
package com.selvonix.ace8android.communication;

import android.os.Handler;

import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.tsemp.TSEMP;
import com.selvonix.tsemp.TSEMPDevice;
import com.selvonix.tsemp.TSEMPSocket;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.message.parser.AliasNameParser;
import com.selvonix.tsemp.message.parser.GenDataParser;
import com.selvonix.tsemp.message.parser.ParserException;
import com.selvonix.tsemp.message.parser.ViewerIDParser;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicConnectionService implements ConnectionService {

    protected static final String GENERAL_DEVICE = "general";
    private static final Logger logger = LoggerFactory.getLogger(BasicConnectionService.class);
    /**
     * Static, so one setting applies to every instance; when true, events are dropped instead of
     * going to EventBus while no listener is set.
     */
    protected static boolean listenerOnly = false;
    /**
     * Static, so every instance shares it; when non-null it receives all events in place of
     * EventBus.
     */
    protected static ConnectionListener listener;

    /**
     * The app ids of the pending general-data, viewer-ID and alias-name requests; receivedMessage
     * compares each reply's app id with these and sets the matched one to -1 once it is handled.
     */
    private int getGenDataAppId;
    private int viewerAppId;
    private int deviceAliasAppId;
    /**
     * A snapshot taken when polling starts and on each poll run; the poll compares it with the
     * device's current identifier to notice a different device.
     */
    private String currentDeviceIdentifier;

    /**
     * Counts poll runs that had no viewer-ID reply. It is reset to 0 when a reply parses or the
     * device reports busy, and once it reaches 2 the next poll reports LOST_CONNECTION.
     */
    private int poolRunCountCheck = 0;

    /**
     * True from connected() until checkReadyStatus finds a name, a type and a real identifier;
     * while it is true, every received message triggers a readiness check.
     */
    private boolean checkReadyStatus = false;

    protected TSEMPDevice tsempDevice;

    protected ConnectThread connectThread;

    protected String currentAddress;

    /**
     * Polling step, run 3 seconds apart. With no replies, polling starts the count at 0: run 1
     * raises it to 1 and re-sends both requests, run 2 raises it to 2, and run 3 posts
     * LOST_CONNECTION and resets the count without rescheduling. A changed identifier posts
     * DEVICE_ID_CHANGED and also stops the rescheduling.
     */
    private final Runnable mGetIdRunnable = new Runnable() {
        @Override
        public void run() {
            if ((currentDeviceIdentifier != null && !currentDeviceIdentifier.equals(tsempDevice.getDeviceIdentifier()))) {
                currentDeviceIdentifier = tsempDevice.getDeviceIdentifier();
                postConnectionChange(ConnectionStatus.DEVICE_ID_CHANGED);
            } else if (poolRunCountCheck < 2) {
                poolRunCountCheck++;
                currentDeviceIdentifier = tsempDevice.getDeviceIdentifier();
                synchronized (BasicConnectionService.this) {
                    // The check runs under the service lock, so it does not overlap the
                    // synchronized disconnect(); a connection that is down or going down ends
                    // polling.
                    if (connectionStatus.equals(ConnectionStatus.DISCONNECTED) || connectionStatus.equals(ConnectionStatus.DISCONNECTING)) {
                        return;
                    }
                    getAliasName();
                    getDeviceId();
                    if (handler != null) {
                        handler.postDelayed(mGetIdRunnable, 3000);
                    }
                }
            } else {
                postConnectionChange(ConnectionStatus.LOST_CONNECTION);
                poolRunCountCheck = 0;
            }
        }
    };

    /**
     * connected() schedules this as a 10-second timeout, and checkReadyStatus cancels it once the
     * device is ready.
     */
    protected final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    protected ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    /**
     * Bound to the looper of the thread that creates the service; onDestroy sets it to null, after
     * which scheduling calls guarded by a null check are skipped.
     */
    private Handler handler = new Handler();

    /**
     * Disconnects while the handler still exists, so pending polls and the timeout are removed
     * before the handler is dropped.
     */
    public synchronized void onDestroy() {
        disconnect();
        handler = null;
    }

    @Override
    public synchronized void disconnect() {
        setDeviceIdPolling(false);
        if (handler != null) {
            handler.removeCallbacks(mGetIdRunnable);
            handler.removeCallbacks(mDisconnectRunnable);
        }
        if (tsempDevice != null) {
            tsempDevice.disconnect();
        }
    }

    protected void startReconnecting() {
        // Reconnects only when a non-empty address was remembered.
        if (currentAddress != null && !currentAddress.equals("")) {
            connect(currentAddress);
        }
    }

    /**
     * Uses the current device and drops the message when there is no device.
     */
    public void sendMessage(EMSMessage message, int actionId) {
        if (tsempDevice != null) {
            tsempDevice.sendMessage(message, -1, actionId, -1);
        }
    }

    protected synchronized void connected(TSEMPSocket socket, boolean useDVX) {
        if (socket != null) {
            // Status passes through CONNECTED_TARGET and then CONNECTING_DEVICE. The device starts
            // with the placeholder identifier GENERAL_DEVICE, which checkReadyStatus treats as not
            // yet identified.
            connectionStatus = ConnectionStatus.CONNECTED_TARGET;
            postConnectionChange(ConnectionStatus.CONNECTED_TARGET);
            tsempDevice = new TSEMP.DeviceFactory()
                    .setSocket(socket)
                    .setMessageHandler(this)
                    .setUseDVX(useDVX)
                    .setDeviceIdentifier(GENERAL_DEVICE)
                    .setMessageHandler(this)
                    .create();
            logger.debug("TSEMP device created: {}", tsempDevice.getDeviceIdentifier());
            connectionStatus = ConnectionStatus.CONNECTING_DEVICE;
            postConnectionChange(ConnectionStatus.CONNECTING_DEVICE);
            // Set before the requests go out so that their replies trigger readiness checks.
            checkReadyStatus = true;
            getDeviceId();
            getAliasName();
            getGenData();
            //Try to disconnect after 10s if device is not ready
            if (handler != null) {
                handler.postDelayed(mDisconnectRunnable, 10000);
            }
        } else {
            // With no socket, any existing device is closed.
            disconnect();
        }
    }

    @Override
    public String getStatusString(ConnectionStatus status) {
        return status.getStatusText();
    }

    @Override
    public void streamError(Exception e) {
        logger.error("TSEMP device error received", e);
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Unlike postConnectionChange, this posts only when the value actually changes.
     */
    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        if (this.connectionStatus != connectionStatus) {
            this.connectionStatus = connectionStatus;
            postConnectionChange(connectionStatus);
        }
    }

    /**
     * Requires a device, so it may be called only after connected() has created one.
     */
    public String getDeviceType() {
        return tsempDevice.getDeviceType();
    }

    public String getDeviceName() {
        return tsempDevice.getDeviceName();
    }

    public TSEMPDevice getDevice() {
        return tsempDevice;
    }

    /**
     * Writes the static field, so it replaces the listener for every other instance too.
     */
    public synchronized void setListener(ConnectionListener listener) {
        BasicConnectionService.listener = listener;
    }

    public synchronized void removeListener() {
        listener = null;
    }

    /**
     * Also turns on listener-only mode, so removing the listener later silences events instead of
     * falling back to EventBus.
     */
    protected void setListenerOnly(ConnectionListener listener) {
        BasicConnectionService.listener = listener;
        listenerOnly = true;
    }

    @Override
    public void receivedMessage(EMSMessage message, int actionId) {
        // Each reply is checked against all three pending ids in turn; a match clears that id to
        // -1, so a repeated reply is not handled twice.
        int appId = message.getAppId();
        if (appId == getGenDataAppId) {
            getGenDataAppId = -1;
            GenDataParser parser = new GenDataParser();
            try {
                parser.parse(message);
                tsempDevice.setDeviceType(parser.getTypeName());
                SessionInfo.getInstance().setInfo(parser);
                postDataChangeEvent(new DataChangeEvent(DataChangeEvent.DataEvent.TYPE, SessionInfo.getInstance().getTypeName()));
            } catch (ParserException e) {
                // A reply that fails to parse re-sends the request, which records a new app id.
                getGenData();
            }
        }
        if (appId == deviceAliasAppId) {
            deviceAliasAppId = -1;
            AliasNameParser parser = new AliasNameParser();
            try {
                // A reply that is not a general message leaves the device name empty rather than
                // null.
                if (MessageType.MESSAGE_TYPE_GENERAL.equals(message.getMessageType())) {
                    parser.parse(message);
                    String aliasName = parser.getAliasName();
                    // NAME is posted only when the alias differs from the stored name, but the
                    // name is stored either way.
                    if (!StringUtils.equals(tsempDevice.getDeviceName(), aliasName)) {
                        postDataChangeEvent(new DataChangeEvent(DataChangeEvent.DataEvent.NAME, aliasName));
                    }
                    tsempDevice.setDeviceName(aliasName);
                } else {
                    tsempDevice.setDeviceName("");
                }
            } catch (ParserException e) {
                getAliasName();
            }
        }
        if (appId == viewerAppId) {
            viewerAppId = -1;
            if (message.getMessageType() == MessageType.MESSAGE_TYPE_GENERAL) {
                try {
                    ViewerIDParser parser = new ViewerIDParser();
                    parser.parse(message);
                    tsempDevice.setDeviceIdentifier(parser.getViewerId());
                    postDataChangeEvent(new DataChangeEvent(DataChangeEvent.DataEvent.IDENTIFIER, tsempDevice.getDeviceIdentifier()));
                    // A parsed viewer ID shows the device is answering, so the poll's failure
                    // count starts again.
                    poolRunCountCheck = 0;
                } catch (ParserException e) {
                    getDeviceId();
                }
            } else if (MessageType.MESSAGE_TYPE_STATUS.equals(message.getMessageType()) && message.getStatusCode() != null && message.getStatusCode().equals(StatusMessage.EMS_CANNOT_PROCESS_NOW)) {
                poolRunCountCheck = 0;
                postConnectionChange(ConnectionStatus.DEVICE_BUSY);
            } else {
                getDeviceId();
            }
        }

        // This runs after the three handlers above, so a reply that has just filled the last field
        // completes readiness. Every message, matched or not, is then forwarded.
        if (checkReadyStatus) {
            checkReadyStatus();
        }
        postMessage(message);
    }

    private void checkReadyStatus() {
        String deviceName;
        String deviceType;
        String deviceIdentifier;
        if (tsempDevice != null) {
            deviceName = tsempDevice.getDeviceName();
        } else {
            deviceName = null;
        }
        if (tsempDevice != null) {
            deviceType = tsempDevice.getDeviceType();
        } else {
            deviceType = null;
        }
        if (tsempDevice != null) {
            deviceIdentifier = tsempDevice.getDeviceIdentifier();
        } else {
            deviceIdentifier = null;
        }

        logger.debug("Checking read status, deviceName: {}, deviceType: {}, deviceIdentifier: {}", deviceName, deviceType, deviceIdentifier);

        // Ready means the name and type are set and the identifier is no longer the placeholder
        // from connected(). For example, after the alias and gen-data replies but before the
        // viewer-ID reply, the identifier is still general, so the check fails and the timeout
        // stays armed.
        if (deviceName != null && deviceType != null && !("general".equals(deviceIdentifier))) {
            checkReadyStatus = false;
            handler.removeCallbacks(mDisconnectRunnable);
            connectionStatus = ConnectionStatus.CONNECTED_DEVICE;
            // Device creation is announced before CONNECTED_DEVICE. The field is already set, so
            // postConnectionChange only dispatches.
            postDeviceCreation();
            postConnectionChange(connectionStatus);
        }
    }

    /**
     * Each request builder records the new message's app id before sending so that receivedMessage
     * can match the reply. Calling it again replaces the pending id, and a reply to the older
     * request is then ignored.
     */
    protected void getAliasName() {
        EMSMessage message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL)
                .withRunningAppId()
                .withCommand(GeneralMessage.EMS_ALIAS_NAME).build();
        deviceAliasAppId = message.getAppId();
        sendMessage(message, -1);
    }

    protected void getGenData() {
        EMSMessage message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL)
                .withRunningAppId()
                .withCommand(GeneralMessage.EMS_GET_GEN_DATA).build();
        getGenDataAppId = message.getAppId();
        sendMessage(message, -1);
    }

    protected void getDeviceId() {
        EMSMessage message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL)
                .withRunningAppId()
                .withCommand(GeneralMessage.EMS_GET_VIEWER_ID).build();
        viewerAppId = message.getAppId();
        sendMessage(message, -1);
    }

    /**
     * Enabling needs a device, because it snapshots the device's identifier. It restarts the
     * failure count and replaces any pending poll with one due in 3 seconds.
     */
    public void setDeviceIdPolling(boolean isEnable) {
        if (isEnable) {
            if (handler != null) {
                poolRunCountCheck = 0;
                handler.removeCallbacks(mGetIdRunnable);
                currentDeviceIdentifier = tsempDevice.getDeviceIdentifier();
                handler.postDelayed(mGetIdRunnable, 3000);
            }
        } else if (handler != null) {
            handler.removeCallbacks(mGetIdRunnable);
        }
    }

    /**
     * Updates the field first and then always dispatches, even when the status is unchanged.
     */
    protected void postConnectionChange(ConnectionStatus status) {
        if (!connectionStatus.equals(status)) {
            logger.warn("Updating connection status from service from: " + connectionStatus + " to " + status);
            connectionStatus = status;
        }
        // Dispatch order used by every post method here: the listener if one is set, otherwise
        // EventBus unless listener-only mode is on.
        if (listener != null) {
            listener.connectionStatusChanged(status);
        } else if (!listenerOnly) {
            EventBus.getDefault().post(status);
        }
    }

    protected void postMessage(EMSMessage message) {
        if (listener != null) {
            listener.messageReceived(message);
        } else if (!listenerOnly) {
            EventBus.getDefault().post(message);
        }
    }

    protected void postDataChangeEvent(DataChangeEvent event) {
        if (listener != null) {
            // Each event type goes to its own listener callback, with the data converted to a
            // string.
            switch (event.dataEvent) {
                case NAME:
                    listener.connectionDeviceNameChanged(event.data.toString());
                    break;
                case TYPE:
                    listener.connectionDeviceTypeChanged(event.data.toString());
                    break;
                case IDENTIFIER:
                    listener.connectionDeviceIdentifierChanged(event.data.toString());
                    break;
                default:
                    logger.error("Unknown Data change event!");
                    break;
            }
        } else if (!listenerOnly) {
            EventBus.getDefault().post(event);
        }
    }

    public abstract class ConnectThread extends Thread {
        @Override
        public abstract void run();

        public abstract void cancel();
    }

    private static ConnectionListener getListener() {
        return listener;
    }

    /**
     * Static variant for callers without an instance; it only dispatches and leaves every
     * instance's status field unchanged.
     */
    protected static void postStaticConnectionChange(ConnectionStatus status) {
        if (getListener() != null) {
            getListener().connectionStatusChanged(status);
        } else if (!listenerOnly) {
            EventBus.getDefault().post(status);
        }
    }

    /**
     * Only the listener is told; device creation is never posted to EventBus.
     */
    protected void postDeviceCreation() {
        if (listener != null) {
            listener.deviceCreated();
        }
    }
}
