/*
 * Saves device-settings rows to a CSV file on Google Drive through the Play Services Drive API,
 * either as a new file or by appending to an existing one. To create a file, new Drive contents
 * are requested, and newContentsCallback writes one row and creates the file in the Drive root.
 * fileCreatedCallback then reports the result and requests a sync. To append, findFile lists the
 * root folder, metadataBufferResultResultCallback filters the listing by name, and open picks the
 * newest match. existingContentsCallback then reads the file, appends the row, reopens it for
 * write and commits, and commitStatusResultCallback follows with a sync. The filename,
 * findFileCallback and deviceSettings fields carry state from one asynchronous step to the next,
 * so only one operation should run at a time; paths end with notifyFinished.
 */
package com.selvonix.ace8android.feature.ris.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.selvonix.ace8android.Log;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.feature.ris.CloudService;
import com.selvonix.ace8android.feature.ris.FindFileCallback;
import com.selvonix.ace8android.feature.ris.GetContentCallback;
import com.selvonix.ace8android.feature.ris.OnActionFinishedListener;
import com.selvonix.ace8android.feature.ris.OpenFileCallback;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;
import com.selvonix.ace8android.utilities.GoogleDriveApiClientHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the activity for toasts, dialogs and intent launches, the helper that supplies the Drive
 * client, and a content source that gives the single row stored on each save.
 */
public class RisGoogleCloudService implements CloudService {
    private static final String STATUS_FILE_NOT_EXISTS = "File no longer exists or you do not have access to it. Please create a new file";
    private static final String STATUS_COMMIT_RATE_LIMIT = "Google Drive usage rate limit has been exceeded. Please try again later";
    private static final String STATUS_COMMIT_FAILED = "Failed to add settings. Please try again";
    private static final String STATUS_COMMIT_SUCCESS = "Device settings added successfully";
    private static final String STATUS_FILE_CREATION_FAILED = "File creation failed";
    private static final String STATUS_FILE_CREATED = "File successfully created";
    private static final String STATUS_FILE_CREATION_FORMAT = "Creating file '%s' ...";
    private static final String STATUS_SAVING = "Saving...";
    private static final String DIALOG_TITLE = "Open or create a file";
    private static final String OPTION_OPEN = "Open";
    private static final String OPTION_CREATE = "Create";
    private static final String BTN_TEXT_OK = "OK";
    private static final String BTN_TEXT_CANCEL = "Cancel";
    private static final String TITLE_USERNAME_NOT_SET = "Username not set";
    private static final String MESSAGE_USERNAME_NOT_SET = "Username must be set before saving. Go to settings and set it now.";
    private static final String TAG = RisGoogleCloudService.class.getName();
    private Activity activity;
    private GoogleDriveApiClientHelper googleApiClientHelper;
    private GetContentCallback getContentCallback;
    /**
     * Choice from the open-or-create dialog; it is reset to NEW whenever the dialog opens, which
     * matches the Create item shown as preselected.
     */
    private FileMode fileMode = FileMode.NEW;
    /**
     * Rows read from an existing file plus the appended new row. The read-only pass of
     * existingContentsCallback fills it and the write-only pass writes it out, so the first pass
     * must run before the second.
     */
    private List<Map<String, Object>> deviceSettings;
    /**
     * Title of the file to create or look up. create, create(String) and findFile set it, and the
     * creation and listing callbacks read it later.
     */
    private String filename;
    /**
     * Receiver for the next listing result; each findFile call replaces it.
     */
    private FindFileCallback findFileCallback;
    private OnActionFinishedListener onActionFinishedListener = null;

    public RisGoogleCloudService(final Activity activity, final GoogleDriveApiClientHelper googleApiClientHelper, final GetContentCallback getContentCallback) {
        this.activity = activity;
        this.googleApiClientHelper = googleApiClientHelper;
        this.getContentCallback = getContentCallback;
    }

