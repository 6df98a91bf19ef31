/*
 * Adds plain-text authentication on top of TSEMPDevice. init installs secureMessageHandler as the
 * base device's handler, while setMessageHandler only stores the user's handler, to which
 * secureMessageHandler forwards. authenticate sends a start-session security message and records
 * its app id, and the matching reply decides success or failure. The authenticated flag gates
 * every public sendMessage overload. Calling disconnect while authenticated first sends a
 * stop-session message, and the real disconnect happens when its reply arrives. The plain-text
 * handler is used without null checks, so it must be set before any authentication status comes
 * in.
 */
package com.selvonix.tsemp;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.SecurityMessage;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.utils.PascalString;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SecureTSEMP device is an implementation of the entity that provided the additional security layer to a
 * TSEMPDevice.
 *
 */
public class SecureTSEMPDevice extends TSEMPDevice {

    /**
     * -1 means no request is pending. compareAndSet against an incoming app id both matches a
     * reply and clears the slot, so each reply is consumed once.
     */
    private final AtomicInteger secuAppId = new AtomicInteger(-1);
    private final AtomicInteger secuStopAppId = new AtomicInteger(-1);

    /**
     * Starts true, so messages can be sent until the device reports that authentication is
     * required.
     */
    private final AtomicBoolean authenticated = new AtomicBoolean(true);

    /**
     * The user's handler; it receives every message that secureMessageHandler does not consume.
     */
    private MessageHandler messageHandler;
    private PlainTextAuthenticationHandler plainTextAuthenticationHandler;

    private MessageHandler secureMessageHandler = new MessageHandler() {

        private void authRequired() {
            // getAndSet(false) prompts only on the first authentication-required status. Further
            // ones are ignored until authenticated is set true again, and sending is blocked in
            // the meantime.
            if (authenticated.getAndSet(false)) {
                String authstr = plainTextAuthenticationHandler.onAuthenticationRequired();
                authenticate(authstr);
            }
        }

        private void authSuccess() {
            authenticated.set(true);
            plainTextAuthenticationHandler.onAuthenticationSuccess();
        }

        private void authFailed() {
            authenticated.set(false);
            plainTextAuthenticationHandler.onAuthenticationFailed();
        }

        @Override
        public void receivedMessage(EMSMessage emsMessage, int priority) {

            // Only the reply to the pending start-session request is treated as an authentication
            // result. An authentication-required status on any other message prompts authentication.
            // Every other message goes to the user's handler.
            if (secuAppId.compareAndSet(emsMessage.getAppId(), -1)) {
                if (MessageType.MESSAGE_TYPE_STATUS.equals(emsMessage.getMessageType())) {
                    // Status message -> handle status code
                    if (StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_REQUIRED.equals(emsMessage.getStatusCode())) {
                        // Authentication required
                        authRequired();
                    } else if (StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_INVALID.equals(emsMessage.getStatusCode())) {
                        // Auth failed
                        authFailed();
                    } else if (StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_DISABLED.equals(emsMessage.getStatusCode())) {
                        // Authentication disabled -> authfailed
                        authFailed();
                    } else if (StatusMessage.EMS_STATUS_OK.equals(emsMessage.getStatusCode())) {
                        // Authentication was success
                        authSuccess();
                    } else {
                        // Unknown -> failed
                        authFailed();
                    }
                } else {
                    // A reply to the start-session request that is not a status message counts as
                    // a failed authentication.
                    authFailed();
                }
            } else {
                // The stop-session reply triggers the real disconnect. authenticated is already
                // false by then, so disconnect goes straight to super.disconnect, and the reply is
                // still forwarded to the user's handler below.
                if (secuStopAppId.compareAndSet(emsMessage.getAppId(), -1)) {
                    SecureTSEMPDevice.this.disconnect();
                } else if (MessageType.MESSAGE_TYPE_STATUS.equals(emsMessage.getMessageType())
                        && StatusMessage.EMS_PLAIN_TEXT_AUTHENTICATION_REQUIRED.equals(emsMessage.getStatusCode())) {
                    authRequired();
                    // Consumed here so that the user's handler never sees the authentication
                    // prompt.
                    return;
                }
                messageHandler.receivedMessage(emsMessage, priority);
            }
        }

        @Override
        public void streamError(Exception e) {
            messageHandler.streamError(e);
        }
    };

    public SecureTSEMPDevice(TSEMPSocket socket) {
        super(socket);
    }

