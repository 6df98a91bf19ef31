/*
 * Numbers the Messenger commands and reports exchanged between the app and CommunicationService,
 * pairing each what code with a readable label. Senders put getValue() into Message.what, and the
 * receiver maps it back with getMessageType, which falls back to UNDEFINED_MESSAGE. Some codes
 * travel both ways; for example, INIT_MESSAGE and the UPDATE_DEVICE codes are both received and
 * sent by the service.
 */
package com.selvonix.ace8android;

//TODO: add some own class to encapsulate this stuff independently
//TODO: add propper distinguishing if send from one direction or other

enum CommunicationServiceMessages {
    UNDEFINED_MESSAGE(0, "Undefined"),
    INIT_MESSAGE(1, "Initialization"),

    // Service commands
    DISCONNECT_DEVICE(3, "Disconnect device"),
    CONNECT_BT_DEVICE(4, "Connect BT"),
    CONNECT_USB_DEVICE(5, "Connect USB"),
    CONNECT_IP_DEVICE(6, "Connect IP"),
    CONNECT_BT_LE_DEVICE(7, "Connect BT LE"),
    RECONNECT_DEVICE(8, "Reconnect device"),

    // Service reporting changes/status
    DEVICE_CREATED(9, "Device created and connected"),
    DEVICE_PERMISSION_CHANGED(10, "Device permission changed"),
    LOST_DEVICE_CONNECTION(11, "Lost device connection"),
    INFORM_DEVICE_CONFIGURATION_FILES_LOADING(20, "Device configuration files be loaded"),
    INFORM_DEVICE_CONFIGURATION_FILES_LOADED(21, "Device configuration files loaded"),

    // Service status/information updates
    UPDATE_CONNECTION_STATUS(22, "Connection status"),
    UPDATE_DEVICE_IDENTIFIER(23, "Identifier changed"),
    UPDATE_DEVICE_TYPE(24, "Device type changed"),
    UPDATE_DEVICE_NAME(25,"Device name changed"),

    // Utility
    CLEAN_COMMUNICATION(30, "Clean communication"),
    REQUEST_STATUS_UPDATE(31, "Request status update"),
    SET_DEVICE_ID_POLLING(32, "Set id polling"),
    SET_TSEMP_MESSENGER(33, "TSEMP messenger"),
    PING_PONG(41, "Ping Pong");

    /**
     * Wire code placed in Message.what. Codes are unique but not contiguous: 2, 12 to 19, 26 to 29
     * and 34 to 40 are unassigned.
     */
    int value;
    /**
     * Readable label returned by getName; the enum's own name() still gives the constant name,
     * such as PING_PONG.
     */
    String name;

    CommunicationServiceMessages(int value, String name)
    {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public int getValue() { return value; }

    /**
     * Linear lookup over every constant except UNDEFINED_MESSAGE; the order of the tests does not
     * matter because codes are unique. Any code not listed, such as 2 or 99, yields
     * UNDEFINED_MESSAGE, so a new constant is recognized only once it is added here.
     */
    public static CommunicationServiceMessages getMessageType(int value) {
        if (INIT_MESSAGE.value == value) {
            return INIT_MESSAGE;
        } else if (DISCONNECT_DEVICE.value == value) {
            return DISCONNECT_DEVICE;
        } else if (CONNECT_BT_DEVICE.value == value) {
            return CONNECT_BT_DEVICE;
        }  else if (CONNECT_USB_DEVICE.value == value) {
            return CONNECT_USB_DEVICE;
        }  else if (UPDATE_CONNECTION_STATUS.value == value) {
            return UPDATE_CONNECTION_STATUS;
        }  else if (CONNECT_IP_DEVICE.value == value) {
            return CONNECT_IP_DEVICE;
        }  else if (CONNECT_BT_LE_DEVICE.value == value) {
            return CONNECT_BT_LE_DEVICE;
        }   else if (DEVICE_CREATED.value == value) {
            return DEVICE_CREATED;
        }  else if (RECONNECT_DEVICE.value == value) {
            return RECONNECT_DEVICE;
        }  else if (CLEAN_COMMUNICATION.value == value) {
            return CLEAN_COMMUNICATION;
        } else if (LOST_DEVICE_CONNECTION.value == value) {
            return LOST_DEVICE_CONNECTION;
        } else if (UPDATE_DEVICE_IDENTIFIER.value == value) {
            return UPDATE_DEVICE_IDENTIFIER;
        } else if (UPDATE_DEVICE_TYPE.value == value) {
            return UPDATE_DEVICE_TYPE;
        } else if (UPDATE_DEVICE_NAME.value == value) {
            return UPDATE_DEVICE_NAME;
        } else if (INFORM_DEVICE_CONFIGURATION_FILES_LOADED.value == value) {
            return INFORM_DEVICE_CONFIGURATION_FILES_LOADED;
        } else if (INFORM_DEVICE_CONFIGURATION_FILES_LOADING.value == value) {
            return INFORM_DEVICE_CONFIGURATION_FILES_LOADING;
        } else if (SET_DEVICE_ID_POLLING.value == value) {
            return SET_DEVICE_ID_POLLING;
        }else if (DEVICE_PERMISSION_CHANGED.value == value) {
            return DEVICE_PERMISSION_CHANGED;
        } else if (REQUEST_STATUS_UPDATE.value == value) {
            return REQUEST_STATUS_UPDATE;
        }   else if (SET_TSEMP_MESSENGER.value == value) {
            return SET_TSEMP_MESSENGER;
        } else if (PING_PONG.value == value) {
            return PING_PONG;
        }
        return UNDEFINED_MESSAGE;
    }


}
