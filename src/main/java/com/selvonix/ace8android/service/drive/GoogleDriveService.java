/*
 * Processes the Google Drive completion events that Play services reports for uploads of
 * CSV-backed entry lists. Each event is posted to a private background thread. There the service
 * connects a GoogleApiClient if needed, then dispatches on the event status: conflicts are merged
 * and rewritten, failures are re-uploaded from the local copy, and successes and failures also
 * raise a notification naming the file. State shared between these steps is the client and the
 * single pending-connect callback, which together decide whether an event is handled now, deferred
 * until connection, or snoozed. Any event that cannot be finished is snoozed so Play services
 * delivers it again later.
 */
package com.selvonix.ace8android.service.drive;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.selvonix.ace8android.Log;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.feature.ris.impl.RisCsvHelper;
import com.selvonix.ace8android.preference.Preferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

/**
 * Acts as the commit callback for writeItems, as the preference listener that rebuilds the client
 * when the account changes, and as the connection callback that resumes an event waiting for a
 * connection.
 */
public class GoogleDriveService extends DriveEventService implements
        ResultCallback<Status>,
        PreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = GoogleDriveService.class.getName();
    /**
     * The enum name GOOGLE lowercased plus the suffix gives the exact key compared in
     * preferenceChange.
     */
    private static final String PREF_KEY = Preferences.Cloud.GOOGLE.name().toLowerCase() + "_selvonix_ris_account_pref";
    /**
     * Separate ids keep a success and a failure notification visible together, while a later
     * notification of the same kind replaces the earlier one.
     */
    private static final int NOTIFY_SUCCESS_ID = 100;
    private static final int NOTIFY_FAIL_ID = 101;
    /**
     * Upper bound for each blocking await on the handler thread; an expired await yields a
     * non-success status, which the callers turn into a snooze.
     */
    private static final int TIMEOUT_SECONDS = 10;

    /**
     * Stays null until connect manages to build it, and is reset to null when the account
     * preference changes.
     */
    private GoogleApiClient googleApiClient;
    private CompletionEventRunnable completionEventRunnable = new CompletionEventRunnable();
    /**
     * Non-null only while one event waits for the client to connect. While it is set,
     * handleCompletion snoozes every other event. It is cleared by onConnected, by the timeout or
     * by onDestroy.
     */
    private OnPendingConnect onPendingConnect;
    /**
     * Runs all event handling one at a time off the main thread, so the blocking awaits and shared
     * fields are touched from a single thread; it is nulled in onDestroy.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    private interface OnPendingConnect {
        void onResult(boolean connectedInTime);
    }

    public GoogleDriveService() {
    }

    /**
     * Fires when the connection did not arrive in time: the waiting event is told false and
     * snoozes, and the slot is freed for later events.
     */
    private Runnable pendingConnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (onPendingConnect != null) {
                onPendingConnect.onResult(false);
                onPendingConnect = null;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Creating service");

        // The thread is started before its looper is used, so the handler exists before any
        // completion event can be posted.
        handlerThread = new HandlerThread("TeCommanderGoogleDriveServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // A failed connect, for example with no stored account, leaves the client null;
        // handleFirstEvent retries on the next event.
        if (googleApiClient == null) {
            connect();
        }

        Log.i(TAG, "Service created");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "Command start");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Command start");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy");
        // Resolving the waiting event as not connected snoozes it instead of losing it, and
        // removing the timeout keeps it from running later.
        if (onPendingConnect != null) {
            handler.removeCallbacks(pendingConnectTimeout);
            onPendingConnect.onResult(false);
            onPendingConnect = null;
        }


        handler.removeCallbacks(completionEventRunnable);
        // onConnected checks the handler for null, so a connection that completes after destroy
        // posts nothing.
        handler = null;
        if (handlerThread != null) {
            handlerThread.interrupt();
            // Quitting stops the looper without running messages still queued, and the thread
            // ends.
            handlerThread.quit();
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Called for each Drive event and called again by the pending-connect callback once the client
     * connects. Posting fails with an exception if the handler is already null after destroy, and
     * the event is then snoozed.
     */
    @Override
    public void onCompletion(CompletionEvent completionEvent) {
        try {
            CompletionEventRunnable runnable = new CompletionEventRunnable();
            runnable.setCompletionEvent(completionEvent);
            handler.post(runnable);
        } catch (Exception e) {
            Log.e(TAG, "Error while starting completionEventRunnable, {}", e);
            completionEvent.snooze();
        }
    }

    /**
     * Carries one event onto the handler thread; onCompletion creates a fresh instance per event,
     * so events never overwrite each other.
     */
    private class CompletionEventRunnable implements Runnable {
        private CompletionEvent completionEvent;

        public void setCompletionEvent(CompletionEvent completionEvent) {
            this.completionEvent = completionEvent;
        }

        @Override
        public void run() {
            handleCompletion(completionEvent);
        }
    }

    /**
     * The order of checks matters: a pending connect defers everything, an unconnected client
     * starts a connect, and only a connected client lets the status be handled.
     */
    private void handleCompletion(CompletionEvent completionEvent) {
        try {
            if (onPendingConnect != null) {
                completionEvent.snooze();
                Log.d(TAG, "Pending connect handling in process, snoozing.");
            } else if (googleApiClient == null || !googleApiClient.isConnected()) {
                handleFirstEvent(completionEvent);
            } else {
                Log.d(TAG, "Action completed with status: " + completionEvent.getStatus());
                switch (completionEvent.getStatus()) {
                    case CompletionEvent.STATUS_CONFLICT:
                        onConflict(completionEvent);
                        break;
                    case CompletionEvent.STATUS_FAILURE:
                        onFailure(completionEvent);
                        break;
                    case CompletionEvent.STATUS_SUCCESS:
                        onSuccess(completionEvent);
                        break;
                    case CompletionEvent.STATUS_CANCELED:
                        onCanceled(completionEvent);
                        break;
                    // Any status outside the four known ones is dismissed without further action.
                    default:
                        completionEvent.dismiss();
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while handling event: {}, {}", completionEvent, e);
            try {
                completionEvent.snooze();
            } catch (Exception ignored) {
                Log.w(TAG, "Could not snooze event after exception");
            }
        }
    }

    /**
     * Reads three versions: base is the content before the local edit, modified is the local edit,
     * and current is what the server holds now. It merges them with resolveConflict and writes the
     * result over the server file. Every step that cannot complete snoozes the event, and the
     * event is dismissed only after the write is queued.
     */
    private void onConflict(CompletionEvent completionEvent) {
        List<Map<String, Object>> baseList = new ArrayList<Map<String, Object>>();
        RisCsvHelper risCsvHelper = new RisCsvHelper();
        InputStream baseInputStream = completionEvent.getBaseContentsInputStream();
        risCsvHelper.readExistingEntries(baseInputStream, baseList);

        InputStream localInputStream = completionEvent.getModifiedContentsInputStream();
        List<Map<String, Object>> modifiedList = new ArrayList<Map<String, Object>>();
        completionEvent.getModifiedMetadataChangeSet();
        risCsvHelper.readExistingEntries(localInputStream, modifiedList);


        DriveFile serverFile = completionEvent.getDriveId().asDriveFile();

        // Blocks the handler thread for up to TIMEOUT_SECONDS while the server copy opens.
        DriveApi.DriveContentsResult currentDriveContentsResult =
                serverFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null)
                        .await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (currentDriveContentsResult.getStatus().isSuccess()) {
            DriveContents currentDriveContents = currentDriveContentsResult.getDriveContents();
            InputStream serverInputStream = currentDriveContents.getInputStream();
            List<Map<String, Object>> currentList = new ArrayList<Map<String, Object>>();
            risCsvHelper.readExistingEntries(serverInputStream, currentList);
            Log.d(TAG, "Fetched current conflicting content, current:{} vs modified:{}", currentList.toArray(), modifiedList.toArray());
            List<Map<String, Object>> resolvedItems = resolveConflict(baseList, currentList, modifiedList);
            if (resolvedItems == null) {
                Log.w(TAG, "Unable to write resolved content, snoozing completion event.");
                completionEvent.snooze();
            } else {
                // Sets the public custom property changeIndex to the merged entry count; for
                // example, six resolved entries store "6".
                CustomPropertyKey changeKey = new CustomPropertyKey("changeIndex", CustomPropertyKey.PUBLIC);
                MetadataChangeSet updatedMetadata =
                        new MetadataChangeSet.Builder()
                                .setCustomProperty(changeKey, String.valueOf(resolvedItems.size()))
                                .build();
                // Reopens the contents just read, so the write goes to the same file version that
                // was merged against.
                DriveApi.DriveContentsResult driveContentsResult = currentDriveContents.reopenForWrite(googleApiClient)
                        .await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (driveContentsResult.getStatus().isSuccess()) {
                    DriveContents writingDriveContents = driveContentsResult.getDriveContents();
                    writeItems(writingDriveContents, resolvedItems, updatedMetadata);
                    // Dismissing here only acknowledges this event; the new commit reports through
                    // onResult and through its own completion event.
                    completionEvent.dismiss();
                } else {
                    Log.w(TAG, "Unable to write resolved content, snoozing completion event.");
                    completionEvent.snooze();
                }
            }
        } else {
            Log.d(TAG, "Unable to retrieve current content, snoozing completion event.");
            completionEvent.snooze();
        }
    }

    private void onCanceled(CompletionEvent completionEvent) {
        Log.d(TAG, "Content upload cancelled");
        completionEvent.dismiss();
    }

    /**
     * The notification is best effort: any exception is logged, and the event is dismissed either
     * way. No notification appears when the metadata lookup fails or times out.
     */
    private void onSuccess(CompletionEvent completionEvent) {
        Log.d(TAG, "Uploading content to Google Drive completed successfully");
        try {
            DriveResource.MetadataResult result = completionEvent.getDriveId().asDriveFile().getMetadata(googleApiClient)
                    .await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (result.getStatus().isSuccess()) {
                String filename = result.getMetadata().getTitle();
                String text = String.format("Recent changes to file '%s' were successfully uploaded Google Drive.", filename);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.commander_icon)
                        .setContentTitle("Upload status")
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text)).build();

                notificationManager.notify(NOTIFY_SUCCESS_ID, notification);
            }
        } catch (Exception e) {
            Log.w(TAG, "Dispatching upload status notification has failed due exception {}", e);
        }
        completionEvent.dismiss();
    }

    /**
     * Notifies the user first, then re-uploads the full local entry list over the server file. The
     * event is dismissed only after that write is queued, and every failing step snoozes it.
     */
    private void onFailure(CompletionEvent completionEvent) {

        try {
            DriveResource.MetadataResult result = completionEvent.getDriveId().asDriveFile().getMetadata(googleApiClient)
                    .await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (result.getStatus().isSuccess()) {
                String filename = result.getMetadata().getTitle();
                String text = String.format("Uploading recent changes to file '%s' has failed. Upload has been rescheduled for later.", filename);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.commander_icon)
                        .setContentTitle("Upload status")
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text)).build();

                notificationManager.notify(NOTIFY_FAIL_ID, notification);
            }
        } catch (Exception e) {
            Log.w(TAG, "Dispatching upload status notification has failed due exception {}", e);
        }
        RisCsvHelper risCsvHelper = new RisCsvHelper();
        InputStream localInputStream = completionEvent.getModifiedContentsInputStream();
        completionEvent.getModifiedMetadataChangeSet();
        List<Map<String, Object>> modifiedList = new ArrayList<Map<String, Object>>();
        // The re-upload and its changeIndex are built only when readExistingEntries returns true;
        // otherwise the event is snoozed.
        if (risCsvHelper.readExistingEntries(localInputStream, modifiedList)) {
            CustomPropertyKey changeKey = new CustomPropertyKey("changeIndex", CustomPropertyKey.PUBLIC);
            MetadataChangeSet updatedMetadata =
                    new MetadataChangeSet.Builder()
                            .setCustomProperty(changeKey, String.valueOf(modifiedList.size()))
                            .build();
            DriveFile serverFile = completionEvent.getDriveId().asDriveFile();
            DriveApi.DriveContentsResult currentDriveContentsResult =
                    serverFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null)
                            .await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // The file is opened read-only only to obtain contents that can be reopened for
            // writing.
            if (currentDriveContentsResult.getStatus().isSuccess()) {
                DriveContents currentDriveContents = currentDriveContentsResult.getDriveContents();
                DriveApi.DriveContentsResult driveContentsResult = currentDriveContents.reopenForWrite(googleApiClient)
                        .await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (driveContentsResult.getStatus().isSuccess()) {
                    DriveContents writingDriveContents = driveContentsResult.getDriveContents();
                    writeItems(writingDriveContents, modifiedList, updatedMetadata);
                    completionEvent.dismiss();
                } else {
                    Log.w(TAG, "Unable to write resolved content, snoozing completion event.");
                    completionEvent.snooze();
                }
            } else {
                Log.w(TAG, "Unable to retrieve current content, snoozing completion event.");
                completionEvent.snooze();
            }
        } else {
            Log.w(TAG, "Could not recreate modifications, snoozing");
            completionEvent.snooze();
        }
    }

    /**
     * Treats the entry lists as append-only. Every current server entry is kept, and then the
     * local entries beyond the base length are appended. Example: with 3 base, 5 current and 4
     * modified entries, the result is the 5 server entries plus modified entry index 3, so 6 in
     * all. If the modified list is no longer than the base, the server list is returned unchanged.
     */
    private List<Map<String, Object>> resolveConflict(List<Map<String, Object>> baseList, List<Map<String, Object>> currentList, List<Map<String, Object>> modifiedList) {
        List<Map<String, Object>> resolvedList = new ArrayList<Map<String, Object>>();
        resolvedList.addAll(currentList);
        for (int i = baseList.size(); i < modifiedList.size(); ++i) {
            resolvedList.add(modifiedList.get(i));
        }
        return resolvedList;
    }

    /**
     * Serialises the entries through RisCsvHelper into the open contents, then commits them
     * asynchronously.
     */
    private void writeItems(DriveContents writingDriveContents, List<Map<String, Object>> resolvedItems, MetadataChangeSet metadataChangeSet) {
        OutputStream outputStream = writingDriveContents.getOutputStream();
        RisCsvHelper risCsvHelper = new RisCsvHelper();
        risCsvHelper.writeEntriesToStream(outputStream, resolvedItems);

        // Notify-on-completion makes this commit produce its own completion event, which comes
        // back through onCompletion. The keep-remote strategy leaves the server version untouched
        // on a clash and reports a conflict, which leads into onConflict again.
        ExecutionOptions exeOptions = new ExecutionOptions.Builder()
                .setNotifyOnCompletion(true)
                .setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_KEEP_REMOTE)
                .build();
        writingDriveContents
                .commit(googleApiClient, null, exeOptions)
                .setResultCallback(this);
        Log.d(TAG, "Saving file.");
    }

    /**
     * Receives only whether the commit request was accepted; the upload outcome arrives later as a
     * completion event.
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            Log.i(TAG, "File uploaded to drive");
        } else {
            Log.w(TAG, "Failed to upload to drive");
        }
    }

    /**
     * Returns false only when a client had to be built and either Play services is unavailable or
     * no Google account name is stored. Otherwise it returns true even though connecting is still
     * in progress, and onConnected reports when it finishes.
     */
    private boolean connect() {
        boolean result = true;
        if (googleApiClient == null) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int errorCode = googleAPI.isGooglePlayServicesAvailable(this);
            // Preferences are reloaded on each build, so a newly chosen account name is picked up.
            Preferences.loadPreferences(getApplicationContext());
            String accountName = Preferences.getAccountName(Preferences.Cloud.GOOGLE);
            if (errorCode == ConnectionResult.SUCCESS &&
                    accountName != null) {
                googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .setAccountName(accountName)
                        .addConnectionCallbacks(this)
                        .build();
            } else {
                Log.w(TAG, "Google play services not available, cannot connect");
                googleApiClient = null;
                result = false;
            }
        }

        // Also reconnects an existing client that was disconnected or suspended.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
            Log.d(TAG, "Connecting to google play services");
        }
        return result;
    }

    /**
     * Parks the event in onPendingConnect and arms a 4 second timeout. When onConnected fires
     * first, the event goes back through onCompletion and finds the client connected. When the
     * timeout fires first, the event is snoozed.
     */
    private void handleFirstEvent(final CompletionEvent completionEvent) {
        // Connect first and handle the event again once connected, or snooze it on timeout
        if (connect()) {
            if (!googleApiClient.isConnecting() && onPendingConnect != null) {
                completionEvent.snooze();
            } else {
                onPendingConnect = new OnPendingConnect() {

                    @Override
                    public void onResult(boolean connectedInTime) {
                        if (connectedInTime) {
                            onCompletion(completionEvent);
                        } else {
                            completionEvent.snooze();
                        }
                    }
                };
                // This 4000 ms wait is separate from TIMEOUT_SECONDS, which bounds individual
                // Drive calls.
                handler.postDelayed(pendingConnectTimeout, 4000L);
            }
        } else {
            completionEvent.snooze();
        }
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent pce) {

        // Only an existing client is rebuilt; it is disconnected and recreated so later calls use
        // the newly stored account.
        if (pce.getKey().equals(PREF_KEY) && googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient = null;
            connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Google API client connected");
        // The handler is captured once because onDestroy may null the field. The work is posted to
        // the handler thread so the pending slot is read and cleared on the same thread as the
        // timeout and the event handling.
        final Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onPendingConnect != null) {
                        currentHandler.removeCallbacks(pendingConnectTimeout);
                        onPendingConnect.onResult(true);
                        onPendingConnect = null;
                    }
                }
            });
        }
    }

    /**
     * Nothing is rescheduled here: the next event sees an unconnected client and goes through
     * handleFirstEvent, whose connect call reconnects it.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Google API client disconnected");
    }
}
