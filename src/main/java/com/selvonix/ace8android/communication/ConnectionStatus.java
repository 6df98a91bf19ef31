/*
 * Connection states that run from permission and device problems through adapter and device
 * connection to ready, with display texts and group checks that classify each state.
 */
package com.selvonix.ace8android.communication;

public enum ConnectionStatus {

    NO_PERMISSION,
    NO_DEVICES,
    DEVICE_ID_CHANGED,
    LOST_CONNECTION,
    DEVICE_BUSY,
    DISCONNECTING,
    DISCONNECTED,
    CONNECTING_TARGET,
    CONNECTED_TARGET,
    CONNECTING_DEVICE,
    CONNECTED_DEVICE,
    READY;

    public String getStatusText() {
        switch (this) {
            case NO_PERMISSION:
                return "no permission";
            case NO_DEVICES:
                return "no devices";
            case DEVICE_ID_CHANGED:
                return "device id changed";
            case LOST_CONNECTION:
                return "lost connection";
            case DEVICE_BUSY:
                return "device is busy";
            case DISCONNECTING:
                return "disconnecting";
            case DISCONNECTED:
                return "disconnected";
            case CONNECTING_TARGET:
                return "connecting to adapter";
            case CONNECTED_TARGET:
                return "connected to adapter";
            case CONNECTING_DEVICE:
                return "connecting to device";
            case CONNECTED_DEVICE:
                return "connected to device";
            case READY:
                return "ready";
            default:
                // Unreachable for the current constants; it would build text from the name,
                // lower-cased and with each underscore turned into a space.
                return this.toString().toLowerCase().replace('_', ' ');
        }
    }

    /**
     * Failure and end states count as lost; DEVICE_BUSY, DISCONNECTING and the connecting and
     * connected states do not.
     */
    public boolean isLost() {
        switch (this) {
            case NO_PERMISSION:
            case NO_DEVICES:
            case DEVICE_ID_CHANGED:
            case LOST_CONNECTION:
            case DISCONNECTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * CONNECTED_TARGET still counts as connecting, since at that point only the adapter, not the
     * device, is connected.
     */
    public boolean isConnecting() {
        switch (this) {
            case CONNECTING_TARGET:
            case CONNECTED_TARGET:
            case CONNECTING_DEVICE:
                return true;
            default:
                return false;
        }
    }

    public boolean isDisconnecting() {
        switch (this) {
            case DISCONNECTING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only CONNECTED_DEVICE counts as connected; READY is checked separately by isReady.
     */
    public boolean isConnected() {
        return this.equals(CONNECTED_DEVICE);
    }

    public boolean isReady() {
        return this.equals(READY);
    }

    public boolean isDisconnected() {
        return this.equals(DISCONNECTED);
    }
}
