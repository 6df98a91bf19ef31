package com.selvonix.tsemp;

import com.selvonix.tsemp.message.DVXMessage;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.utils.Pair;

import java.io.IOException;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Sends EMS messages over a pair of streams with at most messageBufferSize awaiting a response;
 * replies are matched to sent messages by appId, and each sent message gets a timeout that retries
 * it or reports a timeout status.
 */
public class TSEMPDevice {

    // Logger nodes
    private final static Logger log = LoggerFactory.getLogger(TSEMPDevice.class);
    private final static Marker TSEMP_STATS_MARKER = MarkerFactory.getMarker("TSEMP_STATS");
    private final static Marker TSEMP_MSG_MARKER = MarkerFactory.getMarker("TSEMP_MSG_MARKER");

    // Required parameters
    private MessageHandler messageHandler;

    // Device features
    private boolean useDVX = false;

    // Optional parameters
    private String deviceIdentifier = null;

    // Static device parameters
    private String deviceType = null;
    private String deviceName = null;

    // Initialize Queue and Timeouts
    private final Deque<MessageEntry> sendQueue = new LinkedList<>();
    /**
     * Keyed by the appId of a sent message, holding its mappingId and the scheduled timeout task.
     * An entry present means the message still awaits a response; whoever removes it first, reply
     * or timeout, handles that message.
     */
    private Map<Integer, Pair<Integer, ScheduledFuture>> timeouts =
            Collections.synchronizedMap(new HashMap<Integer, Pair<Integer, ScheduledFuture>>());

    // Internal
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Messages written but not yet answered or timed out. Changed only while holding the sendQueue
     * lock, and never decremented below zero.
     */
    private AtomicInteger sendingCount = new AtomicInteger(0); // Currently sent messages

    // Message statistics
    private AtomicInteger messagesReceived = new AtomicInteger(0);
    private AtomicInteger messagesSent = new AtomicInteger(0);

    // Default constants
    private static final int DVX_DEVICE_MESSAGE_BUFFER_SIZE = 1;
    private static final int DEFAULT_MESSAGE_BUFFER_SIZE = 2;
    private static final int DEFAULT_MESSAGE_BUFFER_LEN = 256;
    private static final int DEFAULT_MESSAGE_TIMEOUT_PERIOD = 1000; // in milliseconds. Applies to TSEMP devices
    private static final int DVX_MESSAGE_TIMEOUT_PERIOD = 250; // in milliseconds. Applies to DVX devices

    // Thread constants
    private static final int MAX_TIMEOUT = 10000; // Longest timeout in milliseconds - 10 seconds
    private static final int MIN_TIMEOUT = 250; // Shortest timeout in milliseconds - 250 milliseconds
    private static final int MAX_RETRY = 5; // Most retries for 1 message
    private static final int MIN_RETRY = 0; // Fewest retries for 1 message

    // Message parameters
    private int messageBufferSize = DEFAULT_MESSAGE_BUFFER_SIZE; // Max number of messages awaiting response at once
    private int messageBufferLength = DEFAULT_MESSAGE_BUFFER_LEN;
    private int timeout = DEFAULT_MESSAGE_TIMEOUT_PERIOD;

    // Other
    private final TSEMPInStream inStream;
    private final TSEMPOutStream outStream;

    private final ReadThread readThread;
    private final SendThread sendThread;
    private final ExecutorService pool;
    private final ScheduledExecutorService callbackPool;
    private TSEMPSocket socket;

    public TSEMPDevice(final TSEMPInStream inStream, final TSEMPOutStream outStream) {
        // Set input and output streams
        this.inStream = inStream;
        this.outStream = outStream;

        // Setup threads
        readThread = new ReadThread();
        sendThread = new SendThread();

        // One thread for the read loop and one for the send loop; both run for the device's whole
        // life.
        pool = Executors.newFixedThreadPool(2);
        // A single thread runs timeouts and handler callbacks, so they reach the message handler
        // one at a time.
        callbackPool = Executors.newScheduledThreadPool(1);
    }

    public TSEMPDevice(final TSEMPSocket socket) {
        this(socket.getInputStream(), socket.getOutputStream());
        this.socket = socket;
    }

    /**
     * Only turning DVX on changes timeout and buffer size; turning it off leaves them as they
     * were. Call before setTimeout or setMessageBufferSize, or those values are overwritten.
     */
    public void useDVX(final boolean useDVX) {
        this.useDVX = useDVX;

        if (useDVX) {
            this.timeout = DVX_MESSAGE_TIMEOUT_PERIOD;
            this.messageBufferSize = DVX_DEVICE_MESSAGE_BUFFER_SIZE;
        }

    }

