/*
 * Uploads one or more parsed .srec update files to a connected device through EMS software-update
 * messages, reporting every step to registered status listeners. update() starts a background task
 * that opens each file, parses it and builds its packets; on completion the first record is loaded
 * and a prepare message is sent. Each device reply reaches messageReceived, which matches it to
 * the pending prepare, data or complete message by app id and moves the sequence forward: prepare,
 * then each packet in order, then complete, then either the next record after a device reset or
 * the end of the run. Reply timeouts are retried from the stage still pending until the shared
 * retry counter reaches the record's limit, and then the run is aborted. The running flag,
 * currentBlock and the three app ids are the state shared by these steps and the posted runnables.
 */
package com.selvonix.ace8android.communication.swud;

import android.os.AsyncTask;
import android.os.Handler;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StorageHelper;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.utils.PascalString;
import com.selvonix.tsemp.utils.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CommunicatingElement so that mainActivity.sendMessage can route replies and timeouts
 * back to messageReceived.
 */
public class Uploader implements CommunicatingElement {

    private static final Logger logger = LoggerFactory.getLogger(Uploader.class);
    /**
     * Index of the next packet to send in finalPackets; after packet index 3 is sent it holds 4,
     * which is why resends first step it back by one.
     */
    private int currentBlock;
    private ArrayList<UploaderStatusListener> uploaderStatusListeners = null;
    /**
     * Reset only in update(), so retries add up across prepare, data and complete and across every
     * record of one run.
     */
    private int retryCount;

    /**
     * One shared instance, bound to the MainActivity it was created with.
     */
    private static Uploader instance = null;
    private MainActivity mainActivity;
    /**
     * Record currently being uploaded; its parameters supply the retry limit, the reply timeout
     * and the prepare fields.
     */
    private Srecord srecord;
    private List<Srecord> srecords;
    private Iterator<Srecord> srecordIterator;
    private List<Packet> finalPackets;
    /**
     * Created lazily in sendPrepare on the calling thread's looper; every runnable and delayed
     * prepare is posted through it.
     */
    private Handler handler;
    private UploadTask uploadTask;

