/*
 * Fetches a high-accuracy location fix through the fused location API. updateLocation configures
 * the request and connects the client; onConnected then requests updates. The first
 * onLocationChanged stores the fix and disconnects, ending updates until the next updateLocation
 * call. getLastKnownLocation returns the stored fix, which is null until one arrives.
 */
package com.selvonix.ace8android.utilities;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selvonix.ace8android.Log;

public class GooglePlayLocationHelper implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private final GoogleApiClient mLocationClient;

    private final LocationRequest mLocationRequest;

    private Location mLocation;

    public GooglePlayLocationHelper(Context context) {
        this.mLocationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The request object is reused across updateLocation calls, and each call reconfigures it.
        mLocationRequest = LocationRequest.create();

    }

    public void updateLocation() {



        // Set the update interval
        mLocationRequest.setInterval(5000);

        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationRequest.setFastestInterval(1000);

        // Skipping connect while connected or connecting keeps a request already in progress from
        // being started twice.
        if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
            mLocationClient.connect();
        }
    }

    public void stop() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
    }

    public Location getLastKnownLocation() {
        return mLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        // Disconnecting after the first fix stops further updates, so the location is not
        // refreshed until updateLocation runs again.
        stopPeriodicUpdates();
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // This overrides the 5000 ms interval set in updateLocation, so updates are requested
        // every 1000 ms.
        mLocationRequest.setInterval(1000);

        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("Debug", "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Debug", "GoogleApiClient connection has failed");
    }

    /**
     * Stops updates by disconnecting the whole client rather than removing this listener from the
     * fused API.
     */
    private void stopPeriodicUpdates() {
        mLocationClient.disconnect();
    }

}
