/*
 * Wraps the fused location provider, acting as its own LocationCallback. updateLocation first
 * checks the device location settings and then the runtime permissions, and only then registers
 * for updates. Callbacks cache the latest fix and whether location is available. While a settings
 * or permission dialog is pending, MainActivity's important-intent flag is raised through
 * disablePause.
 */
package com.selvonix.ace8android.utilities;

import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.selvonix.ace8android.MainActivity;

public class LocationHelper extends LocationCallback {

    /**
     * Request codes sent with the settings resolution dialog and the permission request, so their
     * results can be told apart.
     */
    public static final int REQUEST_CHECK_SETTINGS_CODE = 201;
    public static final int REQUEST_LOCATION_PERMISSION_CODE = 200;
    private final FusedLocationProviderClient fusedLocationProviderClient;
    private final SettingsClient settingsClient;
    private final AppCompatActivity activity;
    /**
     * Stays false until the provider reports availability. Each report of false also clears
     * lastLocation.
     */
    private boolean locationAvailable;
    private Location lastLocation;

    /**
     * When true, a resolvable settings failure does not open the resolution dialog. It is set
     * through setIntentQuery with the opposite meaning.
     */
    private boolean disableIntentQuery = false;

    public LocationHelper(AppCompatActivity activity) {

        this.activity = activity;
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
        this.settingsClient = LocationServices.getSettingsClient(activity);
        this.lastLocation = null;
        this.locationAvailable = false;

    }

    /**
     * Runs asynchronously and returns at once; fixes arrive later through onLocationResult.
     */
    public void updateLocation() {
        final LocationRequest locationRequest = this.createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
        final LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                // The important-intent flag is cleared first and set again only when a permission
                // dialog is about to be shown.
                disablePause(false);
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    disablePause(true);
                    // Only fine location is requested, although either grant passes the check
                    // above. Nothing here retries after the dialog, so updates start only on a
                    // later updateLocation call.
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_CODE);
                    return;
                }
                // A null looper makes the callbacks run on the calling thread's looper.
                LocationHelper.this.fusedLocationProviderClient.requestLocationUpdates(locationRequest, LocationHelper.this, null);

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failures that are not resolvable are ignored, so no updates are registered and
                // nothing is reported.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        disablePause(true);
                        // The important-intent flag has already been set at this point, even when
                        // the dialog is suppressed.
                        if (disableIntentQuery)
                            return;
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS_CODE);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    public void setIntentQuery(boolean intenQuery) {
        disableIntentQuery = !intenQuery;
    }

    /**
     * Has an effect only when the host activity is a MainActivity; otherwise it does nothing.
     */
    private void disablePause(boolean flag) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setImportantIntent(flag);
        }
    }

    /**
     * Intervals are in milliseconds: it asks for a fix every 10 s and accepts them as often as
     * every 5 s.
     */
    private LocationRequest createLocationRequest(int criteria) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(criteria);
        locationRequest.setFastestInterval(5000);
        locationRequest.setInterval(10000);
        return locationRequest;
    }

    /**
     * Removes the update registration and marks location unavailable, which also drops the cached
     * fix.
     */
    public void stop() {
        this.fusedLocationProviderClient.removeLocationUpdates(this);
        onLocationAvailabilityChanged(false);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        onLocationAvailabilityChanged(locationAvailability.isLocationAvailable());
    }

    private void onLocationAvailabilityChanged(boolean locationAvailable) {
        this.locationAvailable = locationAvailable;
        if (!this.locationAvailable) {
            this.lastLocation = null;
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        lastLocation = locationResult.getLastLocation();
    }

    /**
     * When location is unavailable, this starts an asynchronous update but still returns the
     * current cache, which is null after stop or an unavailable report.
     */
    public Location getLastKnownLocation() {
        if (!locationAvailable) {
            updateLocation();
        }
        return lastLocation;
    }

    public String getLastKnownAddress() {
        return null;
    }

    /**
     * Returns false without calling the listener when neither location permission is granted.
     * Otherwise the provider's one-shot last location goes to the listener, and that value can be
     * null.
     */
    public boolean getLastKnownLocation(OnSuccessListener<Location> location) {
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        this.fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location);
        return true;
    }
}