    public SecureTSEMPDevice(TSEMPInStream instream, TSEMPOutStream outstream) {
        super(instream, outstream);
    }

    @Override
    public void init() {
        authenticated.set(true);
        // Goes to super because this class's setMessageHandler override only stores the user's
        // handler.
        super.setMessageHandler(secureMessageHandler);
        super.init();
    }

    @Override
    public void disconnect() {
        // First call while authenticated: sets the flag false and sends stop-session. A second
        // call, for example from the stop reply at receivedMessage, finds false and really
        // disconnects.
        if (authenticated.getAndSet(false)) {
            clearQueue();
            EMSMessage emsMessage = (new EMSMessage.Factory(MessageType.MESSAGE_TYPE_SECURITY))
                    .withCommand(SecurityMessage.EMS_PLAIN_TEXT_AUTHENTICATION_STOP_SESSION).withRunningAppId().build();
            secuStopAppId.set(emsMessage.getAppId());
            // Calls super directly because the overridden sendMessage would throw, authenticated
            // having just been set false.
            super.sendMessage(emsMessage, -1, -1, -1);
        } else {
            super.disconnect();
        }
    }

    @Override
    public void sendMessage(EMSMessage emsMessage) {
        // Each sendMessage overload throws SecurityException instead of sending while not
        // authenticated.
        if (authenticated.get()) {
            super.sendMessage(emsMessage);
        } else {
            throw new SecurityException("Not authenticated");
        }
    }

    @Override
    public void sendMessage(EMSMessage emsMessage, int timeout, int retries) {
        if (authenticated.get()) {
            super.sendMessage(emsMessage, timeout, retries);
        } else {
            throw new SecurityException("Not authenticated");
        }
    }

    @Override
    public void sendMessage(EMSMessage emsMessage, int timeout) {
        if (authenticated.get()) {
            super.sendMessage(emsMessage, timeout);
        } else {
            throw new SecurityException("Not authenticated");
        }
    }

    @Override
    public void sendMessage(EMSMessage emsMessage, int timeout, int retries, int priority) {
        if (authenticated.get()) {
            super.sendMessage(emsMessage, timeout, retries, priority);
        } else {
            throw new SecurityException("Not authenticated");
        }
    }

    @Override
    public void setMessageHandler(MessageHandler messageHandler) {
        // The base device keeps secureMessageHandler; this handler only receives what it forwards.
        this.messageHandler = messageHandler;
    }

    /**
     * Setter for the PlainTextAuthenticationHandler
     * 
     * @param plainTextAuthenticationHandler
     */
    public void setPlainTextAuthenticationHandler(PlainTextAuthenticationHandler plainTextAuthenticationHandler) {
        this.plainTextAuthenticationHandler = plainTextAuthenticationHandler;
    }

    /**
     * Authenticate the connetion. Authenticaton string must be <em>USERNAME;PASSWORD</em> format.
     * 
     * @param authstr
     */
    public void authenticate(String authstr) {
        // A null credential string leads to disconnect. If not authenticated, that disconnects at
        // once without a stop-session message.
        if (authstr == null) {
            disconnect();
        } else {
            // "user;pass" splits into two parts and is accepted. "a;b;c" gives three parts, and
            // "user;" gives one because String.split drops trailing empty strings, so both report
            // failure without sending anything.
            String[] authValues = authstr.split(";");
            if (authValues.length != 2) {
                plainTextAuthenticationHandler.onAuthenticationFailed();
            } else {
                byte[] username = PascalString.generatePascalString(authValues[0]);
                byte[] password = PascalString.generatePascalString(authValues[1]);
                // The payload is the username's Pascal string followed immediately by the
                // password's.
                byte[] payload = new byte[username.length + password.length];
                System.arraycopy(username, 0, payload, 0, username.length);
                System.arraycopy(password, 0, payload, username.length, password.length);
                EMSMessage emsMessage = (new EMSMessage.Factory(MessageType.MESSAGE_TYPE_SECURITY))
                        .withCommand(SecurityMessage.EMS_PLAIN_TEXT_AUTHENTICATION_START_SESSION).withPayload(payload)
                        .withRunningAppId().build();
                // Recorded before sending so that the reply matches secuAppId even if it arrives
                // quickly.
                secuAppId.set(emsMessage.getAppId());
                // Uses super because authenticated is false during an authentication attempt, so
                // the guarded overloads would throw.
                super.sendMessage(emsMessage, -1, -1, -1);
            }
        }
    }
}
