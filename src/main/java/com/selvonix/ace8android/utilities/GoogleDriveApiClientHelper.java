/*
 * Manages a Google Drive API client bound to MainActivity. The constructor checks that Google Play
 * services are available and, given an account name, builds and connects a client through auth;
 * without one, connect starts the account picker instead. The hasLogin flag records whether a
 * client has been built for an account, and connect, disconnect and auth branch on it. Before any
 * external activity is started, MainActivity is flagged through setImportantIntent.
 */
package com.selvonix.ace8android.utilities;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.selvonix.ace8android.Log;
import com.selvonix.ace8android.MainActivity;

public class GoogleDriveApiClientHelper implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = GoogleDriveApiClientHelper.class.getName();
    private GoogleApiClient mGoogleApiClient;
    private boolean hasLogin = false;
    private MainActivity mMainActivity;

    /**
     * Request codes passed to startActivityForResult so MainActivity can tell results apart;
     * signIn uses ACCOUNT_PICKER_REQUEST_CODE.
     */
    public static final int REQUEST_DRIVE_SAVE = 1;
    public static final int REQUEST_DRIVE_OPEN = 2;
    public static final int REQUEST_RESOLVE_ERROR = 4;
    public static final int ACCOUNT_PICKER_REQUEST_CODE = 42;
    public static final int AUTHORIZATION_REQUEST_CODE = 43;

    public GoogleDriveApiClientHelper(MainActivity aMainActivity, String aAccount) {
        if (aMainActivity == null) {
            throw new NullPointerException("mainActivity cannot be null");
        }
        mMainActivity = aMainActivity;
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mMainActivity);
        // If Play services are unavailable, no client is built and the helper stays logged out.
        if (status == ConnectionResult.SUCCESS) {
            if (auth(aAccount)) {
                connect();
            }
        }
    }

    /**
     * Returns true when it started the account picker or a connection, and false when the client
     * is already connected. Before login only the picker is launched; the client itself is built
     * later by auth.
     */
    public boolean connect() {
        boolean retVal = true;
        if (!hasLogin) {
            signIn();
        } else if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }

    public void disconnect() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "API client connected.");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                mMainActivity.setImportantIntent(true);
                // The failure's error code doubles as the request code for the resolution
                // activity.
                result.startResolutionForResult(mMainActivity, result.getErrorCode());
            } catch (IntentSender.SendIntentException e) {
                Log.d(TAG, "Exception while trying to start resolution for error code: {}, {}", result.getErrorCode(), e);
                // Clears the flag again because no external activity was started.
                mMainActivity.setImportantIntent(false);
            }
        } else {
            // Without a resolution, the Play services error dialog is shown with request code 0
            // and no cancel listener.
            GoogleApiAvailability.getInstance().getErrorDialog(mMainActivity, result.getErrorCode(), 0, null).show();
        }
    }

    public void signIn() {
        mMainActivity.setImportantIntent(true);
        // The "com.google" account type limits the picker to Google accounts; the chosen account
        // comes back to MainActivity under ACCOUNT_PICKER_REQUEST_CODE.
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
                true, null, null, null, null);
        mMainActivity.startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE);
    }

    public boolean auth(String aAccountName) {
        // An existing client is disconnected first so the old client does not stay connected when
        // a new one replaces it.
        if (hasLogin) {
            disconnect();
        }
        //Check if we already have account name
        if (aAccountName == null || aAccountName.isEmpty()) {
            // With no account name, no client is built and the current hasLogin is returned. After
            // an earlier login this reports true even though that client was just disconnected.
            return hasLogin;
        }
        // Create the API client and bind it to an instance variable.
        // We use this instance as the callback for connection and connection
        // failures.
        mGoogleApiClient = new GoogleApiClient.Builder(mMainActivity)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .setAccountName(aAccountName)
                .build();
        // hasLogin is set before connecting, so later connect calls take the reconnect branch
        // instead of reopening the picker.
        hasLogin = true;
        mGoogleApiClient.connect();
        return hasLogin;
    }


}
