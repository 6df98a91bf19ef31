/*
 * Runs Google Drive jobs one at a time on a background thread: saving text to a named Drive file,
 * saving a file a caller builds through OnDriveFileUpdate, or downloading a named Drive file into
 * local storage. startCloudOperation claims the single cloudOperation slot. When not yet signed
 * in, it parks the job in cloudOperationExecution and starts sign-in, which reuses the last
 * account or launches the sign-in activity whose result has to be handed to signInResult.
 * signInOperationCompleted then runs the parked job or reports failure, and jobs finish through
 * stopCloudOperation, which frees the slot and tells the listener.
 */
package com.selvonix.ace8android.feature.GoogleRestDrive;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleRestDrive
{
    /**
     * Operation codes reported to the listener and stored in cloudOperation; 0 is reserved for
     * idle.
     */
    public static final int REST_CREATE_OR_UPDATE_DATA = 1000;
    public static final int REST_DOWNLOAD_FILE = 1001;
    public static final int REST_CREATE_OR_UPDATE_STREAM = 1002;
    /**
     * Request code for the sign-in activity; nothing here receives that activity's result, so the
     * host must pass it to signInResult.
     */
    public final static int GOOGLE_DRIVE_SING_IN_INTENT_START = 155;

    /**
     * Null until a sign-in path builds it; jobs run only afterwards, since startCloudOperation
     * goes through signIn whenever signedIn is false.
     */
    private Drive google_rest_drive;
    private MainActivity activity;
    private OnRestDriveEvent listener;
    /**
     * Becomes true only when signInOperationCompleted runs a parked job, and false again in
     * clearAccount, so the first job after either goes through signIn.
     */
    private boolean signedIn = false;
    /**
     * 0 when idle, otherwise the running operation's code; volatile because a background job
     * clears it through stopCloudOperation while the main thread reads it.
     */
    private volatile int cloudOperation = 0;
    /**
     * Job waiting for sign-in to finish; taken and cleared by signInOperationCompleted.
     */
    private Runnable cloudOperationExecution;

    /**
     * The activity must be a MainActivity or the cast throws ClassCastException; with a null
     * listener, events are dropped.
     */
    public GoogleRestDrive(AppCompatActivity activity, OnRestDriveEvent listener)
    {
        this.activity = (MainActivity)activity;
        this.listener = listener;
    }

    /**
     * Returns false without touching state when a job is already running; otherwise claims the
     * slot and either defers the runnable until sign-in completes or runs it at once. True means
     * the job was accepted, not that it succeeded.
     */
    private boolean startCloudOperation(int operation,  Runnable runnable)
    {
        if(cloudOperation != 0)
        {
            return false;
        }

        cloudOperation = operation;


        if(!isSignedIn())
        {
            cloudOperationExecution = runnable;
            signIn();
        }
        else
        {
            // A fresh single-thread executor per job; shutdown only stops it taking new tasks, so
            // the submitted job still runs and the thread ends after it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(runnable);
            executor.shutdown();
        }

        return true;
    }

    /**
     * The slot is cleared before the listener runs, so a listener can start the next operation
     * from inside the callback.
     */
    private void stopCloudOperation(int operation, boolean result, String info)
    {
        cloudOperation = 0;
        informEvent(operation, result, info);
    }

    /**
     * The listener runs on the calling thread, which for finished jobs is the background job
     * thread, not the main thread.
     */
    private void informEvent(int operation, boolean result, String info)
    {
        if(listener != null)
        {
            listener.OnRestDriveEvent(operation, result, info);
        }
    }

    /**
     * Reads the cached Google account directly, so it can return an email even while signedIn is
     * false; null when no account is cached.
     */
    public String getAccountName()
    {
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(activity);
        String name = null;
        if (acct != null)
        {
            name = acct.getEmail();
        }

        return name;
    }

    public boolean isSignedIn()
    {
        return signedIn;
    }

    /**
     * Refuses with false while a job is running. Otherwise signedIn drops at once and the sign-out
     * or revoke task is started but not awaited, so true only means the request was made.
     */
    public boolean clearAccount(boolean revoke)
    {
        if(cloudOperation != 0)
        {
            return false;
        }

        if(!revoke)
        {
            signedIn = false;
            getSignInClient().signOut();
        }
        else
        {
            signedIn = false;
            getSignInClient().revokeAccess();
        }

        return true;
    }

    /**
     * The Drive query for files of exactly this name, with the name escaped for the query syntax.
     */
    private static String nameQuery(String filename)
    {
        // Backslashes are escaped before quotes so the quote escapes are not doubled: it's becomes
        // name='it\'s' and a\b becomes name='a\\b'. A null filename becomes the text null.
        return "name='" + String.valueOf(filename).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private GoogleSignInClient getSignInClient()
    {
        // Requests the drive.file scope, which limits Drive access to files this app created or
        // opened, plus the email read by getAccountName.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();

        return GoogleSignIn.getClient(activity, signInOptions);
    }

    private void signIn()
    {
        // A cached account skips the sign-in screen: the client is built from it and the parked
        // job starts on a new thread right away.
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(activity);
        if(acct != null)
        {
            // Resume last login
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(acct.getAccount());

            google_rest_drive = new com.google.api.services.drive.Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();

            // Info stays null here, so if no job is parked the failure message becomes Operation
            // handling error.
            signInOperationCompleted(true, null);
        }
        else
        {
            // Start full sign in
            activity.setImportantIntent(true);
            Intent intent = getSignInClient().getSignInIntent();
            // The outcome arrives later as an activity result for
            // GOOGLE_DRIVE_SING_IN_INTENT_START; until signInResult runs, cloudOperation stays
            // claimed and new requests are refused.
            activity.startActivityForResult(intent, GOOGLE_DRIVE_SING_IN_INTENT_START);
        }
    }

    /**
     * Runs the parked job on a fresh thread when sign-in succeeded; a success with no parked job,
     * or any failure, ends the claimed operation as failed with info.
     */
    private void signInOperationCompleted(boolean signedIn, String info)
    {
        if(signedIn)
        {
            if(cloudOperationExecution != null)
            {
                Runnable execute = cloudOperationExecution;
                cloudOperationExecution = null;

                // Marked signed in only when a job actually starts, so later operations run
                // directly instead of calling signIn again.
                this.signedIn = true;
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(execute);
                executor.shutdown();
                return;
            }
            else if(info == null)
            {
                info = "Operation handling error";
            }
        }

        // Sign-in failed or there was nothing to run
        stopCloudOperation(cloudOperation, false, info);
    }

    /**
     * For RESULT_OK the account is read asynchronously and the completion listener builds the
     * Drive client; any other result code fails the waiting operation at once.
     */
    public void signInResult(int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task)
                        {
                            boolean signedIn = false;
                            String info = null;
                            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                    activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));

                            try
                            {
                                // getResult throws if the task failed, and a null result or
                                // account shows up as a NullPointerException; both are caught below.
                                credential.setSelectedAccount(task.getResult().getAccount());
                                credential.getSelectedAccountName();

                                google_rest_drive = new com.google.api.services.drive.Drive.Builder(
                                        AndroidHttp.newCompatibleTransport(),
                                        new GsonFactory(),
                                        credential)
                                        .setApplicationName(activity.getString(R.string.app_name))
                                        .build();

                                signedIn = true;
                                info = "Signed in";
                            }
                            catch (RuntimeException exception)
                            {
                                // info is still null whenever this catch runs, so every failure
                                // here reports Account handling failure.
                                if(info == null) info = "Account handling failure";
                            }

                            // With a parked job the Signed in text is unused; without one, the
                            // operation is reported failed with that text.
                            signInOperationCompleted(signedIn, info);
                        }
                    });
        }
        else
        {
            // For example, a cancelled screen gives RESULT_CANCELED, which is 0, and reports
            // Account handling failure with code: 0.
            signInOperationCompleted(false, "Account handling failure with code: " + resultCode);
        }
    }

    /**
     * Writes text to the Drive file named filename, creating it when no exact match exists. With
     * keepContents and an existing file whose size is unknown or above zero, the remote bytes are
     * first downloaded into the local file of that name, and a failed download is ignored. The
     * local file is then written with text and uploaded as the file's new content.
     */
    public void createOrUpdateData(String filename, String text, boolean keepContents)
    {
        if(!startCloudOperation(REST_CREATE_OR_UPDATE_DATA, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    com.google.api.services.drive.model.File document = null;
                    String query = nameQuery(filename);
                    // The query narrows results to matching names, but they still come in pages;
                    // this is page one.
                    FileList files = google_rest_drive.files().list()
                            .setQ(query)
                            .execute();

                    // Takes the first exact, case-sensitive name match; otherwise follows
                    // nextPageToken with the same query until a match or the last page. With two
                    // files of one name, only the earliest listed one is used.
                    do
                    {
                        for(com.google.api.services.drive.model.File candidate : files.getFiles())
                        {
                            if(candidate.getName().equals(filename))
                            {
                                document = candidate;
                                break;
                            }
                        }

                        if(document != null)
                        {
                            break;
                        }

                        if(files.getNextPageToken() == null)
                        {
                            break;
                        }

                        String next = files.getNextPageToken();
                        files = google_rest_drive.files().list()
                                .setQ(query)
                                .setPageToken(next)
                                .execute();
                    }
                    while(document == null);

                    boolean append = keepContents;
                    // No match, or a match without an id, creates an empty file of that name;
                    // append is turned off because there is nothing remote to keep.
                    if(document == null || document.getId() == null)
                    {
                        com.google.api.services.drive.model.File contents = new com.google.api.services.drive.model.File();
                        contents.setName(filename);

                        document = google_rest_drive.files().create(contents).execute();
                        append = false;
                    }

                    // A null size means Drive gave no size, so a download is still tried; only a
                    // known size of zero skips it.
                    if(append && (document.getSize() == null || document.getSize() > 0))
                    {
                        try
                        {
                            try(OutputStream stream = GoogleRestDriveHelpers.getFileDownloadStream(filename, activity))
                            {
                                google_rest_drive.files().get(document.getId())
                                        .executeMediaAndDownloadTo(stream);
                            }
                        }
                        catch(IOException exception)
                        {
                        }
                    }

                    // Null metadata keeps the name and other fields; getFileContents overwrites
                    // the local file with text and uses the Drive file's MIME type, or text/plain
                    // when that is null.
                    google_rest_drive.files().update(
                            document.getId(),
                            null /* metadata unchanged */,
                            GoogleRestDriveHelpers.getFileContents(filename, document.getMimeType(), text, activity))
                            .execute();

                    stopCloudOperation(REST_CREATE_OR_UPDATE_DATA, true, "Saved successfully");
                }
                catch(IOException ex)
                {
                    // Drive HTTP errors arrive as IOException subclasses, so their message reaches
                    // the listener.
                    stopCloudOperation(REST_CREATE_OR_UPDATE_DATA, false, ex.getMessage());
                }
            }
        }))
        {
            // The new request is rejected on the caller's thread, and the running job is
            // untouched.
            informEvent(REST_CREATE_OR_UPDATE_DATA, false, "Another operation running");
        }
    }

    /**
     * Like createOrUpdateData, but the caller supplies the file: existing remote bytes go to
     * updater.getDownloadToStream, then updater.getUpdatedFile is uploaded with
     * updater.getFileMimeType. freeFile is called after success or after an IOException.
     */
    public void createOrUpdateStream(String filename, OnDriveFileUpdate updater)
    {
        if(!startCloudOperation(REST_CREATE_OR_UPDATE_STREAM, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    com.google.api.services.drive.model.File document = null;
                    String query = nameQuery(filename);
                    FileList files = google_rest_drive.files().list()
                            .setQ(query)
                            .execute();

                    do
                    {
                        for(com.google.api.services.drive.model.File candidate : files.getFiles())
                        {
                            if(candidate.getName().equals(filename))
                            {
                                document = candidate;
                                break;
                            }
                        }

                        if(document != null)
                        {
                            break;
                        }

                        if(files.getNextPageToken() == null)
                        {
                            break;
                        }

                        String next = files.getNextPageToken();
                        files = google_rest_drive.files().list()
                                .setQ(query)
                                .setPageToken(next)
                                .execute();
                    }
                    while(document == null);

                    // A newly created file has no content, so nothing is downloaded into the
                    // updater.
                    if(document == null || document.getId() == null)
                    {
                        com.google.api.services.drive.model.File contents = new com.google.api.services.drive.model.File();
                        contents.setName(filename);

                        document = google_rest_drive.files().create(contents).execute();
                    }
                    else if(document.getSize() == null || document.getSize() > 0)
                    {
                        // A failed download ends the operation below, so no file is built
                        // without the remote rows.
                        google_rest_drive.files().get(document.getId())
                                .executeMediaAndDownloadTo(updater.getDownloadToStream());
                    }

                    // getUpdatedFile is called only after any download has completed, so the
                    // updater can build the upload from the remote rows.
                    google_rest_drive.files().update(
                            document.getId(),
                            null /* metadata unchanged */,
                            new FileContent(updater.getFileMimeType(), updater.getUpdatedFile()))
                            .execute();

                    // Freed before the listener hears of success.
                    updater.freeFile();
                    // Completion is reported with the REST_CREATE_OR_UPDATE_STREAM code.
                    stopCloudOperation(REST_CREATE_OR_UPDATE_STREAM, true, "Saved successfully");
                }
                catch(IOException ex)
                {
                    // An IOException from the updater itself also lands here, so freeFile runs
                    // even when getDownloadToStream or getUpdatedFile failed.
                    updater.freeFile();
                    stopCloudOperation(REST_CREATE_OR_UPDATE_STREAM, false, ex.getMessage());
                }
            }
        }))
        {
            informEvent(REST_CREATE_OR_UPDATE_STREAM, false, "Another operation running");
        }
    }


    /**
     * Copies the first Drive file named filename into the app's internal files directory under the
     * same name, reporting failure when none is found or it is known to be empty.
     */
    public void downloadFileToLocal(String filename)
    {
        if(!startCloudOperation(REST_DOWNLOAD_FILE, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    com.google.api.services.drive.model.File document = null;
                    String query = nameQuery(filename);
                    FileList files = google_rest_drive.files().list()
                            .setQ(query)
                            .execute();

                    do
                    {
                        for(com.google.api.services.drive.model.File candidate : files.getFiles())
                        {
                            if(candidate.getName().equals(filename))
                            {
                                document = candidate;
                                break;
                            }
                        }

                        if(document != null)
                        {
                            break;
                        }

                        if(files.getNextPageToken() == null)
                        {
                            break;
                        }

                        String next = files.getNextPageToken();
                        files = google_rest_drive.files().list()
                                .setQ(query)
                                .setPageToken(next)
                                .execute();
                    }
                    while(document == null);

                    // Unlike the save jobs, a missing file is not created here.
                    if(document == null)
                    {
                        // Not found to download
                        stopCloudOperation(REST_DOWNLOAD_FILE, false, "Could not find the file");
                        return;
                    }

                    // A null size, meaning unknown, still goes on to download; only a known size
                    // of zero or less stops here.
                    if(document.getSize() != null && document.getSize() <= 0)
                    {
                        stopCloudOperation(REST_DOWNLOAD_FILE, false, "File did not contain data");
                        return;
                    }

                    // Opening the stream truncates any local file of that name before the download
                    // starts; try-with-resources closes it on success or failure.
                    try(OutputStream stream = GoogleRestDriveHelpers.getFileDownloadStream(filename, activity))
                    {
                        google_rest_drive.files().get(document.getId())
                                .executeMediaAndDownloadTo(stream);
                    }

                    stopCloudOperation(REST_DOWNLOAD_FILE, true, "File downloaded successfully");
                }
                catch(IOException ex)
                {
                    // Failure is reported with null info, so the listener must accept a null
                    // message.
                    stopCloudOperation(REST_DOWNLOAD_FILE, false, null);
                }
            }
        }))
        {
            informEvent(REST_DOWNLOAD_FILE, false, "Another operation running");
        }
    }
}