    /**
     * Set the message handler to receive the messages
     */
    public void setMessageHandler(final MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Set device identifier
     *
     * @param deviceIdentifier arbitrary identifier for this device
     */
    public void setDeviceIdentifier(final String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    /**
     * Get current device identifier
     */
    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    /**
     * Set the size of the message buffer for this device
     */
    public void setMessageBufferSize(final int messageBufferSize) {
        this.messageBufferSize = messageBufferSize;
    }

    /**
     * Retrieve the size of the message buffer for this device
     */
    public int getMessageBufferSize() {
        return messageBufferSize;
    }

    /**
     * Set the maximum size of a message to be received in this device
     */
    public void setMessageBufferLength(final int messageBufferLength) {
        this.messageBufferLength = messageBufferLength;
    }

    /**
     * Get the maximum size of a message to be received in this device
     */
    public int getMessageBufferLength() {
        return messageBufferLength;
    }

    /**
     * Set the timeout for messages in milliseconds
     *
     * @param timeout in milliseconds
     */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * Get the default message timeout in milliseconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Set the device type
     */
    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Set the device name
     */
    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Initialization call
     * This method starts the device and all necessary threads
     */
    public void init() {
        // Check and set are separate steps, so two concurrent init calls can both start the
        // threads.
        if (!running.get()) {
            running.set(true);
            pool.execute(readThread);
            pool.execute(sendThread);
        }
    }

    /**
     * Disconnect the device, stop threads and reset queues and statistics
     */
    public void disconnect() {
        if (running.get()) {
            running.set(false);
            readThread.stop();
            sendThread.stop();

            // Wakes the send thread out of wait() so it can see it was stopped and exit.
            synchronized (sendQueue) {
                sendQueue.notifyAll();
            }

            sendQueue.clear();
            timeouts.clear();

            // Closing the streams unblocks a read in progress; the read thread then sees isRunning
            // false and leaves its loop.
            closeSocket();

            shutdownAndAwaitTermination(callbackPool);
            shutdownAndAwaitTermination(pool);

            // Cleared again because a thread may have queued or scheduled something between the
            // first clear and pool shutdown.
            timeouts.clear();
            sendQueue.clear();
            sendingCount.set(0);
            messagesSent.set(0);
            messagesReceived.set(0);
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log.error("Error while closing socket", e);
            }
        } else {
            try {
                outStream.close();
            } catch (IOException e) {
                log.error("Error while out stream", e);
            }

            try {
                inStream.close();
            } catch (IOException e) {
                log.error("Error while in stream", e);
            }
        }
    }

    /**
     * Clear the sending queue for this device
     * Note: Does not affect messages currently in sending process
     */
    protected void clearQueue() {
        synchronized (sendQueue) {
            if (running.get()) {
                sendQueue.clear();
            }
        }
    }

    /**
     * Enqueue message using message specific mappingId. These messages are sent
     * with FIFO order. Uses default device timeout and 0 retries
     *
     * @param message The EMS Message to send
     */
    public void sendMessage(final EMSMessage message) {
        // -1 for mappingId, timeout and retry selects the appId, the device timeout and no retries
        // in MessageEntry.
        sendMessage(message, -1, -1, -1);
    }

    /**
     * Enqueue message using message specific mappingId. These messages are sent
     * with FIFO order. Uses given timeout parameter and optional retry parameter
     *
     * @param message The EMS Message to send
     * @param timeout The timeout to listen for an answer
     * @param retry   If the queued message times out, retry this many times
     */
    public void sendMessage(final EMSMessage message, final int timeout, final int retry) {
        sendMessage(message, -1, timeout, retry);
    }

    /**
     * Enqueue message using given mappingId. These messages are sent with FIFO order
     *
     * @param message   The EMS Message to send
     * @param mappingId The MappingId associated with the EMS Message
     */
    public void sendMessage(final EMSMessage message, final int mappingId) {
        sendMessage(message, mappingId, -1, -1);
    }

    /**
     * Enqueue message using given mappingId. These messages are sent with FIFO order
     * Uses given timeout parameter and optional retry parameter
     *
     * @param message   The EMS Message to send
     * @param mappingId The MappingId associated with the EMS Message
     * @param timeout   The timeout to listen for an answer
     * @param retry     If the queued message times out, retry this many times
     */
    public void sendMessage(final EMSMessage message, final int mappingId, final int timeout, final int retry) {
        queueLast(new MessageEntry(mappingId, message, timeout, retry));
    }

    /**
     * Await termination for the given ExecutorService and then shutdown it
     */
    private void shutdownAndAwaitTermination(final ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(3, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(3, TimeUnit.SECONDS))
                    log.error("Pool({}) did not terminate", pool.getClass().getName());
                else
                    log.debug("Pool({}) terminated", pool.getClass().getName());
            } else
                log.debug("Pool({}) terminated", pool.getClass().getName());
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    // Thread management methods

    /**
     * Enqueue at last
     */
    private void queueLast(final MessageEntry messageEntry) {
        // Messages sent while the device is not running are dropped without notice.
        synchronized (sendQueue) {
            if (!running.get()) { // Device not running
                return;
            }
            if (log.isDebugEnabled(TSEMP_MSG_MARKER))
                log.debug(TSEMP_MSG_MARKER, "Queue last: {}", messageEntry);
            sendQueue.addLast(messageEntry);
            // notify, not notifyAll, is enough because the send thread is the only waiter.
            sendQueue.notify();
        }
    }

    /**
     * Enqueue first
     */
    private void queueFirst(final MessageEntry messageEntry) {
        synchronized (sendQueue) {
            if (!running.get()) { // Device not running
                return;
            }
            if (log.isDebugEnabled(TSEMP_MSG_MARKER))
                log.debug(TSEMP_MSG_MARKER, "Queue first: {}", messageEntry);
            // A retried message goes to the front so it is resent before newer messages.
            sendQueue.addFirst(messageEntry);
            sendQueue.notify();
        }
    }

    private void messageReceived() {
        this.messageReceived(true);
    }

    /**
     * Just indicates that a message is received - regardless if the answer was positive or not
     * Should be called whether the received message was valid or not
     *
     * @param notify whether to wake up the sending thread
     */
    private void messageReceived(final boolean notify) {
        // The count changes under the queue lock so the send thread's capacity check and wait see
        // a consistent value.
        synchronized (sendQueue) {
            if (sendingCount.get() > 0) {
                sendingCount.decrementAndGet();
            }

            if (notify)
                sendQueue.notify();
        }
    }

    /**
     * Handles the timeout of a sent message: retries it or reports a timeout response
     */
    private class TimeoutRunnable implements Runnable {

        private final MessageEntry messageEntry;

        private TimeoutRunnable(final MessageEntry messageEntry) {
            this.messageEntry = messageEntry;
        }

        public void run() {
            int appId = messageEntry.message.getAppId();

            // Message has timed out
            Pair<Integer, ScheduledFuture> pair = timeouts.remove(appId);
            if (pair != null) {
                int mappingId = pair.left;
                // canRetry uses up one retry and gives the message a new appId, so a late reply to
                // the old appId is ignored.
                if (messageEntry.canRetry()) {
                    // No notify here because queueFirst notifies right after.
                    messageReceived(false);
                    queueFirst(messageEntry);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(TSEMP_MSG_MARKER, "Message has timed out: {}", messageEntry);
                    }
                    messageReceived();

                    EMSMessage responseMessage = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_STATUS)
                            .withAppId(appId)
                            .withResponse(true)
                            .withCommand(StatusMessage.EMS_ROUTER_RESPONSE_TIMEOUT)
                            .build();

                    messageHandler.receivedMessage(responseMessage, mappingId);
                }
            }
        }
    }

    /**
     * Runnable to handle the TSEMP receive loop
     */
    private class ReadThread implements Runnable {

        private int receivedChars;
        private byte[] receivedMessage;
        private AtomicBoolean isRunning = new AtomicBoolean(true);

        public void stop() {
            isRunning.set(false);
        }

        public void run() {

            log.info("BEGIN Read Runnable");

            // Frames longer than messageBufferLength are dropped as corrupted; the length is read
            // once when the thread starts.
            final byte[] storedBytes = new byte[messageBufferLength];
            receivedMessage = new byte[messageBufferLength];
            receivedChars = 0;
            while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    int bytesRead = inStream.read(storedBytes);
                    // End-of-stream ends the loop; reads of zero bytes are skipped and the loop
                    // reads again.
                    if (bytesRead < 0) {
                        log.info("End of stream reached");
                        break;
                    }
                    if (bytesRead > 0) {
                        handleBytes(storedBytes, bytesRead);
                    }
                } catch (IOException ex) {
                    // Errors during normal running go to the handler and end the loop; after
                    // stop they are ignored and end the loop.
                    if (isRunning.get()) {
                        messageHandler.streamError(ex);
                        break;
                    } else {
                        log.debug("Exception ignored due shutdown", ex);
                        break;
                    }
                }
            }

            log.info("END Read Runnable");
        }

        private void handleBytes(final byte[] bytes, final int len) {
            if (useDVX)
                handleDVXMessage(bytes, len);
            else
                handleEMSMessage(bytes, len);
        }

        private void handleDVXMessage(final byte[] bytes, final int len) {
            for (int i = 0; i < len; ++i) {
                // Bytes before a 0x5E start byte are discarded; once a frame has started, every
                // byte is kept up to the 0x5F end byte.
                if ((receivedChars != 0) || (bytes[i] == DVXMessage.DVX_START_CHAR)) {
                    byte[] msgArr = receivedMessage;
                    // On overflow the rest of this read is dropped too; the awaiting message's
                    // slot is freed by its timeout.
                    if (receivedChars >= msgArr.length) {
                        log.error("Corrupted DVX message, exceeds buffer length {}", msgArr.length);
                        receivedChars = 0;
                        return;
                    }
                    msgArr[receivedChars++] = bytes[i];
                    if (bytes[i] == DVXMessage.DVX_END_CHAR) {
                        final byte[] dvxMsgPayload = new byte[receivedChars];
                        System.arraycopy(msgArr, 0, dvxMsgPayload, 0, receivedChars);
                        DVXMessage msg = new DVXMessage(dvxMsgPayload);
                        if (msg.isValid()) {
                            log.debug("Valid DVX message");
                            handleMessage(msg.getPayload());
                            receivedChars = 0;
                        } else {
                            log.error("Corrupted DVX message");
                            receivedChars = 0;
                            return;
                        }
                    }
                }
            }
        }

        /**
         * In EMS mode every read is taken to be exactly one whole message.
         */
        private void handleEMSMessage(final byte[] bytes, final int len) {
            final byte[] msgPayload = new byte[len];
            System.arraycopy(bytes, 0, msgPayload, 0, len);
            handleMessage(msgPayload);
        }

        private void handleMessage(final byte[] bytes) {
            // Reads shorter than 6 bytes are ignored.
            if (bytes.length < 6) {
                return;
            }

            EMSMessage message = new EMSMessage(bytes);
            int mappingId;
            synchronized (sendQueue) {
                // Done under the queue lock so it cannot race the send thread putting this appId
                // into the map.
                Pair<Integer, ScheduledFuture> pair = timeouts.remove(message.getAppId());
                if (pair == null) {
                    if (log.isDebugEnabled(TSEMP_MSG_MARKER))
                        log.debug(TSEMP_MSG_MARKER, "Ignoring message, no longer queued: {}", message);
                    return;
                }
                ScheduledFuture timeout = pair.right;
                mappingId = pair.left;
                timeout.cancel(true);

                if (log.isTraceEnabled(TSEMP_STATS_MARKER)) {
                    log.trace(TSEMP_STATS_MARKER,
                            "Statistics: Messages sent: {}. Messages received: {}",
                            messagesSent.get(), messagesReceived.get());
                    // Counts messages that were sent, are not awaiting a reply, and were not
                    // counted as received. messagesReceived only increases when trace is on.
                    int lost = messagesSent.get() - messagesReceived.get() - sendingCount.get();
                    log.trace(TSEMP_STATS_MARKER, "Statistics: Packets lost: {}, {} %",
                            lost, (double) lost / messagesSent.get());
                    messagesReceived.incrementAndGet();
                }
            }

            if (log.isDebugEnabled(TSEMP_MSG_MARKER))
                log.debug(TSEMP_MSG_MARKER, "Received message: {}", message);

            try {
                // The awaiting slot is freed in the callback, not here, so the handler has run
                // before more sending is allowed.
                callbackPool.execute(new MessageReceivedRunnable(message, mappingId));
            } catch (RejectedExecutionException ree) {
                log.debug("SendPool: Rejected execution, shutting down.", ree);
            }
        }
    }

    /**
     * Runnable to handle message sending
     */
    private class SendThread implements Runnable {

        private AtomicBoolean isRunning = new AtomicBoolean(true);

        public void stop() {
            isRunning.set(false);
        }

        public void run() {
            log.info("BEGIN Send Runnable");

            while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                synchronized (sendQueue) {
                    // Sends only while fewer than messageBufferSize messages await a response. For
                    // example, with the default 2 a third message waits for a reply or timeout.
                    boolean send = (sendingCount.get() < messageBufferSize);
                    if (send) {
                        MessageEntry messageEntry = sendQueue.pollFirst();
                        if (messageEntry != null) {
                            try {
                                final byte[] data = messageEntry.getBytes();
                                outStream.write(data);
                                if (log.isDebugEnabled(TSEMP_MSG_MARKER))
                                    log.debug(TSEMP_MSG_MARKER, "Sent message: {}", messageEntry);

                                messagesSent.incrementAndGet();

                                ScheduledFuture timeoutRunnable =
                                        callbackPool.schedule(new TimeoutRunnable(messageEntry),
                                                messageEntry.timeout, TimeUnit.MILLISECONDS);
                                // Put only after scheduling succeeds; a rejected schedule leaves
                                // the message neither tracked nor counted as awaiting.
                                timeouts.put(messageEntry.message.getAppId(),
                                        new Pair<Integer, ScheduledFuture>(
                                                messageEntry.mappingId, timeoutRunnable));
                                // The message was already taken off the queue, so on an
                                // IOException it is lost; the handler is told through streamError.
                                sendingCount.incrementAndGet();

                            } catch (IOException ex) {
                                messageHandler.streamError(ex);
                            } catch (RejectedExecutionException ree) {
                                log.debug("SendPool: Rejected execution, shutting down", ree);
                            }

                            // Only waits once the queue is empty; otherwise it loops and checks
                            // capacity again.
                            send = sendQueue.size() > 0;
                        } else {
                            send = false;
                        }
                    }
                    if (!send) { //send can be modified at the above if statement
                        try {
                            // Woken by queueing, by received or timed-out messages, or by
                            // disconnect.
                            sendQueue.wait();
                        } catch (InterruptedException ir) {
                            log.info("END Send Runnable -- interrupted, shutting down");
                            isRunning.set(false);
                            Thread.currentThread().interrupt();
                        }

                    }
                }
            }

            log.info("END Send Runnable");

        }
    }

    /**
     * Notify the message handler of a received message on the callback pool
     */
    private class MessageReceivedRunnable implements Runnable {

        private EMSMessage message;
        private int mappingId;

        MessageReceivedRunnable(final EMSMessage message, final int mappingId) {
            this.message = message;
            this.mappingId = mappingId;
        }

        public void run() {
            messageReceived();
            messageHandler.receivedMessage(message, mappingId);
        }
    }

    /**
     * A queued message together with its mappingId, timeout and remaining retries.
     */
    private class MessageEntry {
        final int mappingId;
        final EMSMessage message;
        int timeout;
        int retry;

        private MessageEntry(final int mappingId, final EMSMessage message, final int timeout, final int retry) {
            // A negative mappingId means the appId at enqueue time, which stays the same even
            // after a retry changes the appId.
            this.mappingId = mappingId < 0 ? message.getAppId() : mappingId;
            this.message = message;
            // Zero or negative means the device timeout; other values are clamped to 250..10000
            // ms, for example 50 becomes 250.
            if (timeout <= 0)
                this.timeout = TSEMPDevice.this.timeout;
            else
                this.timeout = Math.max(Math.min(timeout, MAX_TIMEOUT), MIN_TIMEOUT);
            // Clamped to 0..5, so -1 means no retries.
            this.retry = Math.max(Math.min(retry, MAX_RETRY), MIN_RETRY);
        }

        private boolean generateNewId() {
            message.setAppId(EMSMessage.generateNewAppId());
            return true;
        }

        private boolean canRetry() {
            // Decrements before testing, so retry=1 allows one resend and then ends at -1; a new
            // appId is made only when a retry is allowed.
            return --retry >= 0 && generateNewId();
        }

        private byte[] getBytes() {
            if (useDVX) {
                return new DVXMessage(message).getBytes();
            } else {
                return message.getBytes();
            }
        }

        @Override
        public String toString() {
            return String.format("MessageEntry [mappingId=%d, timeout=%d, retry=%d, message=%s]", mappingId, timeout, retry, message.toString());
        }
    }
}