    /**
     * App id of the prepare, data or complete message still awaiting a reply, or -1 when none is
     * pending; a reply clears its id, so a set id after a timeout marks the stage to retry.
     */
    private int prepAppId = -1;
    private int dataAppId = -1;
    private int completeAppId = -1;
    private boolean running = false;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            uploadData();
        }
    };

    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            sendReset();
        }
    };

    private final Runnable sendPrepareRunnable = new Runnable() {
        @Override
        public void run() {
            sendPrepare();
        }
    };

    /**
     * Retries the first stage that still has a pending id, checked in the order prepare, data,
     * complete. A data retry steps currentBlock back so the packet that timed out is sent again.
     * Once the limit is reached, for example 3 retries already made with a limit of 3, the run is
     * aborted.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCount < srecord.getParameters().retryCount) {
                if (prepAppId != -1) {
                    retryCount++;
                    sendPrepare();
                } else if (dataAppId != -1) {
                    retryCount++;
                    if (currentBlock > 0) {
                        currentBlock--;
                    }
                    uploadData();
                } else if (completeAppId != -1) {
                    retryCount++;
                    sendComplete();
                }
            } else {
                sendAbort();
            }
        }
    };

    /**
     * Lazily creates the list; a listener already present, judged by equals, is not added twice.
     */
    public void addStatusListener(UploaderStatusListener uploaderStatusListener) {
        if (uploaderStatusListeners == null) {
            uploaderStatusListeners = new ArrayList<UploaderStatusListener>();
        }
        if (!uploaderStatusListeners.contains(uploaderStatusListener)) {
            uploaderStatusListeners.add(uploaderStatusListener);
        }
    }

    public void removeStatusListener(UploaderStatusListener uploaderStatusListener) {
        if (uploaderStatusListeners != null) {
            uploaderStatusListeners.remove(uploaderStatusListener);
        }
    }

    /**
     * Calls listeners synchronously on the caller's thread and skips null entries.
     */
    private void postStatus(UploaderStatusChangedEvent event) {
        if (uploaderStatusListeners != null && uploaderStatusListeners.size() != 0) {
            for (UploaderStatusListener l : uploaderStatusListeners) {
                if (l != null)
                    l.statusChanged(event);
            }
        }
    }

    /**
     * Steps i back after each removal so the element shifted into slot i is also checked.
     */
    private void clearNullListeners() {
        if (uploaderStatusListeners != null) {
            for (int i = 0; i < uploaderStatusListeners.size(); i++) {
                if (uploaderStatusListeners.get(i) == null) {
                    uploaderStatusListeners.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Passing a different activity replaces the instance with a fresh one; the old instance is not
     * cancelled here.
     */
    public static Uploader getInstance(MainActivity mainActivity) {
        if (instance == null || instance.mainActivity != mainActivity) {
            instance = new Uploader(mainActivity);
        }
        return instance;
    }

    public static void destroy(){
        if(instance != null) {
            instance.cancel();
        }
        instance = null;
    }

    private Uploader(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Returns false and does nothing while a run is active. Setting running before the task starts
     * rejects a second call made before parsing ends; results arrive only through the listeners.
     */
    public boolean update(String file) {
        if (running) {
            return false;
        }
        clearNullListeners();
        retryCount = 0;
        running = true;
        uploadTask = new UploadTask(this, file);
        uploadTask.execute();
        return true;
    }

    /**
     * Moves to the next record and its packets; at the end it returns null and leaves srecord on
     * the last record.
     */
    private Srecord getNextRecord() {
        if (srecordIterator.hasNext()) {
            srecord = srecordIterator.next();
            finalPackets = srecord.getFinalPackets();
            return srecord;
        } else {
            return null;
        }
    }

    /**
     * Resets currentBlock, so both a new record and a retried prepare start the data from the
     * first packet.
     */
    private void sendPrepare() {
        currentBlock = 0;
        byte[] szHwModel = PascalString.generatePascalString(srecord.getParameters().szHwModel);
        byte[] szHwVersion = PascalString.generatePascalString(srecord.getParameters().szHwVersion);
        byte[] szTarget = StringTools.hexStringToBytes(srecord.getParameters().szTarget);
        byte[] szFormat = StringTools.hexStringToBytes(srecord.getParameters().szFormat);

        // Target and format must each convert to exactly two bytes, otherwise the run is cancelled
        // before any message is sent.
        if (szTarget == null || szTarget.length != 2 || szFormat == null || szFormat.length != 2) {
            postStatus(new UploaderStatusChangedEvent(UploadStatus.CANCELED, "Invalid prepare information.", null));
            running = false;
            return;
        }

        // Payload order is Pascal-string hardware model, Pascal-string hardware version, two
        // target bytes, two format bytes.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            message.write(szHwModel);
            message.write(szHwVersion);
            message.write(szTarget);
            message.write(szFormat);
            message.close();
        } catch (IOException ioe) {
            postStatus(new UploaderStatusChangedEvent(UploadStatus.CANCELED, "Invalid prepare information.", null));
            running = false;
            return;
        }

        // Set again because this also starts later records after running may have been cleared.
        running = true;
        if (handler == null) {
            handler = new Handler();
        }
        postStatus(new UploaderStatusChangedEvent(UploadStatus.PREPARING_FOR_UPLOAD,
                String.format("Sending prepare message.\nRetry: %d/%d", retryCount, srecord.getParameters().retryCount), null));
        // Command 16: prepare
        EMSMessage emsMessage = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_SW_UPD)
                .withCommand(Integer.valueOf(16))
                .withPayload(message.toByteArray())
                .withRunningAppId()
                .build();
        prepAppId = emsMessage.getAppId();

        // Passing this as receiver sends the reply, or a router timeout status after replyTimeout,
        // back to messageReceived.
        mainActivity.sendMessage(emsMessage, this, srecord.getParameters().replyTimeout);
    }

    /**
     * Sends the packet at currentBlock or, once every packet has gone, the complete message. With
     * 5 packets, calls report 1/5 through 5/5, and the sixth call sends complete.
     */
    private void uploadData() {
        int numberOfPackets = finalPackets.size();
        if (currentBlock != numberOfPackets) {
            postStatus(new UploaderStatusChangedEvent(UploadStatus.UPLOADING,
                    String.format("Sending packet: %d/%d. Retry: %d/%d", currentBlock + 1, numberOfPackets, retryCount, srecord.getParameters().retryCount), new ProgressInfo(currentBlock + 1, numberOfPackets)));
            // Each packet buffer already holds a whole EMS message, so it is wrapped directly and
            // its own app id is recorded for reply matching.
            EMSMessage emsMessage = new EMSMessage(finalPackets.get(currentBlock).buffer);
            dataAppId = emsMessage.getAppId();
            currentBlock++;
            mainActivity.sendMessage(emsMessage, this, srecord.getParameters().replyTimeout);
        } else {
            postStatus(new UploaderStatusChangedEvent(UploadStatus.UPLOADED, "All data has been sent", null));
            sendComplete();
        }
    }

    /**
     * Also called from timeoutRunnable when the complete message needs a retry.
     */
    private void sendComplete() {
        postStatus(new UploaderStatusChangedEvent(UploadStatus.UPLOADED, "All data has been sent", null));
        // Command 64: complete
        EMSMessage message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_SW_UPD)
                .withCommand(Integer.valueOf(64)).withRunningAppId().build();
        completeAppId = message.getAppId();

        mainActivity.sendMessage(message, this, srecord.getParameters().replyTimeout);
    }

    /**
     * Sends the general boot command without a receiver, so no reply is handled. When the run has
     * ended, the handler is dropped and the next sendPrepare creates a new one.
     */
    private void sendReset() {
        EMSMessage emsMessage = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_GENERAL).withPriority(1)
                .withRunningAppId().withCommand(GeneralMessage.EMS_BOOT).build();
        mainActivity.sendMessage(emsMessage, srecord.getParameters().replyTimeout);

        if (!running) {
            handler = null;
        }
    }

    /**
     * Synchronized with the running check in messageReceived; clearing running first makes later
     * replies be ignored. The abort message goes out only once a record has been loaded.
     */
    private synchronized void sendAbort() {
        running = false;
        currentBlock = 0;
        postStatus(new UploaderStatusChangedEvent(UploadStatus.CANCELED, "Update was cancelled", null));
        // Command 80: abort
        EMSMessage message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_SW_UPD)
                .withCommand(Integer.valueOf(80))
                .withRunningAppId()
                .build();

        if (srecord != null) {
            mainActivity.sendMessage(message, srecord.getParameters().replyTimeout);
        }
    }

    /**
     * Acts only while running: stops the parsing task, removes a scheduled delayed prepare, then
     * aborts.
     */
    public void cancel() {
        if (running) {
            if (uploadTask != null) {
                uploadTask.cancel(true);
            }
            if (handler != null) {
                handler.removeCallbacks(sendPrepareRunnable);
            }
            sendAbort();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Replies that arrive after the run stops are dropped here.
        synchronized (this) {
            if (!running) {
                return;
            }
        }
        // A router timeout is checked before app id matching and handled on the handler's thread.
        if (message.getStatusCode() != null && StatusMessage.EMS_ROUTER_RESPONSE_TIMEOUT.equals(message.getStatusCode())) {
            handler.post(timeoutRunnable);
        } else if (prepAppId == message.getAppId()) {
            // Cleared before handling so timeoutRunnable no longer treats the prepare stage as
            // pending.
            prepAppId = -1;
            if (MessageHelper.isMessageOk(message)) {
                postStatus(new UploaderStatusChangedEvent(UploadStatus.PREPARING_FOR_UPLOAD, "Prepare successful, sending data", null));
                handler.post(updateRunnable);
            } else {
                postStatus(new UploaderStatusChangedEvent(UploadStatus.CANCELED,
                        String.format("Prepare unsuccessful \n(%s)", MessageHelper.getStatusCode(message)), null));
                logger.warn("Prepare message unsuccessful");
                running = false;
            }
        } else if (dataAppId == message.getAppId()) {
            dataAppId = -1;
            if (MessageHelper.isMessageOk(message)) {
                handler.post(updateRunnable);
            } else {
                if (message.getStatusCode() != null) {
                    // Device not ready: step back one block so the same packet is sent again.
                    if (StatusMessage.EMS_SWUD_NOT_READY.equals(message.getStatusCode())) {
                        logger.warn("Status code: EMS SWUD NOT READY");
                        if (currentBlock > 0) {
                            currentBlock--;
                        }
                        handler.post(updateRunnable);
                    } else if (StatusMessage.EMS_SWUD_WRONG_BLOCK.equals(message.getStatusCode())) {
                        logger.warn("Status code: EMS SWUD WRONG BLOCK");
                        handler.post(updateRunnable);
                    }  else {
                        logger.warn("Status code: " + message.getStatusCode().toString());
                        sendAbort();
                    }
                } else {
                    logger.warn("Aborting");
                    sendAbort();
                }
            }
        } else if (completeAppId == message.getAppId()) {
            completeAppId = -1;
            // The next record is fetched before the reply status is checked, so it advances even
            // on a failed complete.
            if (getNextRecord() != null) {
                if (MessageHelper.isMessageOk(message)) {
                    postStatus(new UploaderStatusChangedEvent(UploadStatus.NEXT_STAGE,
                            "Starting next update, waiting for device to reboot...", null));
                    // The reset goes out at once and the next prepare follows 10000 ms later,
                    // giving the device time to reboot.
                    handler.postDelayed(sendPrepareRunnable, 10000);
                    handler.post(resetRunnable);
                } else {
                    postStatus(new UploaderStatusChangedEvent(UploadStatus.ERROR, "Update was unsuccessful", null));
                    running = false;
                }
            } else {
                if (MessageHelper.isMessageOk(message)) {
                    postStatus(new UploaderStatusChangedEvent(UploadStatus.SUCCESS, "Update was successful", null));
                    logger.info("Update successful");
                    running = false;

                    // endReset in the last record's parameters decides whether the device is
                    // booted after a successful run.
                    if (srecord.getParameters().endReset) {
                        handler.post(resetRunnable);
                    }
                } else {
                    postStatus(new UploaderStatusChangedEvent(UploadStatus.ERROR,
                            String.format("Update was unsuccessful \n(%s)", MessageHelper.getStatusCode(message)), null));
                    logger.info("Update unsuccessful");
                    running = false;
                }
            }
        }
    }

    @Override
    public void sendMessage() {
        //Not needed
    }

    /**
     * Async task that parses .srec file and prepares packets
     * for update
     */
    private static class UploadTask extends AsyncTask<Void, UploaderStatusChangedEvent, List<Srecord>> {

        private final String[] updateFileNames;
        /**
         * Weak reference so the task does not keep the Uploader alive; every callback stops when
         * it has been cleared.
         */
        private final WeakReference<Uploader> uploaderWeakReference;
        /**
         * Created on the thread that constructs the task, which here is the one calling update().
         */
        private final Handler handler;

        UploadTask(Uploader uploader, String updateFileName) {
            this(uploader, new String[]{updateFileName});
        }

        UploadTask(Uploader uploader, String[] updateFileName) {
            uploaderWeakReference = new WeakReference<>(uploader);
            handler = new Handler();
            this.updateFileNames = updateFileName;
        }

        @Override
        protected List<Srecord> doInBackground(Void... voids) {
            Uploader uploader = uploaderWeakReference.get();
            if (uploader == null) {
                return null;
            }
            uploader.running = true;

            logger.debug("Update: Preparing for update...");
            publishProgress(new UploaderStatusChangedEvent(UploadStatus.PARSING, "Preparing for update", null));

            List<Srecord> records = new ArrayList<>();

            for (String updateFileName : updateFileNames) {
                Srecord record;
                try {
                    logger.debug("Update: Parsing .srec file...");
                    publishProgress(new UploaderStatusChangedEvent(UploadStatus.PARSING, "Parsing .srec file", null));
                    InputStream fileIS;
                    try {
                        File file = StorageHelper.getExternalFilesDir(uploader.mainActivity, 2);
                        // A missing file throws FileNotFoundException, an IOException, which falls
                        // through to the assets lookup.
                        fileIS = new FileInputStream(new File(file.toString(), updateFileName));
                    } catch (IOException ioe) {
                        try {
                            fileIS = uploader.mainActivity.getAssets().open(updateFileName);
                        } catch (IOException ioe2) {
                            publishProgress(new UploaderStatusChangedEvent(UploadStatus.PARSING_FAILED,
                                    "Couldn't find file: " + updateFileName, null));
                            return null;
                        }
                    }
                    record = new Srecord(fileIS);
                    record.parseLines();
                    publishProgress(new UploaderStatusChangedEvent(UploadStatus.PARSED, ".srec file parsed", null));
                    logger.debug("Update: Preparing packets...");
                    publishProgress(new UploaderStatusChangedEvent(UploadStatus.CREATING_PACKETS, "Preparing packets for upload", null));
                    record.createFinalPackets();
                    logger.debug("Update: Packets prepared: {} packets", record.getFinalPackets().size());
                } catch (IOException ioe) {
                    publishProgress(new UploaderStatusChangedEvent(UploadStatus.PACKET_CREATION_FAILED, "Packet creation failed", null));
                    logger.error("Packet creation failed", ioe);
                    return null;
                }

                // A file that parses but yields no packets fails the whole run.
                if (record.getFinalPackets().size() == 0) {
                    publishProgress(new UploaderStatusChangedEvent(UploadStatus.PACKET_CREATION_FAILED, "Packet creation failed", null));
                    logger.error("Packet creation failed. No packets.");
                    return null;
                }
                records.add(record);
            }

            // Total packets across all records, used only for the status message.
            int packets = 0;
            for (Srecord r : records) {
                packets += r.getFinalPackets().size();
            }

            publishProgress(new UploaderStatusChangedEvent(UploadStatus.CREATED_PACKETS, "Packets prepared: " + packets + " packets", null));
            logger.debug("Packets prepared");
            return records;
        }

        @Override
        protected void onProgressUpdate(UploaderStatusChangedEvent... values) {
            super.onProgressUpdate(values);
            Uploader uploader = uploaderWeakReference.get();
            if (uploader == null) {
                return;
            }
            final UploaderStatusChangedEvent uploaderStatusChangedEvent = values[0];
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Uploader uploader = uploaderWeakReference.get();
                    if (uploader == null) {
                        return;
                    }
                    uploader.postStatus(uploaderStatusChangedEvent);
                }
            });
        }

        @Override
        protected void onPostExecute(List<Srecord> records) {
            Uploader uploader = uploaderWeakReference.get();
            if (uploader == null) {
                return;
            }
            uploader.srecords = records;
            if (uploader.srecords == null || uploader.srecords.size() == 0) {
                uploader.postStatus(new UploaderStatusChangedEvent(UploadStatus.CANCELED, "Invalid prepare information.", null));
                uploader.running = false;
            } else {
                uploader.srecordIterator = uploader.srecords.iterator();
                uploader.getNextRecord();

                uploader.sendPrepare();
            }
        }
    }

    /**
     * Immutable snapshot of one status change; progress is null except for packet uploads.
     */
    public static class UploaderStatusChangedEvent {
        private final UploadStatus status;
        private final String message;
        private final ProgressInfo progress;

        public UploadStatus getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public ProgressInfo getProgress() {
            return progress;
        }

        UploaderStatusChangedEvent(UploadStatus status, String message, ProgressInfo progress) {
            this.status = status;
            this.message = message;
            this.progress = progress;
        }
    }

    public enum UploadStatus {
        NOT_RUNNING,
        PARSING,
        PARSED,
        PARSING_FAILED,
        CREATING_PACKETS,
        CREATED_PACKETS,
        PACKET_CREATION_FAILED,
        PREPARING_FOR_UPLOAD,
        UPLOADING,
        UPLOADED,
        CANCELED,
        ERROR,
        SUCCESS,
        NEXT_STAGE
    }

    /**
     * Non-static inner class, so it is created through an Uploader; curr is the 1-based number of
     * the packet being sent.
     */
    public class ProgressInfo {
        private final int max;
        private final int curr;

        public int getMax() {
            return max;
        }

        public int getCurrentProgress() {
            return curr;
        }

        /**
         * Arguments are in the order current then maximum, the reverse of the field order.
         */
        ProgressInfo(int curr, int max) {
            this.max = max;
            this.curr = curr;
        }
    }

    /**
     * Status listener interface.
     */
    public interface UploaderStatusListener {
        /**
         * Called synchronously from postStatus, on whichever thread posts the event.
         */
        public void statusChanged(UploaderStatusChangedEvent e);
    }
}