    /**
     * Returns true only when it has shown its own toast for a known status code, so callers fall
     * back to the raw status message for all other codes; any code other than 1502 returns false.
     */
    private boolean handleCommonStatus(final Status status) {
        boolean handled = true;
        switch (status.getStatusCode()) {
            // Drive resource not available
            case 1502:
                Toast.makeText(activity, STATUS_FILE_NOT_EXISTS, Toast.LENGTH_SHORT).show();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Writes one CSV row into fresh contents and hands them to the Drive create-file screen, with
     * filename as the suggested title. The user completes the creation there, and the result comes
     * back to the activity under request code 1.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> newUserContentsCallback = new ResultCallback<DriveApi
            .DriveContentsResult>() {
        @Override
        public void onResult(final DriveApi.DriveContentsResult result) {
            if (result.getStatus().isSuccess()) {
                Map<String, Object> map = getContent();
                // A null row ends the action before anything is written, so no empty file is
                // created.
                if (map == null) {
                    Log.d(TAG, "Tried to save to Google drive, but there was no data to save");
                    notifyFinished();
                    return;
                }

                List<Map<String, Object>> deviceSettings = new ArrayList<>();
                deviceSettings.add(map);
                DriveContents driveContents = result.getDriveContents();
                OutputStream outputStream = driveContents.getOutputStream();

                RisCsvHelper risCsvWriter = new RisCsvHelper();
                risCsvWriter.writeEntriesToStream(outputStream, deviceSettings);

                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
                final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setMimeType(mimeType).setTitle(filename).build();

                IntentSender intentSender = Drive.DriveApi
                        .newCreateFileActivityBuilder().setInitialMetadata(metadataChangeSet)
                        .setInitialDriveContents(result.getDriveContents()).build(googleApiClientHelper.getGoogleApiClient());
                try {
                    ((MainActivity) activity).setImportantIntent(true);
                    activity.startIntentSenderForResult(intentSender, 1, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    ((MainActivity) activity).setImportantIntent(false);
                    notifyFinished();
                }
            } else {
                Log.d(TAG, "Google drive request contents failed, status: {}", result.getStatus().getStatusMessage());

                if (!handleCommonStatus(result.getStatus())) {
                    Toast.makeText(activity, result.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
                }
                notifyFinished();
            }
        }
    };

    /**
     * Uses the same row-to-CSV step as the callback above, but creates the file directly in the
     * Drive root without any screen and waits up to 4 seconds for fileCreatedCallback.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> newContentsCallback = new ResultCallback<DriveApi
            .DriveContentsResult>() {
        @Override
        public void onResult(final DriveApi.DriveContentsResult result) {
            if (result.getStatus().isSuccess()) {
                Map<String, Object> map = getContent();
                if (map == null) {
                    Log.d(TAG, "Tried to save to Google drive, but there was no data to save");
                    notifyFinished();
                    return;
                }

                List<Map<String, Object>> deviceSettings = new ArrayList<>();
                deviceSettings.add(map);
                DriveContents driveContents = result.getDriveContents();
                OutputStream outputStream = driveContents.getOutputStream();

                RisCsvHelper risCsvWriter = new RisCsvHelper();
                risCsvWriter.writeEntriesToStream(outputStream, deviceSettings);

                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
                MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setMimeType(mimeType).setTitle
                        (filename).build();
                // Shows progress before the asynchronous create, because the outcome toast only
                // appears once fileCreatedCallback runs.
                Toast.makeText(activity, String.format(STATUS_FILE_CREATION_FORMAT, filename), Toast.LENGTH_SHORT)
                        .show();

                ExecutionOptions.Builder builder = new ExecutionOptions.Builder();
                // Asks Drive to report a completion event for this change.
                builder.setNotifyOnCompletion(true);

                DriveFolder driveFolder = Drive.DriveApi.getRootFolder(googleApiClientHelper.getGoogleApiClient());
                PendingResult<DriveFolder.DriveFileResult> pendingResult = null;
                // Either a null root folder or a null pending result leads to the same
                // log-and-finish branch, so the action is always closed.
                if (driveFolder != null) {
                    pendingResult = driveFolder.createFile(googleApiClientHelper.getGoogleApiClient(),
                            metadataChangeSet, result.getDriveContents(), builder.build());
                }
                if (pendingResult != null) {
                    // A result not delivered within 4 seconds reaches the callback as a failed
                    // status, so the creation path still ends in fileCreatedCallback.
                    pendingResult.setResultCallback(fileCreatedCallback, 4, TimeUnit.SECONDS);
                } else {
                    Log.w(TAG, "Cannot continue with create file operation, pending result returned null");
                    notifyFinished();
                }
            } else {
                Log.d(TAG, "Google drive request contents failed, status: {}", result.getStatus().getStatusMessage());

                if (!handleCommonStatus(result.getStatus())) {
                    Toast.makeText(activity, result.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
                }
                notifyFinished();
            }
        }
    };

    /**
     * Reports the outcome of committing rewritten contents. On success it also requests a sync,
     * whose result only changes which toast is shown. Every branch ends the action here, not in
     * the sync callback.
     */
    private final ResultCallback<Status> commitStatusResultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(final Status status) {
            if (status.isSuccess()) {
                Toast.makeText(activity, STATUS_COMMIT_SUCCESS, Toast.LENGTH_SHORT).show();
                PendingResult<Status> syncResult = Drive.DriveApi.requestSync(googleApiClientHelper.getGoogleApiClient());
                if (syncResult != null) {
                    syncResult.setResultCallback(syncResultCallback, 4, TimeUnit.SECONDS);
                } else {
                    // With no sync request possible, the commit is reported as saved locally.
                    Toast.makeText(activity,
                            activity.getString(R.string.saved_to_local_directory),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                switch (status.getStatusCode()) {
                    // Drive rate limit exceeded
                    case 1507:
                        Toast.makeText(activity, STATUS_COMMIT_RATE_LIMIT, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(activity, STATUS_COMMIT_FAILED, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            notifyFinished();
        }
    };

    /**
     * Runs twice per append. First it receives read-only contents: it parses the existing rows,
     * appends the new row and reopens the same contents for writing. It then receives the
     * write-mode contents, writes every row back and commits. Example: a file holding 3 rows is
     * rewritten with 4.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> existingContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(final DriveApi.DriveContentsResult result) {

            if (result.getStatus().isSuccess()) {
                DriveContents driveContents = result.getDriveContents();
                int mode = driveContents.getMode();
                if (mode == DriveFile.MODE_READ_ONLY) {
                    // The new row is fetched before reading, so a missing row ends the action
                    // without touching the file.
                    Map<String, Object> map = getContent();
                    if (map == null) {
                        Log.d(TAG, "Tried to initialize data map for Google Drive, but there was no data to " +
                                        "initialize.");
                        notifyFinished();
                        return;
                    }

                    // A fresh list per read keeps rows from an earlier save from being written out
                    // twice.
                    deviceSettings = new ArrayList<>();
                    InputStream inputStream = driveContents.getInputStream();

                    RisCsvHelper risCsvReader = new RisCsvHelper();
                    boolean success = risCsvReader.readExistingEntries(inputStream, deviceSettings);
                    if (!success) {
                        // If the rows cannot be parsed, the contents are discarded and nothing is
                        // written, so the file keeps its old data.
                        driveContents.discard(googleApiClientHelper.getGoogleApiClient());
                        notifyFinished();
                        return;
                    }

                    // Append the new entry and reopen the same file for writing
                    deviceSettings.add(map);
                    // The reopened contents come back to this same callback and take the
                    // write-only branch below.
                    driveContents.reopenForWrite(googleApiClientHelper.getGoogleApiClient())
                            .setResultCallback(existingContentsCallback, 4, TimeUnit.SECONDS);
                } else if (mode == DriveFile.MODE_WRITE_ONLY) {
                    // Write mode is reached through the reopen above, which fills deviceSettings
                    // first; a null list stops the flow here.
                    if (deviceSettings == null) {
                        Log.w(TAG, "Device settings were not properly initialized, during existing contents read, returning.");
                        return;
                    }
                    Toast.makeText(activity, STATUS_SAVING, Toast.LENGTH_SHORT).show();
                    OutputStream outputStream = driveContents.getOutputStream();
                    RisCsvHelper risCsvWriter = new RisCsvHelper();
                    // The whole list is written, not just the new row, because the write replaces
                    // the file's contents.
                    boolean writeSuccess = risCsvWriter.writeEntriesToStream(outputStream, deviceSettings);

                    if (!writeSuccess) {
                        notifyFinished();
                        return;
                    }

                    ExecutionOptions.Builder builder = new ExecutionOptions.Builder();
                    builder.setNotifyOnCompletion(true);
                    builder.setConflictStrategy(1);

                    // A null change set commits the contents without altering the file's metadata,
                    // such as its title.
                    PendingResult<Status> commitResult = driveContents.commit(
                            googleApiClientHelper.getGoogleApiClient(),
                            null, builder.build());
                    if (commitResult != null) {
                        commitResult.setResultCallback(commitStatusResultCallback, 4, TimeUnit.SECONDS);
                    } else {
                        Log.w(TAG, "Cannot continue with write file operation, pending result returned null");
                        notifyFinished();
                    }
                }
            } else {
                Log.d(TAG, "Google drive request existing contents failed, status: {}", result.getStatus()
                        .getStatusMessage());
                if (!handleCommonStatus(result.getStatus())) {
                    Toast.makeText(activity, result.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
                }
                notifyFinished();
            }
        }
    };

    /**
     * Ends the direct-creation path: it shows success or failure and, on success, requests a sync
     * whose result only picks the toast.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> fileCreatedCallback = new
            ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(final DriveFolder.DriveFileResult result) {
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                        Toast.makeText(activity, STATUS_FILE_CREATED, Toast.LENGTH_SHORT).show();
                        PendingResult<Status> syncResult = Drive.DriveApi.requestSync(googleApiClientHelper
                                .getGoogleApiClient());
                        if (syncResult != null) {
                            syncResult.setResultCallback(syncResultCallback, 4, TimeUnit.SECONDS);
                        } else {
                            Toast.makeText(activity,
                                    activity.getString(R.string.saved_to_local_directory),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, STATUS_FILE_CREATION_FAILED, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "Google drive request contents failed, status: {}", status.getStatusMessage());
                    }
                    notifyFinished();
                }
            };

    /**
     * Treats success and the 1507 code alike as saved to Drive, since the save itself already
     * succeeded before the sync was asked for; any other status is reported as a local save. It
     * never calls notifyFinished.
     */
    private final ResultCallback<Status> syncResultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(final Status status) {
            // Drive rate limit exceeded
            boolean syncFailure = status.getStatusCode() == 1507;
            if (status.isSuccess() || syncFailure) {
                if (syncFailure) {
                    Log.w(TAG, "Google Drive sync limit exceed");
                }
                Toast.makeText(activity,
                        activity.getString(R.string.saved_to_google_drive),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity,
                        activity.getString(R.string.saved_to_local_directory),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Keeps the listed entries that are not folders and whose title equals filename exactly,
     * comparing case-sensitively. It passes the matches, possibly none, to findFileCallback. A
     * failed listing, or no receiver, ends the action without calling a receiver, so open's onFail
     * is not reached in that case.
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> metadataBufferResultResultCallback = new
            ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(final DriveApi.MetadataBufferResult result) {
                    List<Metadata> metadatas = new ArrayList<>();
                    if (result.getStatus().isSuccess()) {
                        Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
                        while (iterator.hasNext()) {
                            Metadata metadata = iterator.next();
                            boolean accept = true;
                            if (accept) {
                                accept = !metadata.isFolder();
                            }
                            if (accept) {
                                // The filter reads the filename field, which findFile sets just
                                // before listing.
                                accept = metadata.getTitle().equals(filename);
                            }
                            if (accept) {
                                metadatas.add(metadata);
                            }
                        }
                        if (findFileCallback != null) {
                            findFileCallback.finished(metadatas);
                        } else {
                            notifyFinished();
                        }
                    } else {
                        notifyFinished();
                    }
                    // Called on both outcomes, after the receiver has already run.
                    result.release();
                }
            };

    /**
     * Launches the Drive file picker under request code 2, setting the important-intent flag first
     * and clearing it if the launch fails.
     */
    @Override
    public void openExisting() {
        IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                .build(googleApiClientHelper.getGoogleApiClient());
        try {
            ((MainActivity) activity).setImportantIntent(true);
            activity.startIntentSenderForResult(intentSender, 2, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException ignored) {
            ((MainActivity) activity).setImportantIntent(false);
            notifyFinished();
        }
    }

    @Override
    public void open(final String filename, final OpenFileCallback openFileCallback) {
        if (filename != null) {
            findFile(filename, new FindFileCallback() {
                @Override
                public void finished(List<Metadata> metadatas) {
                    // Pick the most recently modified file with the given name
                    Metadata useSource = null;
                    for (Metadata metadata : metadatas) {
                        if (useSource == null) {
                            useSource = metadata;
                        } else if (metadata.getModifiedDate().after(useSource.getModifiedDate())) {
                            useSource = metadata;
                        }
                    }
                    if (useSource != null) {
                        DriveFile driveFile = useSource.getDriveId().asDriveFile();
                        PendingResult<DriveApi.DriveContentsResult> driveContentsResultPendingResult = driveFile.open
                                (googleApiClientHelper.getGoogleApiClient(), DriveFile.MODE_READ_ONLY, null);
                        if (driveContentsResultPendingResult != null) {
                            driveContentsResultPendingResult.setResultCallback(existingContentsCallback, 4,
                                    TimeUnit
                                            .SECONDS);
                            // onSuccess means only that the open was requested; the save result
                            // arrives later through the toasts from existingContentsCallback.
                            if (openFileCallback != null) {
                                openFileCallback.onSuccess();
                            }
                        } else {
                            Log.w(TAG, "Cannot continue with open file operation pending result returned null");
                            notifyFinished();
                        }
                    } else {
                        // No match calls onFail, which openCreate uses to create the file; with no
                        // callback given, the action just ends.
                        if (openFileCallback != null) {
                            openFileCallback.onFail();
                        } else {
                            notifyFinished();
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the name and receiver in fields for metadataBufferResultResultCallback, then lists
     * the root folder's direct children with a 10-second limit. A second call made before the
     * first result arrives replaces both fields.
     */
    private void findFile(final String filename, final FindFileCallback findFileCallback) {
        this.filename = filename;
        this.findFileCallback = findFileCallback;
        DriveFolder driveFolder = Drive.DriveApi.getRootFolder(googleApiClientHelper.getGoogleApiClient());
        if (driveFolder != null) {
            driveFolder.listChildren(googleApiClientHelper.getGoogleApiClient())
                    .setResultCallback(metadataBufferResultResultCallback, 10, TimeUnit.SECONDS);
        } else {
            Log.w(TAG, "Drive root folder returned null, cannot continue findFile operation");
            notifyFinished();
        }
    }

    /**
     * Opens a file whose id is already known read-only into the same two-pass append flow as open,
     * skipping the name lookup.
     */
    private void openWithDriveId(final DriveId driveId) {
        DriveFile driveFile = driveId.asDriveFile();
        PendingResult<DriveApi.DriveContentsResult> driveContentsResultPendingResult = driveFile.open
                (googleApiClientHelper.getGoogleApiClient(), DriveFile.MODE_READ_ONLY, null);
        driveContentsResultPendingResult.setResultCallback(existingContentsCallback, 4, TimeUnit.SECONDS);
    }

    /**
     * Creates a file with a predefined file name based on current RIS username.
     */
    @Override
    public void create() {
        // When connect() returns true, the action ends at once, before any Drive call. The same
        // guard starts create(String), openCreate, openCreatePredefined and showOpenOrCreate.
        if (googleApiClientHelper.connect()) {
            notifyFinished();
            return;
        }
        if (Preferences.getRisUsername() != null) {
            // The name comes from the stored username; for example, username ops gives
            // RISDevices-ops.csv.
            filename = String.format("RISDevices-%s.%s", Preferences.getRisUsername(), "csv");
            PendingResult<DriveApi.DriveContentsResult> driveContentsResultPendingResult = Drive.DriveApi
                    .newDriveContents(googleApiClientHelper.getGoogleApiClient());
            // This path always creates a new file, even if one with this title already exists,
            // because Drive allows duplicate titles; open later picks the newest of them.
            driveContentsResultPendingResult.setResultCallback(newContentsCallback, 4, TimeUnit.SECONDS);
        } else {
            // Without a username, the dialog's OK button leads to settings, and the action ends at
            // once rather than waiting for the dialog.
            ActionDialog actionDialog = new ActionDialog(activity, TITLE_USERNAME_NOT_SET,
                    MESSAGE_USERNAME_NOT_SET);
            actionDialog.setOnFinishedListener(new OnFinishedListener() {
                @Override
                public void OnOK(String username) {
                    ((MainActivity) activity).openSettings();
                }

                @Override
                public void OnCancel() {
                }
            });
            actionDialog.show();
            notifyFinished();
        }
    }

    @Override
    public void showOpenOrCreate() {
        if (googleApiClientHelper.connect()) {
            notifyFinished();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final CharSequence[] items = {OPTION_OPEN, OPTION_CREATE};
        // Matches the preselected item below, so pressing OK without touching the list still means
        // create.
        fileMode = FileMode.NEW;

        builder.setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // The item index maps to the enum ordinal: 0 (Open) gives OPEN and 1 (Create)
                // gives NEW, so the item order must follow the enum order.
                fileMode = FileMode.values()[id];
            }
        });

        builder.setTitle(DIALOG_TITLE);
        builder.setCancelable(true);
        builder.setPositiveButton(BTN_TEXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Each choice reaches a method that closes the action itself, either on a failed
                // launch or at the end of its Drive flow.
                if (fileMode.equals(FileMode.OPEN)) {
                    openExisting();
                } else if (fileMode.equals(FileMode.NEW)) {
                    create();
                }
            }
        });
        builder.setNegativeButton(BTN_TEXT_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Cancel closes the action explicitly because no Drive work was started.
                notifyFinished();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void create(final String filename) {
        if (googleApiClientHelper.connect()) {
            notifyFinished();
            return;
        }
        if (filename != null) {
            this.filename = filename;
            PendingResult<DriveApi.DriveContentsResult> driveContentsResultPendingResult = Drive.DriveApi
                    .newDriveContents(googleApiClientHelper.getGoogleApiClient());
            if (driveContentsResultPendingResult != null) {
                driveContentsResultPendingResult.setResultCallback(newContentsCallback, 4, TimeUnit.SECONDS);
            } else {
                Log.w(TAG, "Cannot continue set with create file operation, pending result returned null");
                notifyFinished();
            }
        } else {
            notifyFinished();
        }
    }

    @Override
    public void openCreate(final String filename) {
        if (googleApiClientHelper.connect()) {
            notifyFinished();
            return;
        }
        if (filename != null) {
            Log.d(TAG, "Trying to open file {}", filename);
            open(filename, new OpenFileCallback() {
                @Override
                public void onFail() {
                    Log.d(TAG, "File {} does not exists, creating...", filename);
                    // This is the inner open's name, which equals this.filename at this point, so
                    // the new file gets the title that was searched for.
                    create(filename);
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "Opened file {}", filename);
                }
            });
        } else {
            notifyFinished();
        }
    }

    @Override
    public void openCreatePredefined() {
        if (googleApiClientHelper.connect()) {
            notifyFinished();
            return;
        }
        if (Preferences.getRisUsername() != null) {
            String filename = String.format("RISDevices-%s.%s", Preferences.getRisUsername(), "csv");
            openCreate(filename);
        } else {
            ActionDialog actionDialog = new ActionDialog(activity, TITLE_USERNAME_NOT_SET,
                    MESSAGE_USERNAME_NOT_SET);
            actionDialog.setOnFinishedListener(new OnFinishedListener() {
                @Override
                public void OnOK(String username) {
                    ((MainActivity) activity).openSettings();
                }

                @Override
                public void OnCancel() {
                }
            });
            actionDialog.show();
            notifyFinished();
        }
    }

    /**
     * Tells the listener that an action is over; without a listener set, this only logs.
     */
    private void notifyFinished() {
        Log.d(TAG, "Notify finished");
        if (onActionFinishedListener != null) {
            onActionFinishedListener.onFinished();
        }
    }

    /**
     * Handles action 101 by requesting a sync whose result only shows a toast; every other action
     * is ignored.
     */
    public void onEventMainThread(final CloudActionStatusEvent event) {
        switch (event.getAction()) {
            case 101:
                PendingResult<Status> syncPendingResult = Drive.DriveApi.requestSync(googleApiClientHelper
                        .getGoogleApiClient());
                if (syncPendingResult != null) {
                    syncPendingResult.setResultCallback(syncResultCallback, 4, TimeUnit.SECONDS);
                } else {
                    notifyFinished();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setOnActionFinishedListener(final OnActionFinishedListener onActionFinishedListener) {
        // Replaces any earlier listener; passing null silences notifyFinished.
        this.onActionFinishedListener = onActionFinishedListener;
    }

    private Map<String, Object> getContent() {
        // Returns the row to save, or null when no content callback was given; the value is cast
        // unchecked to a map.
        return getContentCallback == null ? null : (Map<String, Object>) getContentCallback.getContent();
    }

    /**
     * The ordinal order matches the dialog items Open and Create.
     */
    public enum FileMode {
        OPEN, NEW
    }

}
